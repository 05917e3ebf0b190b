/*
 * Creates read and write operations that all report to the one monitor given at construction.
 */
package com.avast.cloudutils.cassandra.astyanax;

public class CassandraOpFactory {

	private final JMXConnectionPoolMonitor monitor;

	public CassandraOpFactory(final JMXConnectionPoolMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	public CassandraOp read() {
		return new CassandraOp(CassandraOpType.READ, monitor);
	}

	public CassandraOp write() {
		return new CassandraOp(CassandraOpType.WRITE, monitor);
	}

}
