/*
 * Builds a fresh pipeline for each channel that the TCPClient bootstrap opens. With useSSL, the
 * pipeline gets an SslHandler in client mode first, then a TCPClientHandler that feeds the shared
 * queue. The wheel timer it is given is used only by close, which stops it.
 */
package com.avast.cloudutils.tcpclient;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import com.avast.cloudutils.ssl.SSLHandlerFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class TCPClientPipelineFactory implements ChannelPipelineFactory, Closeable {

    private final LinkedBlockingQueue<ChannelBuffer> queue;
    private final HashedWheelTimer timer;
    private final boolean useSSL;
    private final String host;
    private final int port;

    public TCPClientPipelineFactory(final LinkedBlockingQueue<ChannelBuffer> queue, final boolean useSSL, final HashedWheelTimer timer,
            final String host, final int port) {
        this.queue = queue;
        this.useSSL = useSSL;
        this.timer = timer;
        this.host = host;
        this.port = port;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        final ChannelPipeline pipeline = Channels.pipeline();
        if (useSSL) {
            // Uses the JVM's default SSLContext and its default trust settings rather than one
            // built by SSLHandlerFactory, and checks that the certificate names the host.
            final SSLContext sslCtx = SSLContext.getDefault();
            // Passing host and port gives the engine the peer identity that the HTTPS endpoint
            // check compares against the server certificate.
            final SSLEngine engine = sslCtx.createSSLEngine(host, port);
            engine.setUseClientMode(true);
            SSLHandlerFactory.checkHostName(engine);
            SSLHandlerFactory.leaveOutTls13(engine);

            // Placed first, so incoming bytes are decrypted before they reach the handler, and
            // outgoing writes are encrypted last.
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("handler", new TCPClientHandler<ChannelBuffer>(queue, useSSL));
        return pipeline;
    }

    @Override
    public void close() throws IOException {
        // getPipeline never uses the timer, so stopping it does not affect pipelines built before
        // or after.
        timer.stop();
    }

}
