package com.avast.cloudutils.cache;

/**
 * MBean interface for a thread-safe not-concurrent wrapper for java.util.HashMap
 * 
 */
public interface GuardedMapMBean
{
    /**
     * JMX view of the number of non-null reads and the current entry count.
     */
    long getHits();
    long getSize();
}
