/*
 * Wraps a byte array so that equality, hashing and printing go by content, letting arrays serve as
 * map keys.
 */
package com.avast.cloudutils.cache;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * Byte array compared and hashed by content.
 */
public final class ByteArray
{
    private final byte[] data;

    private ByteArray(byte[] data)
    {
        this.data = data;
    }

    /**
     * A ByteArray holding a copy of the bytes.
     */
    public static ByteArray copyFrom(byte[] bytes)
    {
        // Copies, so later changes to the caller's array cannot alter this key.
        return new ByteArray(bytes.clone());
    }

    /**
     * A ByteArray sharing the given array.
     */
    public static ByteArray wrap(byte[] bytes)
    {
        return new ByteArray(bytes);
    }

    /**
     * Returns the held array itself, so writing to it changes equals and hashCode of this object.
     */
    public byte[] toArray()
    {
        return data;
    }

    public ByteBuffer toByteBuffer()
    {
        return ByteBuffer.wrap(data);
    }

    public boolean hasPrefix(ByteArray prefix)
    {
        // The length check comes first because copyOf pads with zeros: data {1} and prefix {1, 0}
        // would otherwise match.
        return prefix.data.length <= data.length
                && Arrays.equals(prefix.data, Arrays.copyOf(data, prefix.data.length));
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ByteArray && Arrays.equals(data, ((ByteArray) other).data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        return Hex.encodeHexString(data);
    }
}
