/*
 * Last handler of each client pipeline. When useSSL is set, it starts the SSL handshake once the
 * socket connects. It puts each received message into the queue that TCPClient.send polls for the
 * response. On an exception it closes the channel, so TCPClient.connect opens a new one on the
 * next call.
 */
package com.avast.cloudutils.tcpclient;

import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientHandler<E> extends SimpleChannelUpstreamHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(TCPClientHandler.class);
    private final LinkedBlockingQueue<E> queue;
    private final boolean useSSL;

    public TCPClientHandler(final LinkedBlockingQueue<E> queue, final boolean useSSL) {
        this.queue = queue;
        this.useSSL = useSSL;
    }

    @Override
    public void handleUpstream(final ChannelHandlerContext ctx, final ChannelEvent e) throws Exception {
        if (e instanceof ChannelStateEvent) {
            LOGGER.debug(e.toString());
        }
        super.handleUpstream(ctx, e);
    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        if (useSSL) {
            // Relies on the pipeline factory adding an SslHandler whenever useSSL is true;
            // otherwise get returns null here.
            SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
            sslHandler.handshake();
        }
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
        try {
            E response = (E) e.getMessage();
            // The queue TCPClient creates has no capacity bound, so put does not block the netty
            // worker thread.
            queue.put(response);
        } catch (ClassCastException cce) {
            Class c = null;
            if (e.getMessage() != null) {
                c = e.getMessage().getClass();
            }
            // The message is dropped, so the waiting send gets no response and times out.
            LOGGER.error("Unable to cast " + c, cce);
        } catch (InterruptedException ex) {
            LOGGER.error("Exception while adding response to queue", ex);
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
        LOGGER.warn("Unexpected exception from downstream.", e.getCause());
        // Closing marks the channel's close future done, so the next send reconnects. The current
        // send still waits out its timeout, because nothing is queued.
        e.getChannel().close();
    }
}
