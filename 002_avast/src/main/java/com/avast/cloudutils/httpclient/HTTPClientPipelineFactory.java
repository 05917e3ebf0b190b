/*
 * Creates the Netty pipeline for each new client connection: an optional SSL handler, the HTTP
 * response decoder, a chunk aggregator capped at maxContentLength, the request encoder, the
 * queue-filling HTTPClientHandler and HttpClientWatchdog. SSL comes from one of two sources per
 * pipeline. Either the useSSL flag selects the JVM default SSLContext with the configured host and
 * port, or an HTTPClientSSLSettings object supplies its own context. close() stops the timer
 * shared with HTTPClient.
 */
package com.avast.cloudutils.httpclient;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import com.avast.cloudutils.ssl.SSLHandlerFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class HTTPClientPipelineFactory implements ChannelPipelineFactory, Closeable {

    private final LinkedBlockingQueue<DefaultHttpResponse> queue;
    private final HashedWheelTimer timer;
    private final int maxContentLength;
    private final boolean useSSL;
    private final HTTPClientSSLSettings ssl;
    private final String host;
    private final int port;

    /**
     * Uses a fixed 1 MB (1 * 1024 * 1024 bytes) aggregation limit.
     */
    public HTTPClientPipelineFactory(LinkedBlockingQueue<DefaultHttpResponse> queue, boolean useSSL, HashedWheelTimer timer,
            String host, int port) {
        maxContentLength = 1 * 1024 * 1024; // 1 megabyte
        this.queue = queue;
        this.useSSL = useSSL;
        this.timer = timer;
        ssl = null;
        this.host = host;
        this.port = port;
    }

    /**
     * For custom SSL settings: useSSL is false, host is null and port is -1. getPipeline takes the
     * settings branch when ssl is non-null and adds no SSL handler when it is null.
     */
    public HTTPClientPipelineFactory(LinkedBlockingQueue<DefaultHttpResponse> queue,
            HTTPClientSSLSettings ssl, HashedWheelTimer timer, int maxContentLength) {
        this.maxContentLength = maxContentLength;
        this.queue = queue;
        this.ssl = ssl;
        this.timer = timer;
        useSSL = false;
        host = null;
        port = -1;
    }

    public HTTPClientPipelineFactory(LinkedBlockingQueue<DefaultHttpResponse> queue, boolean useSSL,
            HashedWheelTimer timer, int maxContentLength, String host, int port) {
        this.maxContentLength = maxContentLength;
        this.queue = queue;
        this.useSSL = useSSL;
        this.timer = timer;
        ssl = null;
        this.host = host;
        this.port = port;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        // The SSL handler goes first, and Netty passes upstream events from first handler to last.
        // So inbound bytes are decrypted before decoding, and outbound requests are encrypted
        // after encoding. Passing host and port tells the engine which peer it connects to.
        if (useSSL && ssl == null) {
            SSLEngine engine = SSLContext.getDefault().createSSLEngine(host, port);
            engine.setUseClientMode(true);
            SSLHandlerFactory.checkHostName(engine);
            SSLHandlerFactory.leaveOutTls13(engine);
            pipeline.addLast("ssl", new SslHandler(engine));
        } else if (ssl != null) {
            // createSSLEngine() gets no peer host here, and checkHostName is not applied in this
            // branch.
            SSLEngine engine = ssl.getSSLContext().createSSLEngine();
            engine.setUseClientMode(true);
            SSLHandlerFactory.leaveOutTls13(engine);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("HttpResponseDecoder", new HttpResponseDecoder());
        // Merges a chunked response into one message. A body over maxContentLength, such as more
        // than 1048576 bytes with the default, makes the aggregator fail, so no response for that
        // request reaches the queue.
        pipeline.addLast("HttpChunkAggregator", new HttpChunkAggregator(maxContentLength));
        pipeline.addLast("HttpRequestEncoder", new HttpRequestEncoder());
        pipeline.addLast("handler", new HTTPClientHandler<DefaultHttpResponse>(queue, useSSL));
        pipeline.addLast("watchdog", new HttpClientWatchdog());
        return pipeline;
    }

    @Override
    public void close() throws IOException {
        // Called from HTTPClient.close() after the channels are closed and the NIO resources
        // released.
        timer.stop();
    }
}
