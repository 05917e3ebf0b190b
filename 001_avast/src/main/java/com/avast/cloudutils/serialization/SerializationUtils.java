package com.avast.cloudutils.serialization;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class SerializationUtils {

	/**
	 * Bytes of a hex string such as "0aff"; odd-length or non-hex text is an IllegalArgumentException.
	 */
	public static byte[] fromHexString(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not a hex string: " + hex, e);
		}
	}
}
