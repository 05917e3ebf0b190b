/*
 * Keeps one long counter per key in a wrapped map, with plain and lock-guarded ways to read and
 * bump counters, while the Map methods below pass straight through to the wrapped map. inc looks
 * the key up, stores a fresh AtomicLong at zero if none is there, then increments it. incLock and
 * getCntLock run the same steps while holding the lock, which the caller may supply so that
 * several maps share it. A key with no counter reads as 0.
 */
package com.avast.cloudutils.col;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class CountersMap<E> implements Map<E, AtomicLong>{
    /**
     * Only the *Lock methods take this lock; the plain methods and the Map delegates ignore it.
     */
    private final ReentrantLock lock;
    private final Map<E, AtomicLong> map;

    /**
     * wrapped is kept as given, not copied. A null lock gets a new lock of its own; otherwise the
     * given lock is shared with whoever else holds it.
     */
    public CountersMap(Map<E, AtomicLong> wrapped, ReentrantLock lock) {
        this.map = wrapped;
        if(lock == null){
            this.lock = new ReentrantLock();
        } else {
            this.lock = lock;
        }
    }

    /**
     * This is the same map the counters live in, so changes made through it show up here.
     */
    public Map<E, AtomicLong> getBackingMap() {
        return map;
    }

    /**
     * keyClass is not used beyond fixing E at the call site. The backing map is a
     * ConcurrentHashMap, so null keys are rejected.
     */
    public static <E> CountersMap<E> newConcurrent(Class<? extends E> keyClass){
        return new CountersMap<E>(new ConcurrentHashMap<E, AtomicLong>(), null);
    }

    public static <E> CountersMap<E> newConcurrent(Class<? extends E> keyClass, ReentrantLock lock){
        return new CountersMap<E>(new ConcurrentHashMap<E, AtomicLong>(), lock);
    }

    /**
     * Reads without the lock. A key never incremented, or since removed, gives 0 instead of null.
     */
    public long getCnt(E key){
        AtomicLong l = map.get(key);
        if (l != null){
            return l.get();
        } else {
            return 0;
        }
    }

    public long getCntLock(E key){
        lock.lock();
        try {
            return getCnt(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The counter is created on first use, so the first call for a key returns 1 and the third
     * returns 3.
     */
    public long inc(E key){
        AtomicLong counter = map.get(key);
        if (counter == null){
            counter = new AtomicLong(0);
            map.put(key, counter);
        }

        return counter.incrementAndGet();
    }

    /**
     * Holding the lock across inc makes lookup, insertion and increment one step for other incLock
     * and getCntLock callers on the same lock.
     */
    public long incLock(E key){
        lock.lock();
        try {
            return inc(key);
        } finally {
            lock.unlock();
        }
    }


    // Map methods delegated to the backing map:
    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    /**
     * Returns the live AtomicLong, so changing it changes the stored count. The result is null
     * when the key is absent, unlike getCnt.
     */
    public AtomicLong get(Object key) {
        return map.get(key);
    }

    public AtomicLong put(E key, AtomicLong value) {
        return map.put(key, value);
    }

    public AtomicLong remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends E, ? extends AtomicLong> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<E> keySet() {
        return map.keySet();
    }

    public Collection<AtomicLong> values() {
        return map.values();
    }

    public Set<Entry<E, AtomicLong>> entrySet() {
        return map.entrySet();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

    }

    private void readObjectNoData() throws ObjectStreamException {

    }
}
