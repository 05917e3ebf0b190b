/*
 * Orders byte strings lexicographically by signed byte value, with a shorter string sorting before
 * any longer one it prefixes; one shared instance is exposed.
 */
package com.avast.cloudutils.cassandra.dump;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.Comparator;

public class ByteStringComparator implements Comparator<ByteString>,Serializable{

	public static final ByteStringComparator INSTANCE = new ByteStringComparator();
	
	private static final long serialVersionUID = -7240130741037355293L;

	@Override
	public int compare(ByteString b1, ByteString b2) {
		byte[] bytes1 = b1.toByteArray();
		byte[] bytes2 = b2.toByteArray();
		int minLength = Math.min(bytes1.length, bytes2.length);
		for (int i = 0; i < minLength; i++) {
			// Bytes are signed, so 0xFF (-1) against 0x01 gives -2 and sorts first.
			int dif = bytes1[i] - bytes2[i];
			if (dif != 0) {
				return dif;
			}
		}
		return bytes1.length - bytes2.length;
	}

}
