/*
 * Runs Astyanax reads, single-column writes and mutation batches, and records each call on the JMX
 * pool monitor registered for its keyspace. Each can run blocking with a configured timeout or
 * asynchronously with a Guava callback. setContext fills the map from keyspace name to monitor,
 * and startOp looks the monitor up on each call; when none is registered it yields null, which
 * finishOp and failOp treat as unmonitored. Blocking methods call executeAsync and wait on the
 * future. A TimeoutException passes through unchanged, while interrupt, execution and connection
 * errors become IOException.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.cloudutils.cache.ByteArray;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class AstyanaxUtils implements AstyanaxUtilsIface {

	private static final Logger LOGGER = LoggerFactory.getLogger(AstyanaxUtils.class);
	@ConfigProperty
	private long cassandraReadTimeoutMillis = 5000;
	@ConfigProperty
	private long cassandraWriteTimeoutMillis = 5000;
	/**
	 * Keyed by keyspace name. A later setContext for the same name replaces the earlier monitor.
	 */
	private final Map<String, JMXConnectionPoolMonitor> monitors = new ConcurrentHashMap<String, JMXConnectionPoolMonitor>();
	/**
	 * Threads in this pool block until each plain Future completes. The cached pool grows on
	 * demand, so each pending async call can hold one thread.
	 */
	private final Executor asyncPoolWaiter = Executors.newCachedThreadPool();

	public AstyanaxUtils() {
	}

	public AstyanaxUtils(long cassandraReadTimeoutMillis, long cassandraWriteTimeoutMillis) {
		this.cassandraReadTimeoutMillis = cassandraReadTimeoutMillis;
		this.cassandraWriteTimeoutMillis = cassandraWriteTimeoutMillis;
	}

	/**
	 * Registers the JMX monitor of the context's keyspace, so that operations on it are monitored.
	 *
	 * @param context the context the keyspace was created from
	 */
	@Override
	public void setContext(AstyanaxContext<Keyspace> context) {
		String ksName = context.getEntity().getKeyspaceName();
		ConnectionPoolMonitor connectionPoolMonitor = context.getConnectionPoolMonitor();
		// Other monitor types are only logged, so operations on that keyspace run without
		// monitoring.
		if (connectionPoolMonitor instanceof JMXConnectionPoolMonitor) {
			monitors.put(ksName, (JMXConnectionPoolMonitor) connectionPoolMonitor);
		} else {
			LOGGER.warn("Got Astyanax context with unsupported ConnectionPoolMonitor! "
					+ connectionPoolMonitor.getClass());
		}
	}

	@Override
	public JMXConnectionPoolMonitor getMonitor(Keyspace ks) {
		return monitors.get(ks.getKeyspaceName());
	}

	@Override
	public <K, C> void getDataAsync(Keyspace ks, ColumnFamily<K, C> cf, K key,
			final FutureCallback<OperationResult<ColumnList<C>>> callback) throws IOException {
		// op is null when no monitor is registered for this keyspace.
		final CassandraOp op = startOp(ks, CassandraOpType.READ);
		try {
			final Future<OperationResult<ColumnList<C>>> res = ks.prepareQuery(cf).getKey(key).executeAsync();

			// The wrapper records the outcome on the monitor first and only then forwards it to
			// the caller's callback, which may be null.
			final FutureCallback<OperationResult<ColumnList<C>>> back = new FutureCallback<OperationResult<ColumnList<C>>>() {
				@Override
				public void onSuccess(OperationResult<ColumnList<C>> result) {
					finishOp(op, result);
					if (callback != null) {
						callback.onSuccess(result);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					failOp(op, t);
					if (callback != null) {
						callback.onFailure(t);
					}
				}
			};

			addCallbackToFuture(res, back);
		} catch (ConnectionException e) {
			failOp(op, e);
			throw new IOException(e);
		}
	}

	@Override
	public <K, C> ColumnList<C> getData(Keyspace ks, ColumnFamily<K, C> cf, K key) throws IOException, TimeoutException {
		final CassandraOp op = startOp(ks, CassandraOpType.READ);

		try {

			// Waits at most cassandraReadTimeoutMillis. On expiry the TimeoutException is rethrown
			// as is, so callers can tell a slow read from an error.
			OperationResult<ColumnList<C>> res = ks.prepareQuery(cf).getKey(key).executeAsync()
					.get(cassandraReadTimeoutMillis, TimeUnit.MILLISECONDS);
			finishOp(op, res);
			return res.getResult();
		} catch (InterruptedException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ExecutionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ConnectionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (TimeoutException ex) {
			failOp(op, ex);
			throw ex;
		}
	}

	@Override
	public <K, C> Column<C> getData(Keyspace ks, ColumnFamily<K, C> cf, K key, C column) throws IOException,
			TimeoutException {
		final CassandraOp op = startOp(ks, CassandraOpType.READ);

		try {
			// The column slice limits the fetched row to the one named column, which is then
			// picked out of the returned list by name.
			OperationResult<ColumnList<C>> res = ks.prepareQuery(cf).getRow(key).withColumnSlice(column).executeAsync()
					.get(cassandraReadTimeoutMillis, TimeUnit.MILLISECONDS);
			ColumnList<C> cl = res.getResult();
			finishOp(op, res);
			return cl.getColumnByName(column);
		} catch (InterruptedException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ExecutionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ConnectionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (TimeoutException ex) {
			failOp(op, ex);
			throw ex;
		}
	}

	@Override
	public <K, C> void putDataAsync(Keyspace ks, ColumnFamily<K, C> cf, K key, C col, byte[] data,
			final FutureCallback<OperationResult<Void>> callback) throws IOException {
		final CassandraOp op = startOp(ks, CassandraOpType.WRITE);
		try {
			// A null value is stored as an empty byte array, so the column is still written.
			if (data == null) {
				data = new byte[0];
			}

			final Future<OperationResult<Void>> res = ks.prepareColumnMutation(cf, key, col)
					.putValue(ByteBuffer.wrap(data), null).executeAsync();

			final FutureCallback<OperationResult<Void>> back = new FutureCallback<OperationResult<Void>>() {
				@Override
				public void onSuccess(OperationResult<Void> result) {
					finishOp(op, result);
					if (callback != null) {
						callback.onSuccess(result);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					failOp(op, t);
					if (callback != null) {
						callback.onFailure(t);
					}
				}
			};

			addCallbackToFuture(res, back);
		} catch (ConnectionException e) {
			failOp(op, e);
			throw new IOException(e);
		}
	}

	@Override
	public <K, C> void putData(Keyspace ks, ColumnFamily<K, C> cf, K key, C col, byte[] data) throws IOException,
			TimeoutException {
		final CassandraOp op = startOp(ks, CassandraOpType.WRITE);
		try {

			if (data == null) {
				data = new byte[0];
			}

			// Waits up to cassandraWriteTimeoutMillis for the write to complete.
			OperationResult<Void> res = ks.prepareColumnMutation(cf, key, col).putValue(ByteBuffer.wrap(data), null)
					.executeAsync().get(cassandraWriteTimeoutMillis, TimeUnit.MILLISECONDS);
			finishOp(op, res);
		} catch (InterruptedException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ExecutionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ConnectionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (TimeoutException ex) {
			failOp(op, ex);
			throw ex;
		}
	}

	@Override
	public OperationResult<Void> executeMutationBatch(Keyspace ks, MutationBatch mb) throws IOException,
			TimeoutException {
		// Both arguments are checked before a monitor op starts, so a null argument fails with
		// NullPointerException and is never counted.
		Preconditions.checkNotNull(mb);
		Preconditions.checkNotNull(ks);

		final CassandraOp op = startOp(ks, CassandraOpType.WRITE);
		try {
			final OperationResult<Void> opRes = mb.executeAsync().get(cassandraWriteTimeoutMillis,
					TimeUnit.MILLISECONDS);
			finishOp(op, opRes);
			return opRes;
		} catch (InterruptedException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ExecutionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (ConnectionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		} catch (TimeoutException ex) {
			failOp(op, ex);
			throw ex;
		}
	}

	@Override
	public void executeMutationBatchAsync(Keyspace ks, MutationBatch mb,
			final FutureCallback<OperationResult<Void>> callback) throws IOException {
		Preconditions.checkNotNull(mb);
		Preconditions.checkNotNull(ks);

		final CassandraOp op = startOp(ks, CassandraOpType.WRITE);

		try {
			final Future<OperationResult<Void>> resFuture = mb.executeAsync();

			addCallbackToFuture(resFuture, new FutureCallback<OperationResult<Void>>() {
				@Override
				public void onSuccess(OperationResult<Void> result) {
					finishOp(op, result);
					if (callback != null) {
						callback.onSuccess(result);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					failOp(op, t);
					if (callback != null) {
						callback.onFailure(t);
					}
				}
			});
		} catch (ConnectionException ex) {
			failOp(op, ex);
			throw new IOException(ex);
		}
	}

	/**
	 * Returns true if the ByteBuffer val starts with the ByteArray prefix.
	 * 
	 * @param val a ByteBuffer to check
	 * @param prefix the prefix to check for
	 * @return true if the ByteBuffer val starts with the ByteArray prefix.
	 */
	private static boolean startsWith(ByteBuffer val, ByteArray prefix) {
		// Only the bytes from the current position to the limit are compared. For remaining bytes
		// 01 02 03 and prefix 01 02 the result is true, and the position is back where it started
		// afterwards.
		val.mark();

		// copying consumes the buffer, so its position is restored below
		ByteString vbs = ByteString.copyFrom(val);
		ByteArray valB = ByteArray.copyFrom(vbs.toByteArray());
		boolean hasPrefix = valB.hasPrefix(prefix);

		val.reset();
		return hasPrefix;
	}

	public static List<Column<ByteBuffer>> withPrefix(ColumnList<ByteBuffer> result, ByteArray prefix) {
		List<Column<ByteBuffer>> l = new ArrayList<Column<ByteBuffer>>();
		// Keeps the order of the input and returns an empty list when no column name matches.
		for (Column<ByteBuffer> c : result) {
			if (startsWith(c.getName(), prefix)) {
				l.add(c);
			}
		}
		return l;
	}

	private CassandraOp startOp(Keyspace ks, CassandraOpType opType) {
		JMXConnectionPoolMonitor mon = getMonitor(ks);
		if (mon != null) {
			// Methods here pair the returned handle with finishOp on success or failOp on error.
			return mon.start(opType);
		}
		return null;
	}

	private void finishOp(CassandraOp op, OperationResult<?> res) {
		if (op != null) {
			op.finish(res);
		}
	}

	private void failOp(CassandraOp op, Throwable t) {
		if (op != null) {
			op.failure(t);
		}
	}

	public <E> void addCallbackToFuture(Future<OperationResult<E>> future,
			final FutureCallback<OperationResult<E>> futureCallback) {
		Preconditions.checkNotNull(future);

		// listenInPoolThread parks one pool thread on the future until its result is ready, then
		// completes the listenable future.
		ListenableFuture<OperationResult<E>> listenable = JdkFutureAdapters.listenInPoolThread(future, asyncPoolWaiter);

		// With a null callback the future is still adapted, but nothing is notified of its
		// outcome.
		if (futureCallback != null) {
			// No executor is passed, so the callback normally runs on the thread that completes
			// the listenable future, which is a thread of asyncPoolWaiter.
			Futures.addCallback(listenable, futureCallback);
		}
	}
}
