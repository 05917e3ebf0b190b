package com.avast.cloudutils.cache;

/**
 * Thrown when a cache already holds its maximum number of entries.
 */
public class CacheSizeExceededException extends Exception
{
    public CacheSizeExceededException(int size, int maxSize, String cache)
    {
        super("Cache " + cache + " is full: size " + size + ", max size " + maxSize);
    }
}
