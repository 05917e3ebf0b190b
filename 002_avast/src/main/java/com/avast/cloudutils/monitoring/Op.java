/*
 * Times one operation in nanoseconds: the constructor records System.nanoTime() as the start and
 * finish() records the end. getExecutionTime converts the difference to the requested unit and
 * throws IllegalStateException if finish() has not run yet.
 */
package com.avast.cloudutils.monitoring;

import java.util.concurrent.TimeUnit;

/**
 * Operation, planned to be used in {@link OpMonitor}
 * 
 */
public class Op {
	protected Long startTs = null;
	protected Long endTs = null;

	public Op() {
		startTs = System.nanoTime();
	}

	Long getStartTs() {
		return startTs;
	}
	
	
	public long getExecutionTime(TimeUnit unit){
		long nanos = getEndNanos() - startTs;
		return unit.convert(nanos, TimeUnit.NANOSECONDS);
	}

	protected long getEndNanos() {
		if (endTs == null){
			throw new IllegalStateException("Operation not finished");
		}
		return endTs;
	}
	
	

	protected Long getEndTs() {
		return endTs;
	}

	public void finish() {
		endTs = System.nanoTime();
	}

}
