/*
 * Collects connection-pool events from the Astyanax client into per-host and per-exception
 * counters and latency timers, publishes them through a JMX bean, and tracks whether each host is
 * UP, DOWN or UNKNOWN. Callback methods (incOperationSuccess, incOperationFailure, incFailover and
 * the connection callbacks) update the counters and feed each host's CassandraHostScore. A daemon
 * timer checks those scores every second and moves UP hosts whose score reaches STATUS_THRESHOLD
 * to DOWN. The same timer moves a DOWN host back to UNKNOWN after STATUS_RETRY seconds, and the
 * next successful operation makes it UP again. The knownHosts, hostsUp and reactivatedHosts sets
 * and the score map are shared between the callback threads and the timer thread, so they are all
 * concurrent collections.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.cloudutils.col.CountersMap;
import com.avast.cloudutils.jmx.JMXProperty;
import com.avast.cloudutils.jmx.MyDynamicBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.HostStats;
import com.netflix.astyanax.connectionpool.exceptions.BadRequestException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.connectionpool.exceptions.OperationTimeoutException;
import com.netflix.astyanax.connectionpool.exceptions.PoolTimeoutException;
import com.netflix.astyanax.connectionpool.exceptions.UnknownException;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXConnectionPoolMonitor implements ConnectionPoolMonitor, Closeable {

    /**
     * Read each time a retry is scheduled and multiplied by 1000 as an int, so the byte range
     * allows up to 127 seconds. A change made over JMX affects only retries scheduled after it.
     */
    @JMXProperty(setable = true, description = "Time in seconds after which try to reactivate the DOWN host")
    @ConfigProperty(optional = true)
    public byte STATUS_RETRY = 5;

    /**
     * Compared with getFailScore() both by the periodic check and by isFailing; a score equal to
     * the threshold already counts as failing.
     */
    @JMXProperty(setable = true, description = "Threshold of failScore - if the host has bigger score then thi value, it's considered as DOWN")
    @ConfigProperty(optional = true)
    public double STATUS_THRESHOLD = 0.1f;

    /**
     * Prefix of every JMX object name this monitor registers, both the bean itself and each timer
     * built by newTimer.
     */
    protected final String jmxNameBase;

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public static final String CREATE_FAIL = "create_fail";

    public static final String CREATED = "created";

    public static final String CLOSED = "closed";

    protected final CountersMap<String> operationFailures = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> operationSuccessCnts = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> failovers = CountersMap.newConcurrent(String.class);

    /**
     * Keyed by the event constants CREATED, CLOSED and CREATE_FAIL rather than by host, so these
     * counts are pool-wide.
     */
    protected final CountersMap<String> connections = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> connectionsBorrowed = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> connectionsReturned = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> hostDownEvents = CountersMap.newConcurrent(String.class);

    protected final CountersMap<String> hostUpEvents = CountersMap.newConcurrent(String.class);

    /**
     * Every host seen by onHostAdded and not yet removed; the periodic check, hostStats and
     * hostScores iterate this set.
     */
    protected final Set<Host> knownHosts = Collections.newSetFromMap(new ConcurrentHashMap<Host, Boolean>());

    /**
     * Hosts currently UP. hostStats checks this set before reactivatedHosts, so a host in both
     * shows as UP.
     */
    protected final Set<Host> hostsUp = Collections.newSetFromMap(new ConcurrentHashMap<Host, Boolean>());

    /**
     * Hosts in the UNKNOWN state: newly added, or past their retry delay. They wait here until a
     * success makes them UP or a failure sends them back to DOWN.
     */
    protected final Set<Host> reactivatedHosts = Collections.newSetFromMap(new ConcurrentHashMap<Host, Boolean>());

    protected final MyDynamicBean bean;

    /**
     * Per-host exception counts keyed by exception class; the four maps here are merged by
     * exceptions() and summed by cntAllEx.
     */
    protected Map<Host, CountersMap<Class>> opExCnt = new ConcurrentHashMap<>();

    protected Map<Host, CountersMap<Class>> failoverExCnt = new ConcurrentHashMap<>();

    protected Map<Host, CountersMap<Class>> connCreateExCnt = new ConcurrentHashMap<>();

    protected Map<Host, CountersMap<Class>> connCloseExCnt = new ConcurrentHashMap<>();

    /**
     * Holds one counter map for every CassandraOpType, created in the constructor, so failure()
     * finds a counter for each of those types.
     */
    protected Map<CassandraOpType, CountersMap<Class>> operationFailureCnt = new ConcurrentHashMap<>();

    protected final com.yammer.metrics.core.Timer overallLatency;

    protected final com.yammer.metrics.core.Timer allHostsLatencyRead;

    protected final com.yammer.metrics.core.Timer allHostsLatencyWrite;

    /**
     * Per-host timers are keyed by Host here, but by the host URL string in readLatency and
     * writeLatency, because opFinish looks them up by string.
     */
    protected final Map<Host, com.yammer.metrics.core.Timer> hostOverallLatency = new ConcurrentHashMap<>();

    protected final Map<String, com.yammer.metrics.core.Timer> readLatency = new ConcurrentHashMap<>();

    protected final Map<String, com.yammer.metrics.core.Timer> writeLatency = new ConcurrentHashMap<>();

    protected final CassandraOpFactory opFactory = new CassandraOpFactory(this);

    /**
     * Serializes onHostAdded calls, so two adds of the same host do not both create a score.
     */
    protected final ReentrantLock hostHistogramLock = new ReentrantLock();

    /**
     * One score per host, created in onHostAdded, fed by success and failure callbacks, and reset
     * when the retry delay ends.
     */
    protected final Map<Host, CassandraHostScore> hostScoreMap = new ConcurrentHashMap<>();

    /**
     * Daemon timer, so it does not keep the JVM alive. Its single thread runs both the periodic
     * check and the reactivation tasks, so those never overlap each other.
     */
    protected final Timer monitorTimer = new Timer(true);

    public JMXConnectionPoolMonitor(String jmxNameBase) {
        this.jmxNameBase = jmxNameBase;
        // For a base of "a.b.Foo" this gives "a.b.Foo:type=JMXConnectionPoolMonitor".
        String thisBeanName = jmxNameBase + ":type=" + JMXConnectionPoolMonitor.class.getSimpleName();

        overallLatency = newTimer("latency-overall");
        allHostsLatencyRead = newTimer("latency-read");
        allHostsLatencyWrite = newTimer("latency-write");

        bean = MyDynamicBean.exposeAndRegisterSilently(thisBeanName, this);
        // The counters must exist before failure() is called, because failure() only increments a
        // counter that is already in the map.
        for (CassandraOpType t : CassandraOpType.values()) {
            operationFailureCnt.put(t, CountersMap.newConcurrent(Class.class));
        }

        // Fixed-delay schedule: first run after one second, then one second after each run ends.
        // For example, an UP host with score 0.25 and the default threshold of 0.1 is deactivated
        // and retried 5 seconds later.
        monitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Host host : knownHosts) {
                    double failScore = getHostScore(host);
                    // Only UP hosts are checked. Deactivating a DOWN host again would schedule one
                    // more reactivation task every second.
                    if ((failScore == Double.NaN) || (!hostsUp.contains(host))) {
                        continue;
                    }
                    if (failScore >= STATUS_THRESHOLD) {
                        LOGGER.debug("Host " + host.getUrl() + " has score " + failScore + ", will consider it as DOWN, retry after " + STATUS_RETRY + " seconds");
                        deactivateHost(host);
                    }
                }
            }
        }, 1 * 1000, 1 * 1000);
    }

    public JMXConnectionPoolMonitor() {
        // Uses this class's name as the JMX base name.
        this(JMXConnectionPoolMonitor.class);
    }

    public JMXConnectionPoolMonitor(Class monitoredClass) {
        // Nested class names are normalized, so "a.B$C" becomes "a.B.C".
        this(monitoredClass.getName().replace("$", "."));
    }

    /**
     * A down event is counted only when the host was UP, so deactivating an already DOWN or
     * UNKNOWN host adds no event. Each call still schedules its own retry.
     */
    protected void deactivateHost(Host host) {
        // Must run before setReactivateTimer, which removes the host from hostsUp; once it is
        // removed, the UP check would never pass and the event would not be counted.
        if (hostsUp.contains(host)) {
            hostDownEvents.inc(hostToStr(host));
        }
        setReactivateTimer(host);
        hostsUp.remove(host);
        reactivatedHosts.remove(host);
        LOGGER.info("Host " + host.getUrl() + " is DOWN now");
    }

    /**
     * Runs on the timer thread after STATUS_RETRY seconds, for example 5 × 1000 = 5000 ms. It
     * gives the host a fresh score and marks it UNKNOWN, not UP, so it needs one success to count
     * as active again. It expects a score for the host, which onHostAdded creates.
     */
    protected void setReactivateTimer(final Host host) {
        if (hostsUp.contains(host)) {
            hostsUp.remove(host);
        }
        monitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Host " + host.getUrl() + " reactivating after timeout");
                hostScoreMap.get(host).reset();
                reactivatedHosts.add(host);
            }
        }, STATUS_RETRY * 1000);
    }

    protected void reactivateHost(Host host) {
        // In the shown code this is called only from incOperationSuccess, for a host not in
        // hostsUp, so each call marks a real transition to UP.
        hostUpEvents.inc(hostToStr(host));
        reactivatedHosts.remove(host);
        hostsUp.add(host);
        LOGGER.info("Host " + host.getUrl() + " was reactivated now");

    }

    /**
     * Throwable objects are named in the resulting map
     */
    @JMXProperty
    public Map<String, Map<String, Long>> operationExceptions() {
        // Keys use Class.toString(), for example "class java.net.SocketTimeoutException", unlike
        // exceptions(), which uses getName() without the "class " prefix.
        Map<String, Map<String, Long>> map = new HashMap<>();
        for (CassandraOpType op : operationFailureCnt.keySet()) {
            Map<String, Long> c = new HashMap<>();
            CountersMap<Class> cnt = operationFailureCnt.get(op);
            if (cnt == null) {
                continue;
            }
            Map<Class, AtomicLong> backingMap = cnt.getBackingMap();
            for (Map.Entry<Class, AtomicLong> e : backingMap.entrySet()) {
                c.put(e.getKey().toString(), e.getValue().get());
            }
            map.put(op.toString(), c);
        }
        return map;
    }

    @JMXProperty
    public Set<String> knownHosts() {
        Set<String> s = new HashSet<>();
        for (Host h : knownHosts) {
            s.add(hostToStr(h));
        }
        return s;
    }

    @JMXProperty
    public Set<String> upHosts() {
        Set<String> s = new HashSet<>();
        for (Host h : hostsUp) {
            s.add(hostToStr(h));
        }
        return s;
    }

    @JMXProperty
    public Set<String> reactivatedHosts() {
        Set<String> s = new HashSet<>();
        for (Host h : reactivatedHosts) {
            s.add(hostToStr(h));
        }
        return s;
    }

    /**
     * Union of UP and UNKNOWN hosts, that is, every host except DOWN ones; the set removes URLs
     * that appear in both. This view is not exposed over JMX.
     */
    public Set<String> availableHosts() {
        Set<String> s = new HashSet<>();
        for (Host h : hostsUp) {
            s.add(hostToStr(h));
        }
        for (Host h : reactivatedHosts) {
            s.add(hostToStr(h));
        }

        return s;
    }

    @JMXProperty
    public Map<String, AtomicLong> operationFailures() {
        return operationFailures.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> operationSuccessCnts() {
        return operationSuccessCnts.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> failovers() {
        return failovers.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> connections() {
        return connections.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> connectionsBorrowed() {
        return connectionsBorrowed.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> connectionsReturned() {
        return connectionsReturned.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> hostDownEvents() {
        return hostDownEvents.getBackingMap();
    }

    @JMXProperty
    public Map<String, AtomicLong> hostUpEvents() {
        return hostUpEvents.getBackingMap();
    }

    @JMXProperty
    public Map<String, String> hostStats() {
        // A known host is reported as UP if it is in hostsUp, otherwise UNKNOWN if it waits in
        // reactivatedHosts, otherwise DOWN.
        Map<String, String> map = new HashMap<>();
        for (Host h : knownHosts) {
            boolean up = hostsUp.contains(h);
            if (up) {
                map.put(hostToStr(h), "UP");
            } else if (reactivatedHosts.contains(h)) {
                map.put(hostToStr(h), "UNKNOWN");
            } else {
                map.put(hostToStr(h), "DOWN");
            }
        }
        return map;
    }

    @JMXProperty
    public Map<String, Double> hostScores() {
        Map<String, Double> map = new HashMap<>();
        for (Host h : knownHosts) {
            // A known host without a score would appear here as NaN.
            map.put(hostToStr(h), getHostScore(h));
        }
        return map;
    }

    public CassandraOp startRead() {
        return opFactory.read();
    }

    public CassandraOp startWrite() {
        return opFactory.write();
    }

    /**
     * Per-host latency is recorded only if a timer exists under the host URL. An op without a
     * result falls under "UNSPECIFIED_HOST", and this class registers no timer for that key, so
     * such an op is timed only by the all-hosts timer in readFinish or writeFinish.
     */
    protected static void opFinish(Map<String, com.yammer.metrics.core.Timer> map, CassandraOp op) {
        long latency = op.getExecutionTime(TimeUnit.MILLISECONDS);
        String key;
        if (op.getRes() != null) {
            key = hostToStr(op.getRes().getHost());
        } else {
            key = "UNSPECIFIED_HOST";
        }
        com.yammer.metrics.core.Timer h = map.get(key);
        if (h != null) {
            h.update(latency, TimeUnit.MILLISECONDS);
        }
    }

    void readFinish(CassandraOp op) {
        opFinish(readLatency, op);
        allHostsLatencyRead.update(op.getExecutionTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
    }

    void writeFinish(CassandraOp op) {
        opFinish(writeLatency, op);
        allHostsLatencyWrite.update(op.getExecutionTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
    }

    protected com.yammer.metrics.core.Timer newTimer(String name) {
        // For a base of "a.b.Foo" and the name "latency-read", the object name is
        // "a.b.Foo:type=mon-latency-read". Durations are in milliseconds and rates per second.
        String jmxName = jmxNameBase + ":type=mon-" + name;
        LOGGER.debug("Adding new timer, name: " + name + ", jmxName: " + jmxName);
        return Metrics.newTimer(new MetricName("astyanax", "cassandra-metrics", name, "undef", jmxName), TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sums the count of exactly the given class over all hosts; subclasses are not matched. For
     * example, two SocketTimeoutException on host A and one on host B give 3.
     */
    protected long cntEx(Map<Host, CountersMap<Class>> col, Class cls) {
        long c = 0;
        for (CountersMap<Class> m : col.values()) {
            for (Map.Entry<Class, AtomicLong> e : m.entrySet()) {
                if (e.getKey().equals(cls)) {
                    c += m.getCnt(cls);
                }
            }
        }
        return c;
    }

    /**
     * Map is created on the first exception for a host. putIfAbsent followed by get means two
     * threads racing here end up sharing the same counters map instead of one overwriting the
     * other.
     */
    protected void incEx(Map<Host, CountersMap<Class>> col, Host host, Exception e) {
        CountersMap<Class> m = col.get(host);
        if (m == null) {
            col.putIfAbsent(host, CountersMap.newConcurrent(Class.class));
            m = col.get(host);
        }
        m.inc(e.getClass());
    }

    /**
     * A missing key counts as 0, so a connection event that never occurred reports 0.
     */
    protected <E> long getKeyCnt(Map<E, ? extends Number> col, E key) {
        Number n = col.get(key);
        if (n != null) {
            return n.longValue();
        } else {
            return 0;
        }
    }

    /**
     * Sums every value and skips nulls; an empty map gives 0.
     */
    protected long cnt(Map<?, ? extends Number> m) {
        long c = 0;
        for (Map.Entry<?, ? extends Number> e : m.entrySet()) {
            Number l = e.getValue();
            if (l != null) {
                c += l.longValue();
            }
        }
        return c;
    }

    /**
     * A failure while UNKNOWN sends the host straight to DOWN. Because the host is removed from
     * reactivatedHosts first and is not in hostsUp, no down event is counted. A failure on an UP
     * host only raises its score and is left to the periodic check.
     */
    public void incOperationFailure(Host host, Exception reason) {
        operationFailures.inc(hostToStr(host));
        incEx(opExCnt, host, reason);
        if (reactivatedHosts.contains(host)) {
            reactivatedHosts.remove(host);
            deactivateHost(host);
        }
        CassandraHostScore cassandraHostScore = hostScoreMap.get(host);
        if (cassandraHostScore != null) {
            cassandraHostScore.addFailure();
        }
    }

    /**
     * NaN for a host that has never been added; any comparison with NaN is false, so isFailing
     * returns false for such a host.
     */
    public double getHostScore(Host host) {
        if (hostScoreMap.containsKey(host)) {
            return hostScoreMap.get(host).getFailScore();
        }
        return Double.NaN;
    }

    public boolean isFailing(Host host) {
        return (getHostScore(host) >= STATUS_THRESHOLD);
    }

    @Override
    public long getOperationFailureCount() {
        return cnt(operationFailures);
    }

    /**
     * Counts as a failure in the host's score but, unlike incOperationFailure, does not change the
     * host's UP/DOWN state.
     */
    @Override
    public void incFailover(Host host, Exception reason) {
        failovers.inc(hostToStr(host));
        incEx(failoverExCnt, host, reason);
        CassandraHostScore cassandraHostScore = hostScoreMap.get(host);
        if (cassandraHostScore != null) {
            cassandraHostScore.addFailure();
        }
    }

    @Override
    public long getFailoverCount() {
        return cnt(failovers);
    }

    protected void incTimer(Map<Host, com.yammer.metrics.core.Timer> map, Host host, long latencyMs) {
        com.yammer.metrics.core.Timer t = map.get(host);
        if (t != null) {
            t.update(latencyMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void incOperationSuccess(Host host, long latency) {
        String hostStr = hostToStr(host);
        operationSuccessCnts.inc(hostStr);
        // nanoseconds to milliseconds
        latency /= 1000000;

        // Integer division truncates, so 2,500,000 ns becomes 2 ms and anything under 1 ms records
        // as 0.
        incTimer(hostOverallLatency, host, latency);
        overallLatency.update(latency, TimeUnit.MILLISECONDS);
        // Any success on a host that is not UP makes it UP, including a DOWN host whose retry
        // delay has not finished; the pending retry task still runs later and moves the host to
        // UNKNOWN as well.
        if (!hostsUp.contains(host)) {
            reactivateHost(host);
        }
        CassandraHostScore cassandraHostScore = hostScoreMap.get(host);
        if (cassandraHostScore != null) {
            cassandraHostScore.addSuccess();
        }
    }

    @Override
    public long getOperationSuccessCount() {
        return cnt(operationSuccessCnts);
    }

    @Override
    public void incConnectionCreated(Host host) {
        // Host is ignored; only the pool-wide CREATED count grows.
        connections.inc(CREATED);
    }

    @Override
    public long getConnectionCreatedCount() {
        return getKeyCnt(connections, CREATED);
    }

    @Override
    public void incConnectionClosed(Host host, Exception reason) {
        // Every close with a reason also adds a failure to the host's score, which can push the
        // host toward DOWN.
        connections.inc(CLOSED);
        incEx(connCloseExCnt, host, reason);
        CassandraHostScore cassandraHostScore = hostScoreMap.get(host);
        if (cassandraHostScore != null) {
            cassandraHostScore.addFailure();
        }
    }

    @Override
    public long getConnectionClosedCount() {
        return getKeyCnt(connections, CLOSED);
    }

    @Override
    public void incConnectionCreateFailed(Host host, Exception reason) {
        connections.inc(CREATE_FAIL);
        incEx(connCreateExCnt, host, reason);
        CassandraHostScore cassandraHostScore = hostScoreMap.get(host);
        if (cassandraHostScore != null) {
            cassandraHostScore.addFailure();
        }
    }

    @Override
    public long getConnectionCreateFailedCount() {
        return getKeyCnt(connections, CREATE_FAIL);
    }

    @Override
    public void incConnectionBorrowed(Host host, long delay) {
        connectionsBorrowed.inc(hostToStr(host));
    }

    @Override
    public long getConnectionBorrowedCount() {
        return cnt(connectionsBorrowed);
    }

    @Override
    public void incConnectionReturned(Host host) {
        connectionsReturned.inc(hostToStr(host));

    }

    @Override
    public long getConnectionReturnedCount() {
        return cnt(connectionsReturned);
    }

    /**
     * Adds the matches from operation, connection-create, connection-close and failover
     * exceptions. Counts kept by failure() in operationFailureCnt are not included.
     */
    protected long cntAllEx(Class ex) {
        long opex = cntEx(opExCnt, ex);
        long cre = cntEx(connCreateExCnt, ex);
        long clo = cntEx(connCloseExCnt, ex);
        long fo = cntEx(failoverExCnt, ex);
        return opex + cre + clo + fo;
    }

    /**
     * Merges per-host exception counts into the target map under the host URL and the class name.
     * Counts for the same host and class from several source maps are added, for example one close
     * plus two operation SocketTimeoutExceptions give 3.
     */
    protected void add(Map<String, Map<String, AtomicLong>> to, Map<Host, CountersMap<Class>> from) {
        for (Map.Entry<Host, CountersMap<Class>> e : from.entrySet()) {
            String hn = hostToStr(e.getKey());
            Map<String, AtomicLong> h = to.get(hn);

            if (h == null) {
                h = new HashMap<>();
                to.put(hn, h);
            }
            for (Map.Entry<Class, AtomicLong> ex : e.getValue().entrySet()) {
                String exName = ex.getKey().getName();
                long exCnt = ex.getValue().get();
                AtomicLong l = h.get(exName);
                if (l == null) {
                    l = new AtomicLong(0);
                    h.put(exName, l);
                }
                l.addAndGet(exCnt);
            }
        }
    }

    @JMXProperty
    public Map<String, Map<String, AtomicLong>> exceptions() {
        Map<String, Map<String, AtomicLong>> m = new HashMap<>();
        add(m, connCloseExCnt);
        add(m, connCreateExCnt);
        add(m, failoverExCnt);
        add(m, opExCnt);
        return m;
    }

    @Override
    public long getPoolExhaustedTimeoutCount() {
        return cntAllEx(PoolTimeoutException.class);
    }

    @Override
    public long getOperationTimeoutCount() {
        return cntAllEx(OperationTimeoutException.class);
    }

    @Override
    public long getSocketTimeoutCount() {
        return cntAllEx(SocketTimeoutException.class);
    }

    @Override
    public long getUnknownErrorCount() {
        return cntAllEx(UnknownException.class);
    }

    @Override
    public long getBadRequestCount() {
        return cntAllEx(BadRequestException.class);
    }

    @Override
    public long getNoHostCount() {
        return cntAllEx(NoAvailableHostsException.class);
    }

    public long notFoundCount() {
        return cntAllEx(NotFoundException.class);
    }

    @Override
    public long getInterruptedCount() {
        return cntAllEx(InterruptedException.class);
    }

    @Override
    public void onHostAdded(Host host, HostConnectionPool<?> pool) {
        // Score creation checks and then puts, so it relies on this lock to keep concurrent adds
        // of one host from replacing a score.
        hostHistogramLock.lock();
        try {
            knownHosts.add(host);
            // A new host starts UNKNOWN: it counts as available, but not as UP until its first
            // success.
            reactivatedHosts.add(host);

            String n = host.getUrl().replace(".", "-").replaceAll(":", "-");

            hostOverallLatency.put(host, newTimer(n + "-latency-overall"));

            readLatency.put(hostToStr(host), newTimer(n + "-latency-read"));
            writeLatency.put(hostToStr(host), newTimer(n + "-latency-write"));
            // A host added again keeps its existing score, because onHostRemoved does not remove
            // it from this map.
            if (!hostScoreMap.containsKey(host)) {
                hostScoreMap.put(host, new CassandraHostScore(host));
            }

        } finally {
            hostHistogramLock.unlock();
        }
        LOGGER.info("Host " + host.getUrl() + " added");
    }

    protected static String hostToStr(Host h) {
        return h.getUrl();
    }

    @Override
    public void onHostRemoved(Host host) {
        // Timers, score and reactivatedHosts membership stay in place, so a re-added host reuses
        // its score.
        knownHosts.remove(host);
        hostsUp.remove(host);
        LOGGER.info("Host " + host.getUrl() + " removed");
    }

    @Override
    public void onHostDown(Host host, Exception reason) {
    }

    @Override
    public void onHostReactivated(Host host, HostConnectionPool<?> pool) {
    }

    @Override
    public Map<Host, HostStats> getHostStats() {
        return new HashMap<>();
    }

    /**
     * Stops the monitor's timer and unregisters the JMX bean. Both JMX exceptions are wrapped into
     * an IOException with the same message.
     */
    @Override
    public void close() throws IOException {
        // Cancelling the timer also drops pending reactivation tasks, so hosts waiting out their
        // retry delay stay DOWN.
        monitorTimer.cancel();
        try {
            bean.unregister();
        } catch (InstanceNotFoundException ex) {
            throw new IOException("Error closing monitoring bean", ex);
        } catch (MBeanRegistrationException ex) {
            throw new IOException("Error closing monitoring bean", ex);
        }
    }

    public CassandraOp start(final CassandraOpType opType) {
        // A null type throws NullPointerException with this message; any type other than READ or
        // WRITE throws IllegalArgumentException.
        Preconditions.checkNotNull(opType, "opType must not be null!");
        if (opType == CassandraOpType.READ) {
            return startRead();
        } else if (opType == CassandraOpType.WRITE) {
            return startWrite();
        } else {
            throw new IllegalArgumentException("Illegal operation requested " + opType);
        }
    }

    /**
     * Failures are counted per Throwable class under the operation's type. The counter is absent
     * only for a type not present in CassandraOpType.values() at construction.
     */
    public void failure(CassandraOp cassandraOp, Throwable t) {
        CountersMap<Class> counter = operationFailureCnt.get(cassandraOp.getType());
        if (counter != null) {
            counter.inc(t.getClass());
        }
    }

    @Override
    public long getTransportErrorCount() {
        return getOperationFailureCount();
    }

    @Override
    public long getHostCount() {
        return knownHosts.size();
    }

    @Override
    public long getHostAddedCount() {
        // Counts moves to UP made by reactivateHost, summed over all hosts, not calls to
        // onHostAdded.
        Long hostUpCount = 0L;
        for (AtomicLong counter : hostUpEvents.values()) {
            hostUpCount += counter.get();
        }
        return hostUpCount;
    }

    @Override
    public long getHostRemovedCount() {
        return 0;
    }

    @Override
    public long getHostDownCount() {
        Long hostDownCount = 0L;
        for (AtomicLong counter : hostDownEvents.values()) {
            hostDownCount += counter.get();
        }
        return hostDownCount;
    }

    @Override
    public long getHostActiveCount() {
        // Only UP hosts; UNKNOWN hosts are not counted as active.
        return hostsUp.size();
    }
}
