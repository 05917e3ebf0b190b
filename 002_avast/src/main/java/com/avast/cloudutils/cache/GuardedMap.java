package com.avast.cloudutils.cache;

import com.avast.syringe.config.ConfigProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a thread-safe not-concurrent wrapper for java.util.HashMap. It just provides some statistics obtainable
 * using JMX.
 * 
 * 
 */
public class GuardedMap<K, V> implements GuardedMapMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuardedMap.class);

    private Map<K, V> map;
    private final ReadWriteLock mapLock = new ReentrantReadWriteLock();
    private final AtomicLong hits = new AtomicLong();

    @ConfigProperty(optional = true)
    private int initialCapacity = 500000;

    @ConfigProperty(optional = true)
    private String name = "";

    /**
     * The map is made with the default capacity here, and made again by init once a configured
     * initialCapacity has been set.
     */
    public GuardedMap() {
        init();
    }

    @PostConstruct
    public void init() {
        this.map = Collections.synchronizedMap(new HashMap<K, V>(initialCapacity));
    }

    /**
     * Counts a hit only for a non-null value; a key mapped to null counts as a miss.
     */
    public V get(K key) {
        final V value = map.get(key);
        if (value == null)
            return null;
        hits.incrementAndGet();
        return value;
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public long getHits() {
        return hits.get();
    }

    @Override
    public long getSize() {
        return map.size();
    }
}
