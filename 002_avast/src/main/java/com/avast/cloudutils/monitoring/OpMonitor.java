/*
 * Records how long named operations take, using one Yammer metrics timer per operation name.
 * newOpName creates an OpName together with its timer and stores them in a concurrent map. newOp
 * starts an MNOp, whose finish() calls back into finish(MNOp), which feeds the elapsed nanoseconds
 * into that name's timer, so an OpName must come from newOpName on the same monitor. The
 * constructor registers the monitor through MyDynamicBean under base:type=OpMonitor, where
 * knownOperations is marked as a JMXProperty. A static counter, guarded by a lock and shared by
 * every instance, keeps the base names distinct.
 */
package com.avast.cloudutils.monitoring;

import com.avast.cloudutils.col.CountersMap;
import com.avast.cloudutils.jmx.JMXProperty;
import com.avast.cloudutils.jmx.MyDynamicBean;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors operations and send stats by means of JMX and metrics
 * 
 */
public class OpMonitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpMonitor.class);

	private static final CountersMap<String> monitoredNames = CountersMap.newConcurrent(String.class);

	private static final ReentrantLock initLock = new ReentrantLock();

	@JMXProperty
	public Set<String> knownOperations(){
		Set<String> s = new HashSet<String>();
		for (OpName on : timers.keySet()) {
			s.add(on.getName());
		}
		return s;
	}
	
	
	
	private Map<OpName, Timer> timers = new ConcurrentHashMap<OpName, Timer>();

	// reference to the bean registered in JMX
	private final MyDynamicBean bean;

	private final String jmxNameBase;

	/**
	 * @param jmxNameBase
	 *            Base name for JMX result, otherwise unspecified stuff, counts
	 *            started by instance automatically
	 */
	public OpMonitor(String jmxNameBase) {

		initLock.lock();
		try {
			// The count is read and incremented under one lock: the first monitor for "svc" keeps
			// "svc", the second becomes "svc-1" and the third "svc-2".
			long cnt = monitoredNames.getCnt(jmxNameBase);
			monitoredNames.inc(jmxNameBase);
			if (cnt > 0) {
				jmxNameBase += ("-" + cnt);
			}
		} finally {
			initLock.unlock();
		}

		this.jmxNameBase = jmxNameBase;
		String thisBeanName = jmxNameBase + ":type=OpMonitor";
		bean = MyDynamicBean.exposeAndRegisterSilently(thisBeanName, this);
	}

	/**
	 * @param cls
	 *            Class that the OpMonitor is monitoring for.
	 */
	public OpMonitor(Class cls) {
		// Nested class names contain '$', so Outer$Inner becomes the base name Outer.Inner.
		this(cls.getName().replace("$", "."));
	}

	public OpName newOpName(String name) {
		OpName on = new OpName(name);
		Timer t = newTimer(name);
		timers.put(on, t);
		return on;
	}

	/**
	 * @param opName
	 *            appropriated {@link OpName}
	 */
	public Op newOp(OpName opName) {
		return new MNOp(opName, this);
	}

	void finish(MNOp op) {
		timers.get(op.getName()).update(op.getExecutionTime(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
	}

	private Timer newTimer(String name) {
		String jmxName = jmxNameBase + ":type=" + name;
		LOGGER.debug("Adding new timer, name: " + name + ", jmxName: " + jmxName);
		// MetricName arguments are group "op-hist", type "op-metrics", the operation name, scope
		// "undef" and jmxName as the MBean name; durations are kept in milliseconds and rates per
		// second.
		return Metrics.newTimer(new MetricName("op-hist", "op-metrics", name, "undef", jmxName), TimeUnit.MILLISECONDS,
				TimeUnit.SECONDS);
	}

}
