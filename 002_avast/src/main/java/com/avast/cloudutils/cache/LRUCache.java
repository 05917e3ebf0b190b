/*
 * Bounded least-recently-used cache over a commons-collections LRUMap, guarded by a read-write
 * lock, which counts puts, gets and hits for JMX; registerJMX hands it to MyDynamicBean under an
 * object name. Gets and puts take the write lock, while size and contains take the read lock.
 * setMaxSize changes the capacity at runtime by copying the current entries into a new map of the
 * new size. A stored null value reads back as a miss.
 */
package com.avast.cloudutils.cache;

import com.avast.cloudutils.jmx.JMXProperty;
import com.avast.cloudutils.jmx.JMXPropertyGetter;
import com.avast.cloudutils.jmx.JMXPropertySetter;
import com.avast.cloudutils.jmx.MyDynamicBean;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LRUCache<KEY, VALUE>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LRUCache.class);

    public static final int DEFAULT_MAX_SIZE = 100000;

    private final String name;

    /**
     * Volatile so the JMX getter sees a change without taking the lock.
     */
    @JMXProperty(name = "cacheSize")
    private volatile int maxSize = DEFAULT_MAX_SIZE;

    private volatile LRUMap cache;
    
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private AtomicLong totalPuts = new AtomicLong(0);
    private AtomicLong totalGets = new AtomicLong(0);
    private AtomicLong totalHits = new AtomicLong(0);

    public LRUCache(String name) throws Exception
    {
        cache = new LRUMap(maxSize);
        this.name = name;
        LOGGER.debug("LRUCache " + getClass().getName() + " initialized with max size " + maxSize);
    }

    public void registerJMX(String objectName) throws Exception
    {
        if (objectName == null)
            objectName = "com.avast.cloudutils:type=LRUCache-" + name;
        MyDynamicBean.exposeAndRegisterSilently(objectName, this);
    }

    public void put(KEY key, VALUE value)
    {
        LOGGER.debug("Inserted " + key + ", " + value);
        // Counted before the lock is taken, so the total includes calls still waiting for it.
        totalPuts.incrementAndGet();
        lock.writeLock().lock();
        try {
            cache.put(key, value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public VALUE get(KEY key)
    {
        totalGets.incrementAndGet();
        // The write lock, because the underlying LRU map reorders entries on access.
        lock.writeLock().lock();
        try {
            Object value = cache.get(key);
            LOGGER.debug("Getting " + key + " : " + value);
            if (value == null)
                return null;
            totalHits.incrementAndGet();
            // The cast is unchecked because LRUMap stores plain Objects.
            return (VALUE) value;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @JMXPropertySetter(name = "cacheSize")
    public void setMaxSize(int size)
    {
        LOGGER.debug("Changing cache max size from " + maxSize + " to " + size);
        maxSize = size;
        lock.writeLock().lock();
        lock.readLock().lock();
        try {
            // Entries are copied into a fresh map of the new size; when it is smaller, the new map
            // evicts as it fills.
            LRUMap newCache = new LRUMap(maxSize);
            newCache.putAll(cache);
            // The field is volatile and replaced only under the write lock, so readers see either
            // the old map or the fully filled new one.
            cache = newCache;
        } finally {
            lock.readLock().unlock();
            lock.writeLock().unlock();
        }
    }

    @JMXPropertyGetter(name = "cacheSize")
    public int getMaxSize()
    {
        return maxSize;
    }

    @JMXProperty
    public int getSize()
    {
        lock.readLock().lock();
        try {
            return cache.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    @JMXProperty
    public float getHitRatio()
    {
        // Hits divided by gets as a float: 30 hits in 40 gets give 0.75, and with no gets yet 0/0
        // gives NaN.
        return totalHits.longValue() / (float) totalGets.longValue();
    }

    @JMXProperty
    public String getName()
    {
        return name;
    }

    @JMXProperty
    public long getTotalPuts()
    {
        return totalPuts.longValue();
    }

    @JMXProperty
    public long getTotalGets()
    {
        return totalGets.longValue();
    }

    @JMXProperty
    public long getTotalHits()
    {
        return totalHits.longValue();
    }

    public boolean contains(KEY key)
    {
        lock.readLock().lock();
        try {
            boolean contains = cache.containsKey(key);
            LOGGER.debug("Checking for key " + key + " : " + contains);
            return contains;
        } finally {
            lock.readLock().unlock();
        }
    }
}
