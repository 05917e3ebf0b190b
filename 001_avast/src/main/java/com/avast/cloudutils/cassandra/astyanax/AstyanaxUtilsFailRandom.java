/*
 * Wraps a real AstyanaxUtils and, before each data read, write or mutation batch, randomly throws
 * an IOException or TimeoutException so callers' error handling can be exercised; setContext and
 * getMonitor pass straight through. Every data method first calls Failure.failFinally with
 * chanceOfFailure and the two failures. It unwraps the RuntimeException that call throws back into
 * the checked exception the method declares, and delegates to the real instance only when nothing
 * failed. The real instance is built in postConstruct from the two timeout properties, so that
 * hook must run before any other call.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.util.concurrent.FutureCallback;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

/**
 * mocked AstyanaxUtils implementation for testing possible scenarios by intentionally
 * failing some operations.
 */
@ConfigBean
public class AstyanaxUtilsFailRandom implements AstyanaxUtilsIface {

	/**
	 * Percent chance from 0 to 100, checked by Failure.fail; a value outside that range makes
	 * every data call throw IllegalArgumentException. At 0 nothing fails, because the roll of
	 * 0..99 is always below the bound of 100.
	 */
	@ConfigProperty
	private int chanceOfFailure;

	/**
	 * Both timeouts are read once in postConstruct, so changing them later does not reach the real
	 * instance.
	 */
	@ConfigProperty
	private long cassandraReadTimeoutMillis = 5000;
	@ConfigProperty
	private long cassandraWriteTimeoutMillis = 5000;

	/**
	 * Null until postConstruct runs, and every method delegates to it.
	 */
	private AstyanaxUtilsIface real;

	@PostConstruct
	public void postConstruct() {
		this.real = new AstyanaxUtils(cassandraReadTimeoutMillis, cassandraWriteTimeoutMillis);
	}

	/**
	 * Set in the constructor while ioFailure is set in its initializer. Both are final and fixed for
	 * the life of the instance.
	 */
	private final Failure<TimeoutException> timeoutFailure;

	private final Failure<IOException> ioFailure = new Failure<>(new Failure.ExceptionFactory<IOException>() {
		@Override
		public IOException create() {
			return new IOException("Mockup failure exception - failed on purpose");
		}
	});

	/**
	 * The order of ioFailure and timeoutFailure matters in failFinally calls, because it tries the
	 * failures in the order given.
	 */
	public AstyanaxUtilsFailRandom() {
		timeoutFailure = new Failure<>(new Failure.ExceptionFactory<TimeoutException>() {
			@Override
			public TimeoutException create() {
				return new TimeoutException("Mockup failure exception - failed on purpose");
			}
		});
	}

	@Override
	public void setContext(final AstyanaxContext<Keyspace> context) {
		real.setContext(context);
	}

	@Override
	public JMXConnectionPoolMonitor getMonitor(final Keyspace keyspace) {
		return real.getMonitor(keyspace);
	}

	@Override
	public <K, C> void getDataAsync(final Keyspace ks, final ColumnFamily<K, C> cf, final K key,
			final FutureCallback<OperationResult<ColumnList<C>>> callback) throws IOException {

		try {
			// failFinally tries ioFailure and then timeoutFailure, each at the chance divided by
			// two with integer division (25 for a chance of 50), then one picked at random at the
			// full chance; whatever is thrown arrives wrapped in a RuntimeException.
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			// The async variants cannot declare TimeoutException, so a timeout failure leaves as
			// the wrapping RuntimeException, as does the IllegalArgumentException from an
			// out-of-range chance, whose cause is null.
			throw ex;
		}

		// Reached only when no failure fired, so the callback is never handed on for an injected
		// failure.
		real.getDataAsync(ks, cf, key, callback);
	}

	@Override
	public <K, C> ColumnList<C> getData(final Keyspace ks, final ColumnFamily<K, C> cf, final K key) throws IOException,
			TimeoutException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			// Unlike the async methods, both checked causes are unwrapped here, so callers see the
			// exceptions the real getData declares.
			if (ex.getCause() instanceof TimeoutException) {
				throw (TimeoutException) ex.getCause();
			}
			throw ex;
		}

		return real.getData(ks, cf, key);
	}

	@Override
	public <K, C> Column<C> getData(final Keyspace ks, final ColumnFamily<K, C> cf, final K key, final C column)
			throws IOException, TimeoutException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			if (ex.getCause() instanceof TimeoutException) {
				throw (TimeoutException) ex.getCause();
			}
			throw ex;
		}

		return real.getData(ks, cf, key, column);
	}

	@Override
	public <K, C> void putDataAsync(final Keyspace ks, final ColumnFamily<K, C> cf, final K rowKey, final C columnKey,
			final byte[] data, final FutureCallback<OperationResult<Void>> callback) throws IOException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			throw ex;
		}

		real.putDataAsync(ks, cf, rowKey, columnKey, data, callback);
	}

	@Override
	public <K, C> void putData(final Keyspace ks, final ColumnFamily<K, C> cf, final K rowKey, final C columnKey,
			final byte[] data) throws IOException, TimeoutException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			if (ex.getCause() instanceof TimeoutException) {
				throw (TimeoutException) ex.getCause();
			}
			throw ex;
		}

		real.putData(ks, cf, rowKey, columnKey, data);
	}

	@Override
	public OperationResult<Void> executeMutationBatch(final Keyspace ks, final MutationBatch mb) throws IOException,
			TimeoutException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			if (ex.getCause() instanceof TimeoutException) {
				throw (TimeoutException) ex.getCause();
			}
			throw ex;
		}

		// The injection runs first, so on an injected failure the batch is never passed to the
		// real instance.
		return real.executeMutationBatch(ks, mb);
	}

	@Override
	public void executeMutationBatchAsync(final Keyspace ks, final MutationBatch mb,
			final FutureCallback<OperationResult<Void>> callback) throws IOException {

		try {
			Failure.failFinally(chanceOfFailure, ioFailure, timeoutFailure);
		} catch (final RuntimeException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			throw ex;
		}

		real.executeMutationBatchAsync(ks, mb, callback);
	}
}
