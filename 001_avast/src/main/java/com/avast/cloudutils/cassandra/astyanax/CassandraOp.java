/*
 * Times one Cassandra read or write and reports it to the monitor. finish records the result and,
 * by type, calls readFinish or writeFinish, while failure reports the error instead.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.cloudutils.monitoring.Op;
import com.netflix.astyanax.connectionpool.OperationResult;

import java.util.concurrent.TimeUnit;

public class CassandraOp extends Op {

	private OperationResult<?> res;
	private final CassandraOpType type;
	private final JMXConnectionPoolMonitor monitor;

	CassandraOp(final CassandraOpType type, final JMXConnectionPoolMonitor monitor) {
		super();
		this.type = type;
		this.monitor = monitor;
	}

	public void finish(final OperationResult<?> res) {
		super.finish();
		this.res = res;

		switch (type) {
		case READ:
			monitor.readFinish(this);
			break;
		case WRITE:
			monitor.writeFinish(this);
			break;
		default:
			throw new IllegalArgumentException("Invalid operation type " + type);
		}
	}

	public void failure(final Throwable t) {
		monitor.failure(this, t);
	}

	public OperationResult<?> getRes() {
		return res;
	}

	@Override
	protected long getEndNanos() {

		if (res != null) {
			// With a result present, the end time is the start plus the latency Astyanax measured,
			// not the wall clock at finish.
			return startTs + res.getLatency(TimeUnit.NANOSECONDS);
		}

		return super.getEndNanos();
	}

	public final CassandraOpType getType() {
		return type;
	}

}
