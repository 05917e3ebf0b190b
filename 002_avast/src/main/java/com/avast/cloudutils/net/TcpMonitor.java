/*
 * Reads two TCP counters, SYNs ignored at listening sockets and SYN cookies received, through
 * shell commands and publishes them as metrics. init registers each command under a key name.
 * monitor is given a key and a value and matches the key against those names. The raw value is
 * kept in a volatile field that a gauge reads, and the rise since the previous reading is marked
 * on a per-second meter.
 */
package com.avast.cloudutils.net;

import com.avast.syringe.config.ConfigProperty;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpMonitor extends ShellMonitor {
    private static Logger LOGGER = LoggerFactory.getLogger(TcpMonitor.class);

    private volatile long synToListenIgnored = 0;
    private final Gauge<Long> synToListenIgnoredGauge = Metrics.newGauge(TcpMonitor.class, "synToListenIgnored", "traffic", new Gauge<Long>() {
	@Override
	public Long value() {
	    return synToListenIgnored;
	}
    });
    private final Meter synToListenIgnoredDerivation = Metrics.newMeter(TcpMonitor.class, "synToListenIgnoredDerivation", "traffic", "",
	    TimeUnit.SECONDS);
    /**
     * This is an optional config setting. The default pipes netstat through grep and awk to print
     * the counter's number.
     */
    @ConfigProperty(optional=true)
    private String synToListenIgnoredCommand = "netstat -s -t | grep \"SYNs to LISTEN sockets ignored\" | awk '{ print $1 }'";

    private volatile long synCookiesReceived = 0;
    private final Gauge<Long> synCookiesReceivedGauge = Metrics.newGauge(TcpMonitor.class, "synCookiesReceived", "traffic", new Gauge<Long>() {
	@Override
	public Long value() {
	    return synCookiesReceived;
	}
    });
    private final Meter synCookiesReceivedDerivation = Metrics.newMeter(TcpMonitor.class, "synCookiesReceivedDerivation", "traffic", "",
	    TimeUnit.SECONDS);
    @ConfigProperty(optional=true)
    private String synCookiesReceivedCommand = "netstat -s -t | grep -e \"SYN cookies received\" | grep -v invalid | awk '{ print $1 }'";

    @PostConstruct
    public void init() {
	addCommand("synToListenIgnoredCommand", synToListenIgnoredCommand);
	addCommand("synCookiesReceivedCommand", synCookiesReceivedCommand);
    }

    @Override
    protected void monitor(String key, long value) {
	if ("synToListenIgnoredCommand".equals(key)) {
	    // The field is 0 until the first reading, which only sets a baseline. Later readings mark
	    // the difference: 100 then 130 marks 30.
	    if (synToListenIgnored > 0) {
		long delta = value - synToListenIgnored;
		synToListenIgnoredDerivation.mark(delta);
		LOGGER.debug("synToListenIgnoredCommand value: {} delta:{}", value, delta);
	    }
	    synToListenIgnored = value;
	}

	if ("synCookiesReceivedCommand".equals(key)) {
	    if (synCookiesReceived > 0) {
		long delta = value - synCookiesReceived;
		synCookiesReceivedDerivation.mark(delta);
		LOGGER.debug("synCookiesReceivedCommand value: {} delta:{}", value, delta);
	    }
	    synCookiesReceived = value;
	}
    }

    public static void main(String[] args) {
	TcpMonitor tcpMonitor = new TcpMonitor();
	tcpMonitor.init();
	tcpMonitor.start();
    }

}
