/*
 * Runs a Netty TCP server that answers length-prefixed binary frames through one shared
 * SimpleServerHandler. The constructor checks its arguments and builds the timer, the handler and
 * the NIO channel factory. start installs a pipeline for each connection and binds, optionally
 * moving up to the next free port. close tears everything down. Each inbound frame passes a read
 * timeout, then a decoder that strips its 8-byte length prefix, then the handler. Each reply the
 * handler writes gets an 8-byte length prefix added.
 */
package com.avast.cloudutils.net;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleServer extends SimpleChannelHandler implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleServer.class);

    public static final int MAX_FRAME_LENGTH = 1024 * 1024 * 1024; // 1GB
    public static final int LENGTH_FIELD_OFFSET = 0;
    /**
     * The 8-byte length field at offset 0 is read by the decoder and written by the prepender. A
     * 10-byte payload with its 4-byte type therefore travels as the length 14 followed by 14
     * bytes.
     */
    public static final int LENGTH_FIELD_SIZE = 8;
    /**
     * Holds the listening socket channels that the factory override adds, so close can shut them
     * as one group.
     */
    private final ChannelGroup channelGroup = new DefaultChannelGroup("SimpleServerChannels");
    private final NioServerSocketChannelFactory factory;

    private final String host;
    private final int port;
    private final SimpleServerHandler handler;

    private final Collection<ServerListener> listeners;
    private final RequestResponseHub hub;

    private Timer timer = null;
    
    private final long readTimeOutMillis;

    public SimpleServer(final String host, final int port, final RequestResponseHub hub,
	    final Collection<ServerListener> listeners, final long readTimeOutMillis) {
	Preconditions.checkNotNull(host, "null host");
	// Only ports 1 to 65535 pass, so 0 cannot be used to request an ephemeral port.
	Preconditions.checkArgument(port > 0 && port < 65536, "Invalid port " + port);
	Preconditions.checkNotNull(hub, "RequestHub is null");
	Preconditions.checkNotNull(listeners, "listeners are null");

	// One timer with 10 ms ticks and a 1000-slot wheel serves the read timeouts of all connections
	// and is stopped in close.
	timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS, 1000);
	this.readTimeOutMillis = readTimeOutMillis;
	
	this.host = host;
	this.port = port;
	this.hub = hub;
	this.listeners = listeners;
	this.handler = new SimpleServerHandler(this.hub, this.listeners);

	this.factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
		Executors.newCachedThreadPool()) {
	    @Override
	    public ServerSocketChannel newChannel(final ChannelPipeline pipeline) {
		final ServerSocketChannel serverSocketChannel = super.newChannel(pipeline);
		channelGroup.add(serverSocketChannel);
		return serverSocketChannel;
	    }
	};
    }

    /**
     * 
     * @param scanForNextSuitablePort
     *            if true, it will scan ports from the specified port up to 65535 (and if one of them is free, it will
     *            end it's scan)
     * 
     * @return the port the server was bound to
     */
    public int start(final boolean scanForNextSuitablePort) throws IOException {
	final ServerBootstrap bootstrap = new ServerBootstrap(this.factory);

	// Set up the event pipeline factory.
	bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
	    @Override
	    public ChannelPipeline getPipeline() {
		final ChannelPipeline pipeline = Channels.pipeline();

		// If no bytes arrive for readTimeOutMillis, this handler raises an exception, and
		// SimpleServerHandler.exceptionCaught closes the connection.
		pipeline.addLast("Timeout", new ReadTimeoutHandler(timer, readTimeOutMillis, TimeUnit.MILLISECONDS));

		pipeline.addLast("Length field based frame decoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH,
			LENGTH_FIELD_OFFSET, LENGTH_FIELD_SIZE, 0, LENGTH_FIELD_SIZE));

		// The same handler instance goes into every connection's pipeline.
		pipeline.addLast("Simple GPB server handler", SimpleServer.this.handler);

		pipeline.addLast("Length field prepender", new LengthFieldPrepender(LENGTH_FIELD_SIZE));

		return pipeline;
	    }
	});

	// Enable TCP_NODELAY
	bootstrap.setOption("child.tcpNoDelay", true);
	// Enable keep alive
	bootstrap.setOption("child.keepAlive", true);
	
	final int startPort = this.port;
	int tryPort = startPort;

	while (true) {
	    try {
		 if (tryPort > 65535) {
		     throw new BindException("All ports from " + startPort + " to " + tryPort + " are taken??");
		 }
		// bind/listen...we have a service
		final InetSocketAddress socket = new InetSocketAddress(this.host, tryPort);
		bootstrap.bind(socket);
		LOGGER.info("Server started at " + socket);
		return tryPort;
	    } catch (final ChannelException e) {
		if (scanForNextSuitablePort) {
		    if (e.getCause()!= null && e.getCause() instanceof BindException) {
			LOGGER.debug("Unable to bind to " + tryPort + ", trying higher port");
			tryPort++;
		    } else {
			throw e;
		    }
		} else {
		    throw e;
		}
	    }
	}
	
    }

    @Override
    public void close() {
	// Channels are closed first, then the factory's thread pools are released, then the timer
	// stops. Each of the first two steps logs and swallows its own failure so the later steps
	// still run.
	final int size = this.channelGroup.size();
	try {
	    System.out.println("Closing " + size + " channels");
	    final ChannelGroupFuture future = this.channelGroup.close();

	    future.awaitUninterruptibly();
	} catch (final Throwable t) {
	    LOGGER.error("Error closing channels", t);
	}

	try {
	    System.out.println("Releasing external resources...");
	    this.factory.releaseExternalResources();
	} catch (final Throwable t) {
	    LOGGER.error("Error releasing external resources", t);
	}
	timer.stop();

    }
}
