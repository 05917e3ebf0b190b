/*
 * Upstream handler in each client pipeline: it logs channel state events and starts the TLS
 * handshake on connect when the default-SSL flag is set. It puts each decoded message into the
 * queue shared with HTTPClient.send(). That queue is the hand-off from the Netty I/O thread to the
 * thread blocked in send().
 */
package com.avast.cloudutils.httpclient;

import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler which handles messages from the server and adds them to the queue
 *
 * @param <E>
 */
public class HTTPClientHandler<E> extends SimpleChannelUpstreamHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientHandler.class);
    private final LinkedBlockingQueue<E> queue;
    private final boolean useSSL;

    /**
     * @param queue
     */
    public HTTPClientHandler(LinkedBlockingQueue<E> queue, boolean useSSL) {
        this.queue = queue;
        this.useSSL = useSSL;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (e instanceof ChannelStateEvent) {
            LOGGER.debug(e.toString());
        }
        super.handleUpstream(ctx, e);
    }

    /**
     * If using SSL kick of SSL handshake here after the channel is connected
     *
     * @param ctx
     * @param e
     * @throws Exception
     */
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // The SSL-settings pipeline passes useSSL false, so no handshake is started here for it.
        // This override does not forward the event, so later handlers don't receive
        // channelConnected.
        if (useSSL) {
            SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
            sslHandler.handshake();
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

        try {
            // After HttpChunkAggregator the message is a whole response. put on the unbounded
            // queue never waits for space, and an interrupt drops the message after logging it.
            E response = (E) e.getMessage();
            queue.put(response);
        } catch (ClassCastException cce) {
            Class cls = null;
            if (e.getMessage() != null) {
                cls = e.getMessage().getClass();
            }
            LOGGER.error("Unable to cast " + cls, cce);
        } catch (InterruptedException ex) {
            LOGGER.error("Exception while adding response to queue", ex);
        }

    }
}
