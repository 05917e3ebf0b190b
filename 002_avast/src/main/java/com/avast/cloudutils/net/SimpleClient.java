/*
 * Sends one framed request over a fresh TCP connection and waits for one framed reply. The
 * pipeline adds an 8-byte length in front of outgoing buffers, strips it from incoming frames and
 * hands the rest to SimpleClientHandler, which puts the decoded replies on the shared queue.
 * send() reconnects, writes the request, polls the queue for up to readTimeoutMillis and then
 * closes the channel, returning null if no reply arrived. close() closes any channels still in the
 * group, then releases the NIO thread pools and stops the timer.
 */
package com.avast.cloudutils.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Very simple client used for simple communication between some network entities. Does not support entire NACC
 * protocol. Use it when you need simply send only one frame and be informed that it was received. In other words
 * closes connection after sending the frame. The placed in data are prepended by integer type and 8 byte of length.
 * 
 * 
 */
public class SimpleClient implements Closeable {
	private final ChannelGroup channelGroup = new DefaultChannelGroup("SimpleClientChannels");

	private final ClientBootstrap bootstrap;

	private Channel channel;

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);

	private final NioClientSocketChannelFactory factory;


	/**
	 * Filled by SimpleClientHandler on Netty I/O threads and drained by send() on the caller's
	 * thread.
	 */
	final LinkedBlockingQueue<RequestResponse<byte[]>> queue = new LinkedBlockingQueue<RequestResponse<byte[]>>();
	
	/**
	 * Drives the ReadTimeoutHandler with 10 ms ticks over 1000 wheel slots; close() stops it.
	 */
	private final HashedWheelTimer timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS, 1000);

	private long readTimeoutMillis;

	public SimpleClient(String host, int port, long readTimeoutMillis) throws Exception {
		this(new InetSocketAddress(host, port), readTimeoutMillis);
	}

	public SimpleClient(InetSocketAddress socketAddress, long readTimeoutMillis) throws Exception {

		this.readTimeoutMillis = readTimeoutMillis;
		// Adding each new channel to channelGroup lets close() reach any connection that send()
		// did not close itself.
		this.factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()) {
			@Override
			public SocketChannel newChannel(ChannelPipeline pipeline) {
				SocketChannel c = super.newChannel(pipeline);
				channelGroup.add(c);
				return c;
			}
		};
		this.bootstrap = new ClientBootstrap(factory);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();

				// When nothing arrives for readTimeoutMillis, this raises a timeout exception,
				// which SimpleClientHandler logs before closing the channel; the value is read
				// each time a pipeline is built.
				pipeline.addLast("Timeout", new ReadTimeoutHandler(timer, SimpleClient.this.readTimeoutMillis, TimeUnit.MILLISECONDS));

				// Frames may be up to 1 GiB; the length field is the first 8 bytes and is
				// stripped, so a length of 10 yields a 4-byte type and a 6-byte payload for the
				// handler.
				pipeline.addLast("Length field based frame decoder", new LengthFieldBasedFrameDecoder(1024 * 1024 * 1024, 0, 8, 0, 8));

				pipeline.addLast("Simple GPB server handler", new SimpleClientHandler(queue));

				// Acts only on outgoing writes, adding an 8-byte length that counts the bytes
				// after it.
				pipeline.addLast("Length field prepender", new LengthFieldPrepender(8));

				return pipeline;
			}
		});

		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);

		// connect() with no arguments uses this address, so each refreshChannel dials the same
		// peer.
		bootstrap.setOption("remoteAddress", socketAddress);
		LOGGER.debug("Client to " + socketAddress + " created");
	}

	/**
	 * Closes any previous channel and blocks until a new connection attempt ends; on failure it
	 * throws IOException and leaves channel null.
	 */
	private void refreshChannel() throws IOException {

		if (channel != null) {
			channel.close();
			channel = null;
		}
		LOGGER.debug("Connecting...");
		ChannelFuture connectFuture = bootstrap.connect();
		connectFuture.awaitUninterruptibly();

		connectFuture.getChannel().getCloseFuture().addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture cf) throws Exception {
				LOGGER.debug("Client channel closed");
			}
		});

		if (!connectFuture.isSuccess()) {
			throw new IOException("Unable to connect!", connectFuture.getCause());
		}
		this.channel = connectFuture.getChannel();
		LOGGER.debug("Connected...");

	}

	public RequestResponse<byte[]> send(RequestResponse<byte[]> request) throws Exception {
		refreshChannel();
		// a reply that came after its send timed out does not answer this request
		queue.clear();
		
		// The initial capacity is 4 bytes for the type plus the payload: a 6-byte payload gives 10
		// bytes, which become 18 bytes on the wire once the length is added.
		ChannelBuffer dynamicBuffer = ChannelBuffers.dynamicBuffer(4 + request.getData().length);
		dynamicBuffer.writeInt(request.getType());
		dynamicBuffer.writeBytes(request.getData());

		LOGGER.debug("Sending " + dynamicBuffer.writerIndex() + " bytes");
		ChannelFuture writeFuture = channel.write(dynamicBuffer);
		writeFuture.awaitUninterruptibly();

		if (!writeFuture.isSuccess()) {
			throw new IOException("Exception while sending request!", writeFuture.getCause());
		}
		
		LOGGER.debug("Taking from queue");
		// Returns null after readTimeoutMillis without a reply; the channel is closed in both
		// cases before the method returns.
		RequestResponse<byte[]> take = queue.poll(readTimeoutMillis, TimeUnit.MILLISECONDS);
		
		ChannelFuture close = channel.close();
		close.awaitUninterruptibly();

		if (!close.isSuccess()) {
			throw new IOException("Exception while sending request!", close.getCause());
		}
		LOGGER.debug("Send complete, retrieving from queue");
		return take;
	}

	@Override
	public void close() {
		// The size is taken before closing and is used only for the printed count.
		int size = channelGroup.size();
		try {
			System.out.println("Closing " + size + " channels");
			ChannelGroupFuture future = channelGroup.close();
			future.awaitUninterruptibly();
		} catch (Throwable t) {
			LOGGER.error("Error closing channels", t);
		}

		try {
			System.out.println("Releasing external resources...");
			factory.releaseExternalResources();
		} catch (Throwable t) {
			LOGGER.error("Error releasing external resources", t);
		}
		// Stopped last, after channels and thread pools, so no read timeout task remains
		// scheduled.
		timer.stop();
	}
}
