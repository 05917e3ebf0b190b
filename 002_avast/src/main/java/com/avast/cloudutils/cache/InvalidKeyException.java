package com.avast.cloudutils.cache;

/**
 * Thrown when a cache entry cannot be created for given key.
 * 
 *
 */
public class InvalidKeyException extends Exception
{
    private final Object key;
    
    public InvalidKeyException(Object key)
    {
        // The message is the key's string form, or "null" for a null key.
        super(""+key);
        this.key = key;
    }
    
    public Object getKey()
    {
        return key;
    }
}
