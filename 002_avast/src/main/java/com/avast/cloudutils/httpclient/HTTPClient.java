/*
 * Sends one HTTP request at a time to a fixed host and port over Netty 3 and blocks for the reply.
 * Each send opens a channel through the bootstrap, whose pipeline comes from
 * HTTPClientPipelineFactory. It writes the request, waits for the handler to drop the decoded
 * response into the shared queue, then closes the channel, so the next send reconnects. The
 * channel field is swapped under a read/write lock, and every created channel is also tracked in a
 * channel group. close() shuts the group, then the NIO thread pools, then the timer.
 */
package com.avast.cloudutils.httpclient;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP(s) client
 */
public class HTTPClient implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClient.class);

    /**
     * Queue of responses received from the server
     */
    private final LinkedBlockingQueue<DefaultHttpResponse> queue = new LinkedBlockingQueue<DefaultHttpResponse>();
    /**
     * Group of channels so that they can be closed
     */
    private final ChannelGroup channelGroup = new DefaultChannelGroup("SSLClientChannels");
    /**
     * Host
     */
    private final String host;
    /**
     * Port
     */
    private final int port;
    /**
     * Channel to which all requests are written
     */
    private Channel channel;
    /**
     * Bootstrap which is used to create connections
     */
    private final ClientBootstrap bootstrap;
    /**
     * Socket where the server is
     */
    private final InetSocketAddress socketAddress;
    /**
     * Pipeline factory
     */
    private final HTTPClientPipelineFactory factory;
    /**
     * NIO factory used to open connections
     */
    private final NioClientSocketChannelFactory nioFactory;
    /**
     * Read/write lock guarding the channel
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * False for the HTTPClientSSLSettings constructors, which leave TLS to the settings object
     * rather than this flag.
     */
    private final boolean useSSL;
    /**
     * Ticks every 10 ms on a 1000-slot wheel; shared with the pipeline factory, whose close()
     * stops it.
     */
    private final HashedWheelTimer timer;
    /**
     * 1048576 bytes = 1024 * 1024; the largest aggregated response body the pipeline accepts when
     * a constructor is given no limit.
     */
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 1048576; // 1MB

    public HTTPClient(String host, int port, boolean useSSL) {
        this(host, port, useSSL, DEFAULT_MAX_CONTENT_LENGTH);
    }

    /**
     * Uses the 1 MB default limit and the given SSL settings for every connection.
     */
    public HTTPClient(String host, int port, HTTPClientSSLSettings ssl) {
        this(host, port, ssl, DEFAULT_MAX_CONTENT_LENGTH);
    }

    /**
     * Rejects a null host and any port outside 1..65535, so 0 or 65536 throw
     * IllegalArgumentException. InetSocketAddress resolves the host here and leaves it unresolved
     * if the lookup fails.
     */
    public HTTPClient(String host, int port, HTTPClientSSLSettings ssl, int maxContentLength) {
        Preconditions.checkNotNull(host, "Host is null!");
        Preconditions.checkArgument(port > 0 && port < 65536, "Port must be > 0 & < 65536");
        socketAddress = new InetSocketAddress(host, port);
        this.host = host;
        this.port = port;
        this.timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS, 1000);
        // With ssl non-null, the pipeline factory takes its settings branch; with ssl null, no SSL
        // handler is added at all.
        useSSL = false;
        factory = new HTTPClientPipelineFactory(queue, ssl, timer, maxContentLength);

        nioFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()) {
            @Override
            public SocketChannel newChannel(ChannelPipeline pipeline) {
                // Every channel the bootstrap opens passes through here and joins channelGroup,
                // which is how close() reaches channels that send() no longer references.
                SocketChannel c = super.newChannel(pipeline);
                channelGroup.add(c);
                return c;
            }
        };

        bootstrap = new ClientBootstrap(nioFactory);
        bootstrap.setPipelineFactory(factory);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        // Storing remoteAddress as an option lets connect() call bootstrap.connect() with no
        // arguments.
        bootstrap.setOption("remoteAddress", socketAddress);
    }

    public HTTPClient(String host, int port, boolean useSSL, int maxContentLength) {
        Preconditions.checkNotNull(host, "Host is null!");
        Preconditions.checkArgument(port > 0 && port < 65536, "Port must be > 0 & < 65536");

        this.useSSL = useSSL;
        socketAddress = new InetSocketAddress(host, port);
        this.host = host;
        this.port = port;
        this.timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS, 1000);
        // Host and port go to the factory as SSL engine peer hints for its default-context branch.
        factory = new HTTPClientPipelineFactory(queue, useSSL, timer, maxContentLength, host, port);

        nioFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()) {
            @Override
            public SocketChannel newChannel(ChannelPipeline pipeline) {
                SocketChannel c = super.newChannel(pipeline);
                channelGroup.add(c);
                return c;
            }
        };

        bootstrap = new ClientBootstrap(nioFactory);
        bootstrap.setPipelineFactory(factory);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("remoteAddress", socketAddress);
    }

    /**
     * Synchronized, so concurrent sends on one client run one after another and never share the
     * queue or channel. Returns null when no response arrives in time: a 500 ms timeout against a
     * slow server yields null after about 500 ms. Write or close failures throw IOException.
     */
    public synchronized DefaultHttpResponse send(DefaultHttpRequest request, long timeoutMillis) throws Exception {
        // a response that came after its call timed out does not answer this request
        queue.clear();
        connect();
        LOGGER.debug("Sending " + request);
        // The write is awaited before the response wait starts, so a request that fails to go out
        // is reported at once and not as a timeout.
        ChannelFuture writeFuture = channel.write(request);
        writeFuture.awaitUninterruptibly();
        if (!writeFuture.isSuccess()) {
            throw new IOException("Exception while sending request!", writeFuture.getCause());
        }
        LOGGER.debug("Write done, retrieving response");
        // poll returns null once timeoutMillis passes; the pipeline's handler fills the queue from
        // the I/O thread.
        DefaultHttpResponse resp = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        LOGGER.debug("Got response " + resp);
        // The channel is closed even when resp is null, so every send uses a fresh connection; a
        // close failure throws and discards a response already received.
        ChannelFuture close = channel.close();
        close.awaitUninterruptibly();
        if (!close.isSuccess()) {
            throw new IOException("Exception while sending request!", close.getCause());
        }
        LOGGER.debug("Send complete, retrieving from queue");
        return resp;
    }

    /**
     * Ensures channel refers to a connection whose close future has not completed, connecting and
     * waiting if needed. Throws IOException when the connect fails.
     */
    private void connect() throws IOException {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // isOpen() can still answer true for a moment after the close future is done
            if (channel == null || channel.getCloseFuture().isDone()) {
                // A read lock cannot be upgraded, so it is released before the write lock is
                // taken; this leaves a gap in which another thread may connect.
                readLock.unlock();
                Lock writeLock = lock.writeLock();
                writeLock.lock();
                try {
                    // Checked again under the write lock because of that gap; without it, two
                    // threads could each open a connection.
                    if (channel == null || channel.getCloseFuture().isDone()) {
                        LOGGER.debug("Connecting to the server");
                        ChannelFuture connectFuture = bootstrap.connect();
                        connectFuture.awaitUninterruptibly();
                        if (!connectFuture.isSuccess()) {
                            // InetSocketAddress.getAddress() is null for an unresolved host, so
                            // toString throws and the catch logs that instead.
                            try {
                                LOGGER.warn("Unable to connect to IP: " + socketAddress.getAddress().toString());
                            } catch (Exception ex) {
                                LOGGER.error("SocketAddress does not have address.");
                            }
                            throw new IOException("Unable to connect!");
                        }
                        // Only a successful connect replaces channel; on failure the old closed
                        // channel stays and the next call tries again.
                        channel = connectFuture.getChannel();
                    }
                } finally {
                    // Taking the read lock before releasing the write lock downgrades without a
                    // gap. The finally keeps the outer unlock balanced even when connecting threw.
                    try {
                        readLock.lock();
                    } finally {
                        writeLock.unlock();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        // Size is read before closing, only for the log line.
        int size = channelGroup.size();
        try {
            LOGGER.debug("Closing " + size + " channels");
            // Each step's failure is logged, not thrown, so the later steps still run.
            ChannelGroupFuture future = channelGroup.close();
            future.awaitUninterruptibly();
        } catch (Throwable t) {
            LOGGER.error("Error closing channels", t);
        }

        try {
            LOGGER.debug("Releasing external resources...");
            // Shuts down the two cached thread pools handed to the NIO factory.
            nioFactory.releaseExternalResources();
        } catch (Throwable t) {
            LOGGER.error("Error releasing external resources", t);
        }

        // Stops the timer; this is the only step not guarded by a catch.
        factory.close();
    }
}
