/*
 * Double-buffered list cache: addEntry appends to the current front list under a lock and refuses
 * entries once it holds maxCacheSize items, while the inherited scheduled job swaps the lists and
 * passes the back one to processBackCache.
 */
package com.avast.cloudutils.cache;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ListCacheSwapper<VALUE> extends CacheSwapper<List<VALUE>>
{
    protected static interface Spiller<VALUE> {
        void spill(List<VALUE> cache);
    }
    
    private final ReentrantLock cacheLock = new ReentrantLock();
    
    private final int maxCacheSize;
    
    protected ListCacheSwapper(List<VALUE> cache1, List<VALUE> cache2, long initialDelay, long delay, int maxCacheSize)
    {
        super(cache1, cache2, initialDelay, delay);
        this.maxCacheSize = maxCacheSize;
    }
    
    public void addEntry(VALUE entry) throws CacheSizeExceededException
    {
        List<VALUE> frontCache = getDoubleCache().getFrontCache();
        cacheLock.lock();
        try {
            // Size is checked under the lock, so with maxCacheSize 3 and 3 items present the next
            // add throws instead of appending.
            if (frontCache.size() >= maxCacheSize)
                throw new CacheSizeExceededException(frontCache.size(), maxCacheSize, toString());
            frontCache.add(entry);
        } finally {
            cacheLock.unlock();
        }
    }
    
}
