/*
 * Keeps fixed connection settings and passes them, with a keyspace chosen by the caller, to each
 * new CassandraClient. Every client it makes shares the same host, port, timeout, batch threshold
 * and GuardedBatchMutation instance.
 */
package com.avast.cloudutils.cassandraClient;

public class CassandraClientFactory {

	protected final String host;
	protected final int port;
	protected final int timeout;
	protected final int batchCommitThreshold;
	protected final GuardedBatchMutation guardedBatchMutation;

	public CassandraClientFactory(String host, int port, int timeout, int batchCommitThreshold, GuardedBatchMutation guardedBatchMutation) {
		super();
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.batchCommitThreshold = batchCommitThreshold;
		this.guardedBatchMutation = guardedBatchMutation;
	}

	public CassandraClient createClient(String keySpace) {
		return new CassandraClient(keySpace, host, port, timeout, guardedBatchMutation, batchCommitThreshold);
	}
}
