package com.avast.cloudutils.cassandra.astyanax;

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

/**
 * Contract for Cassandra access through Astyanax. AstyanaxUtilsFailRandom implements it by
 * delegating to AstyanaxUtils after possibly throwing an injected failure.
 */
public interface AstyanaxUtilsIface {

	/**
	 * sets the context
	 * 
	 * @param context
	 */
	public abstract void setContext(AstyanaxContext<Keyspace> context);

	/**
	 * obtain JMX monitor for connections to the target keyspace
	 * 
	 * @param keyspace
	 * @return JMXConnectionPoolMonitor
	 */
	public abstract JMXConnectionPoolMonitor getMonitor(Keyspace keyspace);

	/**
	 * Asynchronously requests given row from given ColumnFamily. Result is obtained through
	 * FutureCallback.
	 * 
	 * @param ks
	 * @param cf
	 * @param key
	 * @param callback
	 * @throws IOException
	 */
	public abstract <K, C> void getDataAsync(Keyspace ks, ColumnFamily<K, C> cf, K key,
			FutureCallback<OperationResult<ColumnList<C>>> callback) throws IOException;

	/**
	 * requests given row from given ColumnFamily
	 * 
	 * @param ks
	 * @param cf
	 * @param key
	 * @return the row's columns
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public abstract <K, C> ColumnList<C> getData(Keyspace ks, ColumnFamily<K, C> cf, K key) throws IOException,
			TimeoutException;

	/**
	 * requests given column from given row from given ColumnFamily
	 * 
	 * @param ks
	 * @param cf
	 * @param key
	 * @param column
	 * @return the column
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public abstract <K, C> Column<C> getData(Keyspace ks, ColumnFamily<K, C> cf, K key, C column) throws IOException,
			TimeoutException;

	/**
	 * writes given cell into the given CF to the given row. Asynchronous method.
	 * 
	 * @param ks
	 * @param cf
	 * @param rowKey
	 * @param columnKey
	 * @param data
	 * @param callback
	 * @throws IOException
	 */
	public abstract <K, C> void putDataAsync(Keyspace ks, ColumnFamily<K, C> cf, K rowKey, C columnKey, byte[] data,
			FutureCallback<OperationResult<Void>> callback) throws IOException;

	/**
	 * writes given cell into the given CF to the given row
	 * 
	 * @param ks
	 * @param cf
	 * @param rowKey
	 * @param columnKey
	 * @param data
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public abstract <K, C> void putData(Keyspace ks, ColumnFamily<K, C> cf, K rowKey, C columnKey, byte[] data)
			throws IOException, TimeoutException;

	/**
	 * executes given MUTATION BATCH
	 * 
	 * @param ks
	 * @param mb
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public abstract OperationResult<Void> executeMutationBatch(Keyspace ks, MutationBatch mb) throws IOException,
			TimeoutException;

	/**
	 * async variant
	 * 
	 * @param ks
	 * @param mb
	 * @param callback
	 * @throws IOException
	 */
	public abstract void executeMutationBatchAsync(Keyspace ks, MutationBatch mb,
			FutureCallback<OperationResult<Void>> callback) throws IOException;

}
