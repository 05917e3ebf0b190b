/*
 * Turns each decoded frame into a typed request, passes it to the hub and writes back a typed
 * response, telling the listeners about each step. A frame starts with a 4-byte int type, and the
 * rest is payload. The response is written in the same layout, and the connection is closed once
 * it has been written. Errors end in exceptionCaught, which closes the connection.
 */
package com.avast.cloudutils.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleServerHandler extends SimpleChannelHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleServerHandler.class);
    /**
     * The given listeners are copied, so later changes to the caller's collection do not reach
     * this handler.
     */
    private final Collection<ServerListener> listeners = new ArrayList<>();
    private final RequestResponseHub hub;

    public SimpleServerHandler(final RequestResponseHub hub, final Collection<ServerListener> listeners) {
	this.listeners.addAll(listeners);

	this.hub = hub;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
	final ChannelBuffer buf = (ChannelBuffer) e.getMessage();
	// readInt throws when the frame holds fewer than 4 bytes, and that exception closes the
	// connection through exceptionCaught.
	final int type = buf.readInt();
	final byte[] data = new byte[buf.readableBytes()];
	buf.readBytes(data);

	final RequestResponse<byte[]> request = new RequestResponse<byte[]>(type, data);

	request.setLocalAddress(ctx.getChannel().getLocalAddress());
	request.setRemoteAddress(ctx.getChannel().getRemoteAddress());
	// Listeners hear about every request, unsupported ones included, before the hub is asked.
	for (final ServerListener l : this.listeners) {
	    l.onMessageReceived(ctx.getChannel().getRemoteAddress(), request);
	}

	LOGGER.debug("Received request " + request);
	if (this.hub.isSupported(request)) {
	    final RequestResponse<byte[]> response = this.hub.process(request);
	    LOGGER.debug("Request " + request + " processed, response " + response);			
	    // 4 bytes for the response type followed by the payload
	    final ChannelBuffer out = ChannelBuffers.dynamicBuffer(4 + response.getData().length);

	    out.writeInt(response.getType());
	    out.writeBytes(response.getData());

	    final ChannelFuture write = ctx.getChannel().write(out);
	    // CLOSE shuts the connection once this write completes.
	    write.addListener(ChannelFutureListener.CLOSE);

	    // Listeners are called once the write is queued, not when it finishes, so a reported send
	    // can still fail.
	    for (final ServerListener l : this.listeners) {
		l.onResponseSend(ctx.getChannel().getRemoteAddress(), response);
	    }
	} else {
	    LOGGER.error("Unsupported request : {}", request);
	    // The exception reaches exceptionCaught, which closes the connection without sending any
	    // reply.
	    throw new IOException("Unsupported request : " + request);
	}

    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
	LOGGER.error("Exception occured " + e, e.getCause());
	ctx.getChannel().close();
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
	for (final ServerListener l : this.listeners) {
	    l.onChannelClosed(ctx.getChannel().getRemoteAddress());
	}

	super.channelClosed(ctx, e);
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
	for (final ServerListener l : this.listeners) {
	    l.onChannelOpen(ctx.getChannel().getRemoteAddress() );
	}
	super.channelOpen(ctx, e);
    }

}
