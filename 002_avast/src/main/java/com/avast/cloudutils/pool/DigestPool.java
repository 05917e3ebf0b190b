/*
 * Keeps reusable MessageDigest objects of one algorithm in a concurrent free queue, up to maxSize
 * of them. The constructor fills the queue with initialSize digests. borrowObject takes a queued
 * digest and resets it, or creates a new one while the count is under maxSize, and otherwise
 * returns null. returnObject queues a digest for later borrowers.
 */
package com.avast.cloudutils.pool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigestPool.class);
    private ConcurrentLinkedQueue<MessageDigest> free;
    /**
     * Counts digests this pool has created, whether borrowed or free; only the constructor's fill
     * and borrowObject raise it.
     */
    private volatile int objects;
    private final String digest;
    private final int maxSize;

    public DigestPool(String digest, int initialSize, int maxSize) throws NoSuchAlgorithmException {
        free = new ConcurrentLinkedQueue<>();
        objects = 0;
        this.digest = digest;
        this.maxSize = maxSize;

        for (int i = 0; i < initialSize; i++) {
            createDigest();
        }

    }

    private void createDigest() throws NoSuchAlgorithmException {
        free.add(MessageDigest.getInstance(digest));
        objects++;
    }

    private void removeDigest() {
        MessageDigest md = free.poll();
        if (md != null) {
            md = null;
        }
    }

    public synchronized MessageDigest borrowObject() throws Exception {
        MessageDigest md = free.poll();
        if (md == null) {
            if (objects < maxSize) {
                md = MessageDigest.getInstance(digest);
                objects++;
                return md;
            } else return null;

        } else {
            // Reset clears any data a previous borrower left in the digest.
            md.reset();
            return md;
        }
    }

    public void returnObject(MessageDigest md) throws Exception {

        free.add(md);

    }

   
}
