/*
 * Keeps two caches of one type, a front and a back, plus a single-thread scheduler whose job swaps
 * them and passes the new back cache to the subclass's processBackCache. Callers write into
 * getDoubleCache().getFrontCache() while the job works on the other cache. Calling doNotSwap makes
 * the next job skip its swap, so it processes the same back cache as the run before. The flags are
 * volatile because callers and the scheduler thread share them. run() only schedules; the first
 * job runs after initialDelay seconds, and each later one runs delay seconds after the previous
 * one ends.
 */
package com.avast.cloudutils.cache;

import com.avast.util.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CacheSwapper<CACHE> implements Runnable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheSwapper.class);

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("CacheSwapper"));
    
    private final DoubleCache doubleCache;

    private final long initialDelay;
    private final long delay;

    public class DoubleCache
    {
        private CACHE cache1;
        private CACHE cache2;
        
        /**
         * True means cache1 is the front; each swap flips it.
         */
        private volatile boolean firstCacheInFront = true;
        
        /**
         * Set for the whole of a job; a job that finds it set does nothing.
         */
        private volatile boolean isSpillingCache = false;
        
        /**
         * Cleared by the job that honours it, so one doNotSwap call skips only one swap.
         */
        private volatile boolean doNotSwap = false;
        
        private DoubleCache(CACHE cache1, CACHE cache2)
        {
            this.cache1 = cache1;
            this.cache2 = cache2;
        }
        
        public void swapCaches() {
            firstCacheInFront = !firstCacheInFront;
        }
        
        public CACHE getFrontCache()
        {
            if(firstCacheInFront)
                return cache1;
            return cache2;
        }
        
        public CACHE getBackCache()
        {
            if(firstCacheInFront)
                return cache2;
            return cache1;
        }
    }
    
    public DoubleCache getDoubleCache()
    {
        return doubleCache;
    }

    @Override
    public void run()
    {
        scheduleCacheSwapping();
    }
    
    public void scheduleCacheSwapping()
    {
        LOGGER.info("Scheduling {} cache spilling job",getClass().getSimpleName());
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run()
            {
                doJob();
            }
        }, initialDelay, delay, TimeUnit.SECONDS);
    }

    private void doJob() {
        if (!doubleCache.isSpillingCache)
        {
            LOGGER.info("starting the " + getJobName() + " job");
            doubleCache.isSpillingCache = true;
            try
            {
                if(!doubleCache.doNotSwap)
                    doubleCache.swapCaches();
                else
                    doubleCache.doNotSwap = false;
                // The back cache is processed after the swap, so it is the one callers were
                // writing into until now.
                processBackCache(doubleCache.getBackCache());
                LOGGER.info(getJobName() + " job finished");
            }
            catch(Throwable t)
            {
                LOGGER.error(getJobName() + " job failed", t);
            }
            finally
            {
                // Cleared in finally so that a failed job does not block every later one.
                doubleCache.isSpillingCache = false;
            }
        }
    }

    /**
     * Call this (typically from subclass) to skip the next automatic cache swapping.
     */
    protected void doNotSwap()
    {
        doubleCache.doNotSwap = true;
    }

    protected CacheSwapper(CACHE cache1, CACHE cache2, long initialDelay, long delay) {
        doubleCache = new DoubleCache(cache1, cache2);
        this.initialDelay = initialDelay;
        this.delay = delay;
    }
    
    protected abstract void processBackCache(CACHE oldCache);
    
    protected String getJobName()
    {
        return getClass().getSimpleName();
    }
}
