/*
 * Makes each LogTimer pause real: it first calls step with the pause index, then sleeps for the
 * pause rounded to whole milliseconds.
 */
package com.avast.cloudutils.net;

/**
 * Simple implementation of LogTimer with pausing execution.
 * 
 */
public abstract class PausingLogTimer extends LogTimer{

	public PausingLogTimer(int n, long t, float factor) {
		super(n, t, factor);
	}

	@Override
	protected void pause(float pauseTime, int step) {
		step(step);
		try {
			Thread.sleep((Math.round(pauseTime)));
		} catch (InterruptedException e) {
		}
	}
	
	
	protected abstract void step(int step);
	
	

}
