package com.avast.cloudutils.cache;

import java.util.Arrays;

/**
 * Wrapper class allowing comparing & hashing
 * byte arrays by value, rather than by identity.
 * Leverages 'Effective Java' pattern to implement equals(), hashCode().
 * Holds reference to the underlying byte array,
 * so it is not recommended to use with very large objects, or
 * change underlying values after instantiation.
 */
public final class HashableByteArray {
    
    private final byte[] data;
    
    public byte[] getBytes() {
        return data;
    }
    
    public static HashableByteArray fromBytes(byte[] bytes) {
        return new HashableByteArray(bytes);
    }
    
    /**
     * Rejects null up front so equals and hashCode never deal with a null array.
     */
    public HashableByteArray(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HashableByteArray)) {
            return false;
        }
        return Arrays.equals(data, ((HashableByteArray) other).data);
    }

    @Override
    public int hashCode() {
        // Depends on the array contents; changing the bytes after use as a map key makes the entry
        // unreachable.
        return Arrays.hashCode(data);
    }

}
