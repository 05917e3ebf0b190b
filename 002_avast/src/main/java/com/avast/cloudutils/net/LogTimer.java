/*
 * Splits a total time t into n pauses that grow geometrically and sum to t. Each recursion level
 * takes factor of the remaining interval, and pauses are issued on the way back up, from the
 * smallest to the largest. Subclasses decide what a pause does.
 */
package com.avast.cloudutils.net;

public abstract class LogTimer implements Runnable{

	private final int n;
	private final long t;
	private final float factor;


	public LogTimer(int n, long t, float factor) {
		super();
		this.n = n;
		this.t = t;
		this.factor = factor;
	}
	
	@Override
	public void run() {
		step(t, n);
	}

	private float step(float interval, int step) {
		float pauseTime = interval * factor;
		float compensation;
		if (step > 0) {
			float nextInterval = interval - pauseTime;
			compensation = step(nextInterval, step - 1);
			pause(compensation * pauseTime, n - step);
			return compensation;
		} else {
			// The pauses before scaling sum to t minus the final interval, so this ratio scales
			// their total to exactly t, apart from float rounding.
			compensation = ((float) t) / (t - interval);
			return compensation;
		}
	}

	protected abstract void pause(float pauseTime, int step);

	
	
	public static void main(String[] args) {
		new LogTimer(50, 5*60*1000, 0.05f) {
					float total = 0;
			@Override
			protected void pause(float pauseTime, int step) {
				total += pauseTime;
				System.out.println(pauseTime + ":" + total);
			}
		}.run();
	}
}
