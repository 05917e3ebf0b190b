/*
 * Caches values by key in a shared FastMap, each entry stamped with a time; a TTL-checked read
 * reloads the entry through the subclass's loadValue once it is older than ttl milliseconds.
 * Stamps are pushed up to fuzziness*ttl into the future, so entries written together expire at
 * different times. With loadOnlyIfExpired, a missing key gets a placeholder entry with a null
 * value and stamp 0 instead of a load, and a later TTL-checked read finds it expired and loads it.
 * foreach hands entries to iterationConcurrency worker threads through a queue and waits for them
 * all to stop.
 */
package com.avast.cloudutils.cache;

import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExpirableCache<K,V>
{
    private static Logger LOGGER = LoggerFactory.getLogger(ExpirableCache.class);

    public class ExpirableEntry
    {
        final long tstamp;
        final K key;
        final V value;

        private ExpirableEntry(K key, V value, long tstamp)
        {
            this.key = key;
            this.value = value;
            this.tstamp = tstamp;
        }
        
        /**
         * True only for the placeholder that getEntry stores when loadOnlyIfExpired is set.
         */
        public boolean isDeferred()
        {
            return tstamp==0;
        }
        
        public K getKey()
        {
            return key;
        }
        
        public V getValue()
        {
            return value;
        }
        
        public long getTimeStamp()
        {
            return tstamp;
        }

        /**
         * Reads the key again with TTL checking and returns the current or a reloaded entry; this
         * entry itself is not changed.
         */
        public ExpirableEntry refresh() throws Exception
        {
            return getEntry(key, true);
        }
    }

    private final FastMap<K,ExpirableEntry> cache;
    private final long ttl;
    /**
     * Largest forward shift of a stamp, as a fraction of ttl.
     */
    private final float fuzziness;
    private final boolean loadOnlyIfExpired;
    private final Random random = new Random();
    private final int iterationConcurrency;

    public ExpirableCache(long ttl, FastComparator<? super K> keyComparator, float fuzziness, boolean loadOnlyIfExpired, int iterationConcurrency) {
        this.cache = new FastMap<K,ExpirableEntry>().shared();
        if(keyComparator != null)
            cache.setKeyComparator(keyComparator);
        
        this.ttl = ttl;
        this.loadOnlyIfExpired = loadOnlyIfExpired;
        this.fuzziness = fuzziness;
        this.iterationConcurrency = iterationConcurrency;
    }
    
    public int size()
    {
        return cache.size();
    }

    public V get(K key, boolean checkTTL) throws Exception
    {
        ExpirableEntry expirableEntry = getEntry(key, checkTTL);
        return (expirableEntry == null) ? null : expirableEntry.getValue();
    }
    
    public ExpirableEntry getEntry(K key, boolean checkTTL) throws Exception
    {
        ExpirableEntry expirableEntry = cache.get(key);
        if(expirableEntry != null)
        {
            if(checkTTL)
            {
                // Age is measured against the fuzzed stamp and must be strictly greater than ttl,
                // so an entry exactly ttl old is still returned.
                long age = System.currentTimeMillis() - expirableEntry.tstamp;
                if(age > ttl)
                    return load(key);
                else
                    return expirableEntry;
            }
            else
                return expirableEntry;
        }
        else
            if(loadOnlyIfExpired)
            {
                // The placeholder has stamp 0, so its age is the current time and the next
                // TTL-checked read loads it; a read without TTL checking returns it as it is.
                expirableEntry = new ExpirableEntry(key, null, 0);
                cache.put(key, expirableEntry);
                return expirableEntry;
            }
        return load(key);
    }
    
    protected ExpirableEntry load(K key) throws Exception
    {
        V val = loadValue(key);
        long tstamp = calculateTS();
        ExpirableEntry expirableEntry = new ExpirableEntry(key, val, tstamp);
        // Replaces any old or placeholder entry for the key.
        cache.put(key, expirableEntry);
        return expirableEntry;
    }

    public void put(K key, V value)
    {
        long tstamp = calculateTS();
        cache.put(key, new ExpirableEntry(key, value, tstamp));
    }

    private long calculateTS()
    {
        long tstamp = System.currentTimeMillis();
        // add a fuzziness
        float randFactor = random.nextFloat();
        // Example: ttl 60000, fuzziness 0.1 and random factor 0.5 give a delta of 3000, so the
        // entry expires after 63000 ms.
        long delta = (long)(randFactor*fuzziness*ttl);
        tstamp += delta;
        return tstamp;
    }
    
    protected abstract V loadValue(K key) throws Exception;
    
    /**
     * @param  callback  the callback invokable object that will be invoked for each entry in the cache;
     *                   the first exception it throws is rethrown once the iteration has stopped
     */
    public void foreach(final Function<Map.Entry<K,ExpirableEntry>,Void> callback)
    {
        // An empty task compared by identity; a worker runs queued tasks until it takes one of
        // these.
        final Runnable stopMark = new Runnable() {
            @Override
            public void run()
            {
            }
        };
        // Counted down in each worker's finally, so await returns even when workers fail.
        final CountDownLatch latch = new CountDownLatch(iterationConcurrency);
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // the first callback failure, thrown to the caller once all workers stopped
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        
        for(int i=0;i<iterationConcurrency;i++)
            new Thread("ExpirableCacheIterationWorker-"+i)
            {
                @Override
                public void run()
                {
                    try
                    {
                        Runnable task;
                        do
                        {
                            task = queue.take();
                            task.run();
                        }
                        while(task!=stopMark);
                    }
                    catch(Exception e)
                    {
                        LOGGER.error("Error during iteration of cache entries",e);
                        // Only the first failure is kept; the failing worker stops, and the others
                        // keep taking tasks until their stop marks.
                        failure.compareAndSet(null, e);
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            }.
            start();
        
        try
        {
            // head and tail are the map's boundary entries, so the loop visits only the entries
            // between them.
            FastMap.Entry<K, ExpirableEntry> e = cache.head();
            final FastMap.Entry<K,ExpirableEntry> end = cache.tail();
            while((e = e.getNext()) != end)
            {
                final FastMap.Entry<K,ExpirableEntry> entry = e;
                queue.put(new Runnable() {
                    @Override
                    public void run()
                    {
                        callback.apply(entry);
                    }
                });
            }
            // One stop mark per worker, queued after all entries, so every entry is taken before
            // any worker stops.
            for(int i=0;i<iterationConcurrency;i++)
                queue.put(stopMark);
            // With iterationConcurrency 0 no worker starts and the count is already 0, so this
            // returns at once and the callback never runs.
            latch.await();
        }
        catch(InterruptedException e)
        {
            LOGGER.error("Iteration interrupted",e);
            Thread.currentThread().interrupt();
            // offer does not wait, so the workers get their stop marks despite the interrupt
            for(int i=0;i<iterationConcurrency;i++)
                queue.offer(stopMark);
        }
        // Throwables.propagate rethrows a runtime exception as it is and wraps a checked one, such
        // as an interrupt in take, in a RuntimeException.
        if (failure.get() != null)
            throw Throwables.propagate(failure.get());
    }
}
