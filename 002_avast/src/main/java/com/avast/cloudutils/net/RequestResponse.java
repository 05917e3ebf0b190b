/*
 * Carries a frame's numeric type and generic payload; the addresses are filled in after
 * construction through setters.
 */
package com.avast.cloudutils.net;

import java.net.SocketAddress;

/**
 * One typed frame exchanged by {@link SimpleClient} and {@link SimpleServer}, with the addresses of
 * the connection it came over.
 */
public class RequestResponse<T> {

	private final int type;

	private final T data;

	/**
	 * Null until setLocalAddress is called.
	 */
	private SocketAddress localAddress;

	private SocketAddress remoteAddress;

	public RequestResponse(int type, T data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public T getData() {
		return data;
	}

	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public String toString() {
		// Byte payloads print by length and others by value: a three-byte array of type 2 gives
		// RequestResponse[type=2, length=3].
		Object length = data instanceof byte[] ? ((byte[]) data).length : data;
		return "RequestResponse[type=" + type + ", length=" + length + "]";
	}
}
