package com.avast.cloudutils.httpclient;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks pending writes of a channel and fails them when an exception is caught.
 */
public class HttpClientWatchdog extends SimpleChannelUpstreamHandler implements ChannelDownstreamHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(HttpClientWatchdog.class);

	private final ConcurrentLinkedQueue<ChannelFuture> pendingWrites = new ConcurrentLinkedQueue<ChannelFuture>();

	@Override
	public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
		// Only write events are interesting.
		ChannelFuture future = e.getFuture();
		if (future != null && !(e instanceof ChannelStateEvent)) {
			pendingWrites.add(future);
			future.addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					pendingWrites.remove(future);
				}
			});
		}

		// Forward the event anyway.
		ctx.sendDownstream(e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// If an uncaught exception reaches here, we assume it is an I/O error.
		// Therefore, we fail all pending writes with the caught exception.
		for (ChannelFuture pending : pendingWrites) {
			pending.setFailure(e.getCause());
		}

		LOGGER.warn("Unexpected exception from downstream.", e.getCause());
		e.getChannel().close();

		// Forward the exception upstream too.
		ctx.sendUpstream(e);
	}
}
