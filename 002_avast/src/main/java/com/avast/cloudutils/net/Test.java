/*
 * Runs an echo round trip. A server whose hub returns each request unchanged starts at or above
 * port 80, a client sends one random string encoded as UTF-8, and the reply is compared byte for
 * byte with what was sent. A listener prints each connection and message event.
 */
package com.avast.cloudutils.net;

import com.avast.cloudutils.randoms.Randoms;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Test {
	public static void main(String[] args) throws Exception {
		final List<ServerListener> listeners = new ArrayList<>();
		listeners.add(new ServerListener() {
			
			@Override
			public void onMessageReceived(SocketAddress remoteAddress, RequestResponse request) {
				System.out.println("Message from " + remoteAddress + " (" + request + ") received");
				
			}
			
			@Override
			public void onResponseSend(SocketAddress remoteAddress, RequestResponse response) {
				System.out.println("Message to " + remoteAddress + " (" + response + ") send");				
			}
			
			@Override
			public void onChannelOpen(SocketAddress remoteAddress) {
				System.out.println("Channel to " + remoteAddress + " open");
				
			}
			
			@Override
			public void onChannelClosed(SocketAddress remoteAddress) {
				System.out.println("Channel to " + remoteAddress + " closed");				
			}
		});
		int port = 80;
		// The hub accepts every type and returns the request itself, so the reply payload should
		// equal the sent one, which the final Arrays.equals checks.
		RequestResponseHub hub = new RequestResponseHub () {
			
			@Override
			public RequestResponse<byte[]> process(RequestResponse<byte[]> request) {
				return request;
			}
			
			@Override
			public boolean isSupported(RequestResponse request) {
				return true;
			}
		};
	
		SimpleServer s = new SimpleServer("0.0.0.0", port, hub, listeners, 5000L);
		// With scanning on, start may bind above 80 if that port is taken, so the client uses the
		// returned port.
		port = s.start(true);
		SimpleClient c = new SimpleClient("0.0.0.0", port, 5000L);
		Randoms r = new Randoms();
		String data = r.randomString(0, 10 * 1024 * 1024);
		byte[] toSend = data.getBytes("UTF-8");
		// Integer division prints whole megabytes only: 5,500,000 bytes prints 5.
		System.out.println("Sending: " + toSend.length / (1024 * 1024 ) + " Mbytes");
		RequestResponse<byte[]> reply = c.send(new RequestResponse<>(0, toSend));
		System.out.println("Got response:" + reply.getData().length / (1024 * 1024 ) + " Mbytes");
		System.out.println("Equals? : " +  Arrays.equals(toSend, reply.getData()));
		c.close();
		s.close();
		
		
		
	}
}
