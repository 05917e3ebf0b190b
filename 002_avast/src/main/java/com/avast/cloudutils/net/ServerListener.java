/*
 * Callbacks for a server's connection events: a channel opening or closing, a message received and
 * a response sent, each given the remote address.
 */
package com.avast.cloudutils.net;

import java.net.SocketAddress;

public interface ServerListener {
	
	public void onChannelClosed(SocketAddress remoteAddress);
	
	public void onChannelOpen(SocketAddress remoteAddress);
	
	public void onMessageReceived(SocketAddress remoteAddress, RequestResponse message);

	public void onResponseSend(SocketAddress remoteAddress, RequestResponse message);

}
