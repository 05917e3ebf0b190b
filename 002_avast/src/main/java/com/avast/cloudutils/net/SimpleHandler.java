package com.avast.cloudutils.net;

/**
 * Handler for NettyServer, handles only one type. Use it in situations when you do not need complicated logics.
 * 
 */
public interface SimpleHandler {

	/**
	 * Each handler serves exactly one message type.
	 */
	public int getSupportedType();

	public byte[] handle(byte[] data);

}
