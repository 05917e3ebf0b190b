/*
 * Adds reading and changing the capacity to the cache management view.
 */
package com.avast.cloudutils.cache;

public interface LRUCacheMBean extends CacheMBean
{
    void setMaxSize(int size);
    
    int getMaxSize();
}
