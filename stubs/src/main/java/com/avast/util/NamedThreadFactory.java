/*
 * Stand-in for the maker's NamedThreadFactory, which is not served by any registry: a
 * ThreadFactory whose threads are named after the given name and a running number.
 */
package com.avast.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + counter.incrementAndGet());
    }
}
