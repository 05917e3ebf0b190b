package com.avast.cloudutils.cassandra.astyanax;

/**
 * Creates operations that all report to the same monitor.
 */
public class CassandraOpFactory {

	private final JMXConnectionPoolMonitor m;

	public CassandraOpFactory(final JMXConnectionPoolMonitor m) {
		super();
		this.m = m;
	}

	public CassandraOp read() {
		return new CassandraOp(CassandraOpType.READ, m);
	}

	public CassandraOp write() {
		return new CassandraOp(CassandraOpType.WRITE, m);
	}

}
