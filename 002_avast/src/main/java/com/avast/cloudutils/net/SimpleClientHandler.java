/*
 * Netty 3 handler for SimpleClient connections. It splits each received frame, whose length field
 * is already stripped, into a leading int type and the remaining bytes, wraps them in a
 * RequestResponse and puts it on the queue it shares with the client. Exceptions caught on the
 * channel, read timeouts among them, are logged and the channel is closed; errors while passing a
 * write down the pipeline are logged and not rethrown.
 */
package com.avast.cloudutils.net;

import java.util.concurrent.BlockingQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClientHandler extends SimpleChannelHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClientHandler.class);

	private final BlockingQueue<RequestResponse<byte[]>> queue;

	public SimpleClientHandler(BlockingQueue<RequestResponse<byte[]>> queue) {
		this.queue = queue;
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		try {
			ChannelBuffer buf = (ChannelBuffer) e.getMessage();

			// A frame shorter than 4 bytes throws here; the catch below logs the exception and
			// rethrows it.
			int type = buf.readInt();

			byte[] data = new byte[buf.readableBytes()];
			buf.readBytes(data);
			RequestResponse<byte[]> response = new RequestResponse<byte[]>(type, data);

			LOGGER.debug("Received response " + response);

			LOGGER.debug("Response " + response + " processed, ");
			queue.put(response);
			ChannelFuture future = e.getFuture();
			// Closes the channel once this event's future completes, so a single reply ends the
			// connection.
			future.addListener(ChannelFutureListener.CLOSE);
		} catch (Exception ex) {
			LOGGER.error("Exception on messageReceived", ex);
			throw ex;
		}
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
		LOGGER.error("Exception occured " + e, e.getCause());
		ctx.getChannel().close();
	}

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		try {
			super.writeRequested(ctx, e);
		} catch (Exception ex) {
			LOGGER.error("Error on requested write!", ex);
		}
	}

}
