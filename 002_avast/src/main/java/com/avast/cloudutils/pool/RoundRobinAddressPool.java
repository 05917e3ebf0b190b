/*
 * Hands out addresses in rotation from an enabled list and blacklists addresses that callers
 * report through disable. A map records when each address was disabled. A background task, run
 * every resurrection period from construction, moves addresses disabled for at least one period to
 * the end of the enabled list. getNext holds the read side of one lock, while disable and the task
 * hold its write side, so the list cannot shrink between the emptiness check and the indexed read.
 */
package com.avast.cloudutils.pool;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinAddressPool implements Closeable, AddressPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoundRobinAddressPool.class);
    private final List<InetSocketAddress> enabled;
    private final long nodeRessurectionPeriod;
    /**
     * Rotation index into enabled, guarded by cntLock; after removals it can point past the end,
     * and it is wrapped on the next use.
     */
    private int current = 0;
    private final Map<InetSocketAddress, Long> disabled;
    /**
     * interface lock
     */
    private final ReentrantReadWriteLock lock;
    /**
     * counter lock
     */
    private final ReentrantReadWriteLock cntLock;

    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> blacklistWorker;

    /**
     * Expiry is checked only at each tick. With a 1000 ms period and ticks at 0, 1000, 2000 and
     * 3000, an address disabled at 1500 has waited only 500 ms at the 2000 tick and is re-enabled
     * at the 3000 tick.
     */
    private class BlackListWorker implements Runnable {

        @Override
        public void run() {
            ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
            writeLock.lock();
            try {

                long now = System.currentTimeMillis();
                // try to resurect some nodes
                Set<InetSocketAddress> enable = new HashSet<>();

                for (InetSocketAddress addr : disabled.keySet()) {
                    Long added = disabled.get(addr);
                    if (added != null) {
                        long disabledFor = now - added;
                        if (disabledFor >= nodeRessurectionPeriod) {
                            LOGGER.debug("Blacklist period expired for " + addr);
                            enable.add(addr);
                        }
                    }
                }

                for (InetSocketAddress a : enable) {
                    disabled.remove(a);
                    enabled.add(a);
                }

            } finally {
                writeLock.unlock();
            }
        }

    }

    /**
     *
     * @param addresses
     * @param nodeRessurectionPeriod resurection expiration in milis
     */
    public RoundRobinAddressPool(Collection<InetSocketAddress> addresses, long nodeRessurectionPeriod) {
        enabled = new CopyOnWriteArrayList<>();
        lock = new ReentrantReadWriteLock();
        cntLock = new ReentrantReadWriteLock();
        disabled = new ConcurrentHashMap<>();
        enabled.addAll(addresses);
        this.nodeRessurectionPeriod = nodeRessurectionPeriod;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run starts at once; a period of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        blacklistWorker = scheduler.scheduleAtFixedRate(new BlackListWorker(), 0, nodeRessurectionPeriod, TimeUnit.MILLISECONDS);

    }

    public Collection<InetSocketAddress> getDisabledAddresses() {
        return Collections.unmodifiableCollection(disabled.keySet());
    }

    public Collection<InetSocketAddress> getEnabledAddresses() {
        return Collections.unmodifiableCollection(enabled);
    }

    /**
     * Returns the index and advances it, resetting to 0 once it reaches the list size, so three
     * addresses give 0, 1, 2, 0. The write lock makes each read-and-advance step atomic for
     * getNext callers, which share the read lock.
     */
    private int getAndIncrement() {
        ReentrantReadWriteLock.WriteLock writeLock = cntLock.writeLock();
        writeLock.lock();
        try {
            if (current >= enabled.size()) {
                current = 0;
            }

            int ret = current;
            current++;
            return ret;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a address that can be used for the next connection.
     * <p>
     * If there are no valid address for the connection, null is returned.
     *
     * @return a address that can be used for the next connection.
     */
    @Override
    public InetSocketAddress getNext() {
        lock.readLock().lock();
        try {
            if (enabled.isEmpty()) {
                return null;
            } else {
                return enabled.get(getAndIncrement());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void disable(InetSocketAddress remoteAddr) {
        Preconditions.checkNotNull(remoteAddr, "remote address is null");
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            LOGGER.debug("Blacklisting " + remoteAddr);
            // A repeat disable refreshes the timestamp, and an address absent from the enabled
            // list is still recorded.
            disabled.put(remoteAddr, System.currentTimeMillis());
            enabled.remove(remoteAddr);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        // Stops later checks without interrupting a running one; disabled addresses stay disabled.
        blacklistWorker.cancel(false);
        scheduler.shutdown();
    }

}
