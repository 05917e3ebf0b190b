/*
 * Static helpers that set, clear and test single bits in long and byte values and print a long as
 * a 64-character bit string.
 */
package com.avast.cloudutils.bitmap;

/**
 * Utility class helping with bit-related operations.
 * This class is thread safe, uses no state.
 */
public class BitUtils
{
    public static long set(long bits, final long pos, final boolean val)
    {
        if(val)
            bits |= 1L<<(int)pos;
        else
            bits &= ~(1L<<(int)pos);
        return bits;
    }
    public static boolean isSet(long i, long bitIndex)
    {
        return (i & 1L<<(int)bitIndex) != 0;
    }
    public static byte set(byte value, final int pos, final boolean val)
    {
        if(val)
            value |= 1<<pos;
        else
            value &= ~(1<<pos);
        return value;
    }
    public static boolean isSet(byte b, final int bitIndex)
    {
        return (b & 1<<bitIndex) != 0;
    }
    
    public static String toString(final long val) {
        StringBuilder sb = new StringBuilder();
        // Bit 0 is written first, so the lowest bit is leftmost: 5 gives "101" followed by 61
        // zeros.
        for(int i=0;i<64;i++)
            if(BitUtils.isSet(val, i))
                sb.append("1");
            else
                sb.append(0);
        return sb.toString();
    }
}
