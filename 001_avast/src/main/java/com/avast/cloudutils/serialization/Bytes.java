/*
 * UTF-8 conversions between strings and byte arrays, plus lowercase hex text of bytes via
 * commons-codec.
 */
package com.avast.cloudutils.serialization;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class Bytes {

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String toHexString(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
