/*
 * Generic bounded object pool: idle instances wait in a blocking queue, and an atomic counter
 * records how many have been created. getInstance hands out an idle instance, or creates one
 * through the subclass while the count is under maxSize, or else blocks until returnInstance
 * queues one. close destroys only the instances that are idle at that moment.
 */
package com.avast.cloudutils.pool;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Pool<E> implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pool.class);
    private LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<>();
    private ReentrantLock lock = new ReentrantLock();
    private AtomicInteger instances = new AtomicInteger(0);

    /**
     * Maximum number of instances
     */
    private final int maxSize;

    /**
     * With this limit the count check in getInstance effectively always allows creation, so
     * callers never block.
     */
    public Pool() {
        this.maxSize = Integer.MAX_VALUE;
    }

    public Pool(int maxSize) {
        Preconditions.checkArgument(maxSize > 0, "Max size must be > 0, is " + maxSize);
        this.maxSize = maxSize;
    }

    /**
     * Hook run under the lock before a returned instance is queued again; by default it does
     * nothing.
     */
    protected void cleanUp(E instance) {

    }

    protected void destroy(E instance) {

    }

    @Override
    public void close() {
        lock.lock();
        E e;
        try {
            // Borrowed instances are not in the queue, so they are not destroyed here.
            while ((e = queue.poll()) != null) {
                destroy(e);
            }
        } finally {
            lock.unlock();
        }

    }

    public E getInstance() {
        lock.lock();
        try {
            E e = queue.poll();
            if (e != null) {
                return e;
            } else if (instances.get() < maxSize) {
                // The count rises before createInstance runs, and falls again if creation throws.
                instances.incrementAndGet();
                try {
                    return createInstance();
                } catch (RuntimeException ex) {
                    instances.decrementAndGet();
                    throw ex;
                }
            }
        } finally {
            lock.unlock();
        }

        // wait without holding the lock so that returnInstance can hand an instance back
        try {
            // Blocks until another thread returns an instance; the instance count does not change.
            return queue.take();
        } catch (InterruptedException ex) {
            LOGGER.error("Interrupted!", ex);
            throw new RuntimeException(ex);
        }
    }

    protected abstract E createInstance();

    public void returnInstance(E instance) {
        lock.lock();
        try {
            cleanUp(instance);
            queue.add(instance);
        } finally {
            lock.unlock();
        }
    }

}
