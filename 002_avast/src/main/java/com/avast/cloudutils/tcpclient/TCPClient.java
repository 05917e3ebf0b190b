/*
 * TCPClient owns a netty 3 client bootstrap, its NIO thread pools and a wheel timer. send opens a
 * channel through connect, writes the bytes, and waits on a queue. TCPClientHandler fills that
 * queue from the pipeline that TCPClientPipelineFactory builds for each channel. This one queue
 * carries all responses from netty threads to the caller, and every connection the client opens
 * shares it. close shuts every channel the client has opened, then the NIO threads, then the
 * timer.
 */
package com.avast.cloudutils.tcpclient;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one request per call over a connection opened on demand and closes that connection after
 * the response. Calls take turns, and a response that came after its call timed out is dropped
 * before the next request is sent.
 */
public class TCPClient implements Closeable {

    private final static Logger LOGGER = LoggerFactory.getLogger(TCPClient.class);
    /**
     * Shared with the handler of every pipeline; it holds raw response buffers, one per received
     * message.
     */
    private final LinkedBlockingQueue<ChannelBuffer> queue = new LinkedBlockingQueue<ChannelBuffer>();
    /**
     * The NIO factory adds every channel it creates here, so close can shut them all in one call.
     */
    private final ChannelGroup channelGroup = new DefaultChannelGroup("SSLClientChannels");
    private final String host;
    private final int port;
    /**
     * Current connection. connect replaces it once its close future is done, under lock.
     */
    private Channel channel;
    private final ClientBootstrap bootstrap;
    private final InetSocketAddress socketAddress;
    private final TCPClientPipelineFactory factory;
    private final NioClientSocketChannelFactory nioFactory;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final boolean useSSL;
    private final HashedWheelTimer timer;

    public TCPClient(final String host, final int port, final boolean useSSL) {
        Preconditions.checkNotNull(host, "Host is null!");
        Preconditions.checkArgument(port > 0 && port < 65536, "Port must be > 0 & < 65536");

        this.useSSL = useSSL;
        this.socketAddress = new InetSocketAddress(host, port);
        this.host = host;
        this.port = port;
        // Ticks every 10 ms on a 1000-slot wheel. It is passed to the pipeline factory, which only
        // stops it on close.
        this.timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS, 1000);
        this.factory = new TCPClientPipelineFactory(queue, useSSL, timer, host, port);
        // One cached pool runs the boss threads, the other the worker threads.
        this.nioFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()) {
            @Override
            public SocketChannel newChannel(ChannelPipeline pipeline) {
                SocketChannel c = super.newChannel(pipeline);
                channelGroup.add(c);
                return c;
            }
        };
        this.bootstrap = new ClientBootstrap(nioFactory);
        bootstrap.setPipelineFactory(factory);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", false);
        // A stored remote address lets bootstrap.connect() reach host and port without an
        // argument.
        bootstrap.setOption("remoteAddress", socketAddress);
    }

    public synchronized byte[] send(final byte[] data, final long timeoutMillis) throws Exception {
        queue.clear();
        connect();

        LOGGER.debug("Sending " + Hex.encodeHexString(data));

        ChannelFuture writeFuture = channel.write(ChannelBuffers.wrappedBuffer(data));
        writeFuture.awaitUninterruptibly();
        if (!writeFuture.isSuccess()) {
            throw new IOException("Exception while sending request!", writeFuture.getCause());
        }
        LOGGER.debug("Write done, retrieving response");

        // Returns null on timeout, which is reported once the channel is closed.
        ChannelBuffer response = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        LOGGER.debug("Got response " + response);
        // Because the channel closes after each call, every send pays for a new TCP connect and,
        // with useSSL, a new handshake.
        ChannelFuture close = channel.close();
        close.awaitUninterruptibly();
        if (!close.isSuccess()) {
            throw new IOException("Exception while sending request!", close.getCause());
        }
        LOGGER.debug("Send complete, retrieving from queue");
        if (response == null) {
            throw new IOException("No response!");
        }
        // Copies the readable bytes of the buffer into a new array.
        return ByteString.copyFrom(response.toByteBuffer()).toByteArray();
    }

    /**
     * Double-checked under a read-write lock. The read lock covers the usual check, and it is
     * released before the write lock is taken, because ReentrantReadWriteLock cannot upgrade a
     * read lock. The state is checked again under the write lock, since another thread may have
     * connected in between.
     */
    private void connect() throws IOException {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // isOpen() can still answer true for a moment after the close future is done
            if (channel == null || channel.getCloseFuture().isDone()) {
                readLock.unlock();

                Lock writeLock = lock.writeLock();
                writeLock.lock();
                try {
                    if (channel == null || channel.getCloseFuture().isDone()) {
                        LOGGER.debug("Connecting to the server");
                        ChannelFuture connectFuture = bootstrap.connect();
                        connectFuture.awaitUninterruptibly();
                        if (!connectFuture.isSuccess()) {
                            throw new IOException("Unable to connect!");
                        }

                        channel = connectFuture.getChannel();
                    }

                } finally {
                    try {
                        // Takes the read lock back before releasing the write lock, so the outer
                        // finally always has a read hold to release, even when connecting threw.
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
        // The count is only used for the log line.
        int size = channelGroup.size();
        try {
            LOGGER.debug("Closing " + size + " channels");
            ChannelGroupFuture future = channelGroup.close();
            future.awaitUninterruptibly();
        } catch (Throwable t) {
            LOGGER.error("Error closing channels", t);
        }
        try {
            LOGGER.debug("Releasing external resources...");
            nioFactory.releaseExternalResources();
        } catch (Throwable t) {
            LOGGER.error("Error releasing external resources", t);
        }
        // The timer stops last, after the channels and threads that might schedule on it.
        factory.close();
    }
}
