package com.avast.cloudutils.cassandraClient.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 strings to and from ByteBuffers; null stays null.
 */
public class StringSerializer {

	private static final StringSerializer INSTANCE = new StringSerializer();

	public static StringSerializer get() {
		return INSTANCE;
	}

	public ByteBuffer toByteBuffer(String s) {
		return s == null ? null : ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes the remaining bytes without moving the buffer.
	 */
	public String fromByteBuffer(ByteBuffer buffer) {
		return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
	}
}
