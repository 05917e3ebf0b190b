/*
 * Helpers that read an input stream to its end in chunks of bufferSize bytes, either into a byte
 * array or into another stream.
 */
package com.avast.cloudutils.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static byte[] readStream(final InputStream in, final int bufferSize) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read;
        byte[] d = new byte[bufferSize];
        // Only -1 ends the loop, so a short read just continues; bufferSize must be positive.
        while ((read = in.read(d)) > -1) {
            bos.write(d, 0, read);
        }
        return bos.toByteArray();
    }

    /**
     * When close is false, the caller keeps ownership of the stream.
     */
    public static byte[] readStream(final InputStream in, final int bufferSize, final boolean close) throws IOException {
        try {
            return readStream(in, bufferSize);
        } finally {
            // closed whether or not the read succeeded
            if (close == true) {
                in.close();
            }
        }
    }

    /**
     * Neither flushes nor closes out or in; the caller owns both.
     */
    public static void writeStreamToStream(final InputStream in, final int bufferSize, final OutputStream out) throws IOException {
        int read;
        byte[] d = new byte[bufferSize];
        while ((read = in.read(d)) > -1) {
            out.write(d, 0, read);
        }
    }
}
