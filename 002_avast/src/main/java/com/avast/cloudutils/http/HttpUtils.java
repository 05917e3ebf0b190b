/*
 * Provides Netty 3 helpers for HTTP handlers. They send a bare error status and then close the
 * channel, build one-line request descriptions for logs, and format socket addresses.
 */
package com.avast.cloudutils.http;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class HttpUtils {
	public final static Charset UTF8 = Charset.forName("utf-8");
	
    /**
     * The response carries only the status line, with no body. The CLOSE listener closes the
     * channel once the write completes, whether or not the write succeeded.
     */
    public static void sentHttpErrorAndClose(Channel channel, HttpResponseStatus errorStatus) {
    	DefaultHttpResponse ratingsResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, errorStatus);
    	ChannelFuture writeFuture = channel.write(ratingsResponse);        	
    	writeFuture.addListener(ChannelFutureListener.CLOSE);        	       
    }

    public static String createRequestSignature(HttpRequest request, Channel channel, String message) {
        StringBuilder signBuilder = new StringBuilder();
        signBuilder.append(request.getMethod()).append(": ").append(channel.getRemoteAddress()).append(": ").append(request.getUri()).append(": ").append(message);

        return signBuilder.toString();
    }
    
    

	/**
	 * Creates a textual representation of socket address
	 *
	 * @param socketAddress socket address
	 * @return host:port if the address is of type InetSocketAddress, {@link Object#toString()} verbose otherwise
	 */
	public static String toString(SocketAddress socketAddress) {
		if (socketAddress instanceof InetSocketAddress) {		
			final InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
			// getHostName may perform a reverse DNS lookup. For example, this gives
			// "example.org:80".
			return inetSocketAddress.getHostName() + ':' + inetSocketAddress.getPort();
		} else {
			// A null address reaches this branch and throws NullPointerException.
			return socketAddress.toString();
		}
	}    
    
}
