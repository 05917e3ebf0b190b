/*
 * Converts ByteArray values to and from the ByteBuffers Astyanax uses, with one shared instance
 * exposed through get().
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.cloudutils.cache.ByteArray;
import com.google.protobuf.ByteString;
import com.netflix.astyanax.serializers.AbstractSerializer;

import java.nio.ByteBuffer;

/**
 * Astyanax serializer for {@link ByteArray} values
 * 
 */
public class ByteArraySerializer extends AbstractSerializer<ByteArray> {

	private static final ByteArraySerializer INSTANCE = new ByteArraySerializer();

	@Override
	public ByteBuffer toByteBuffer(final ByteArray obj) {
		return obj.toByteBuffer();
	}

	@Override
	public ByteArray fromByteBuffer(final ByteBuffer byteBuffer) {
		// copyFrom reads the buffer's remaining bytes into a new array, so the result shares no
		// memory with the buffer.
		return ByteArray.wrap(ByteString.copyFrom(byteBuffer).toByteArray());
	}

	public static ByteArraySerializer get() {
		return INSTANCE;
	}
}
