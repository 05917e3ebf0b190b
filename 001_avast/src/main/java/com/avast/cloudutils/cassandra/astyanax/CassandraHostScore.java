package com.avast.cloudutils.cassandra.astyanax;

import com.netflix.astyanax.connectionpool.Host;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

/**
 * monitors {@link Host} fail score for 60 seconds
 * 
 * 
 */
class CassandraHostScore {

	private Host host;
	private AtomicLong operations = new AtomicLong(0L);

	// counters of stuff in last minute
	private final AtomicInteger lastMinuteTotal = new AtomicInteger(0);
	private final AtomicInteger lastMinuteFailuresTotal = new AtomicInteger(0);
	/**
	 * One failure count per wall-clock second, indexed 0 to 59.
	 */
	private final AtomicIntegerArray lastMinuteFailures = new AtomicIntegerArray(60);
	/**
	 * One count of all operations per wall-clock second, indexed like lastMinuteFailures.
	 */
	private final AtomicIntegerArray lastMinuteOperations = new AtomicIntegerArray(60);

	public CassandraHostScore(final Host host) {
		this.host = host;

		// clear last-minute numbers
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				// Locks on lastMinuteTotal so that reading, subtracting and clearing a slot happen
				// as one step for other code locking the same object.
				synchronized (lastMinuteTotal) {
					// the slot of the next second holds the failures that are now a minute old
					int oldestSecond = (currentSecond() + 1) % 60;
					int lastFailures = lastMinuteFailures.get(oldestSecond);
					// Successes and failures of that second both leave the total.
					lastMinuteTotal.addAndGet(-lastMinuteOperations.get(oldestSecond));
					lastMinuteFailuresTotal.addAndGet(-lastFailures);
					lastMinuteFailures.set(oldestSecond, 0);
					lastMinuteOperations.set(oldestSecond, 0);
				}
			}
		}, 1000, 1000);
	}

	protected int currentSecond() {
		// Calendar.SECOND is already 0 to 59. The modulo keeps the index in range for the 60-slot
		// array.
		return (Calendar.getInstance().get(Calendar.SECOND)) % 60;
	}

	public void addSuccess() {
		operations.incrementAndGet();
		lastMinuteTotal.incrementAndGet();
		lastMinuteOperations.incrementAndGet(currentSecond());
	}

	public void addFailure() {
		operations.incrementAndGet();
		lastMinuteTotal.incrementAndGet();
		lastMinuteFailuresTotal.incrementAndGet();
		int second = currentSecond();
		lastMinuteFailures.incrementAndGet(second);
		lastMinuteOperations.incrementAndGet(second);
	}

	public void reset() {
		operations.set(0L);
		lastMinuteTotal.set(0);
		lastMinuteFailuresTotal.set(0);
		// Clears all 60 slots, matching the array size.
		for (int i = 0; i <= 59; ++i) {
			lastMinuteFailures.set(i, 0);
			lastMinuteOperations.set(i, 0);
		}
	}

	/**
	 * calculates score as ratio of failures in last minute
	 * 
	 * @return failure ratio
	 */
	public double getFailScore() {
		// ignore hosts with very low number of operations
		if (this.operations.get() < 10L)
			return 0d;
		else
			return lastMinuteFailuresTotal.get() / (double) lastMinuteTotal.get();
	}

	public Host getHost() {
		return host;
	}

	public int getLastMinuteTotal() {
		return lastMinuteTotal.get();
	}

	public int getLastMinuteFailuresTotal() {
		return lastMinuteFailuresTotal.get();
	}

}
