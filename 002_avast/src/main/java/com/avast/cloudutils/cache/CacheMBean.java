/*
 * Management view of a cache's size, name, hit ratio and put/get/hit totals.
 */
package com.avast.cloudutils.cache;

public interface CacheMBean
{
    int getSize();
    
    float getHitRatio();
    
    String getName();
    
    long getTotalPuts();
    
    long getTotalGets();
    
    long getTotalHits();
}
