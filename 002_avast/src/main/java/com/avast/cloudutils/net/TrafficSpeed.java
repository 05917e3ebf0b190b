package com.avast.cloudutils.net;

/**
 * A class that can calculate/show speed of downloading/uploading something - just call {@link #restart()} and then call
 * {@link #onTrafficChanged(long)} every time you have downloaded/uploaded some data. The downloading/uploading speed is
 * shown in console whenever more than one second has passed since it was last shown.
 * 
 * 
 */
public class TrafficSpeed {

    private long start;
    private long secondsTracker;
    private long trafficTracker = 0;

    {
	start = System.currentTimeMillis();
	secondsTracker = start;
    }

    public void restart() {
	start = System.currentTimeMillis();
    }

    public long onTrafficChanged(final long totalTraffic) {
	final long now = System.currentTimeMillis();
	final double currentSpan = now - secondsTracker;
	final long trafficSegment = totalTraffic - trafficTracker;
	
	boolean print = false;
	

	if (currentSpan > 1000) {
	    secondsTracker = now;
	    trafficTracker = totalTraffic;

	    print = true;
	}

	
	long speed = calcSpeed(currentSpan, trafficSegment);
	if (print) {
	System.out.println("speed: " + speed + "/s , total: " + totalTraffic);
	}
	return speed;
    }

    private long calcSpeed(final double span, final long traffic) {
	final double currentSpanS = span / 1000;

	if (currentSpanS == 0) {
	    return 0;
	}

	return (long) (traffic / currentSpanS);
    }

    public long getAverageSpeed(final long totalTraffic) {
	final long totalSpan = System.currentTimeMillis() - start;

	if (totalSpan == 0) {
	    return 0;
	}

	final long totalSpanS = totalSpan / 1000;

	if (totalSpanS == 0) {
	    return 0;
	}

	return totalTraffic / totalSpanS;
    }
}
