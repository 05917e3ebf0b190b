package com.avast.cloudutils.cassandraClient.utils;

import java.nio.ByteBuffer;

/**
 * Byte arrays to and from ByteBuffers; null stays null.
 */
public class BytesArraySerializer {

	private static final BytesArraySerializer INSTANCE = new BytesArraySerializer();

	public static BytesArraySerializer get() {
		return INSTANCE;
	}

	public ByteBuffer toByteBuffer(byte[] bytes) {
		return bytes == null ? null : ByteBuffer.wrap(bytes);
	}

	/**
	 * The remaining bytes of the buffer, read without moving it.
	 */
	public static byte[] fromBB(ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
