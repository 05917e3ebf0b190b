package com.avast.cloudutils.cache;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class MapCacheSwapper<KEY, VALUE> extends CacheSwapper<Map<KEY, VALUE>>
{
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    
    private final int maxCacheSize;
    
    protected MapCacheSwapper(Map<KEY, VALUE> cache1, Map<KEY, VALUE> cache2, long initialDelay,
            long delay, int maxCacheSize)
    {
        super(cache1, cache2, initialDelay, delay);
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Returns the existing value or creates one once per key under the write lock; may throw when
     * the front map is full.
     */
    protected VALUE getOrCreateEntry(KEY key, Object... args) throws CacheSizeExceededException,
            InvalidKeyException
    {
        Map<KEY, VALUE> frontCache = getDoubleCache().getFrontCache();
        cacheLock.readLock().lock();
        try {
            VALUE value = frontCache.get(key);
            if (value == null) {
                // free the read lock before acquiring the write lock
                cacheLock.readLock().unlock();
                // Between releasing the read lock and taking the write lock another thread may
                // have added the key, hence the second lookup.
                cacheLock.writeLock().lock();
                try {
                    value = frontCache.get(key);
                    if (value == null) {
                        if (frontCache.size() >= maxCacheSize)
                            throw new CacheSizeExceededException(frontCache.size(), maxCacheSize, toString());
                        value = createEntry(key, args);
                        frontCache.put(key, value);
                    }
                } finally {
                    // Re-acquire reading lock before releasing writing lock.
                    try {
                        // Downgrading keeps the read lock held for the outer finally, which always
                        // releases one read lock.
                        cacheLock.readLock().lock();
                    } finally {
                        cacheLock.writeLock().unlock();
                    }
                }
            }
            return value;
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    /**
     * Creates the given value with the given key. It can do additional updates.
     * 
     * @param key
     *            entry key
     * @return value
     * @throws InvalidKeyException
     *             if a value for the given key cannot be created
     */
    protected abstract VALUE createEntry(KEY key, Object[] args) throws InvalidKeyException;
}
