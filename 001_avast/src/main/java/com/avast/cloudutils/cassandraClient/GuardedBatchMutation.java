/*
 * Serialises clear, put and flush of a BatchMutation behind one lock, so only one thread at a time
 * changes or commits its pending mutations through these methods.
 */
package com.avast.cloudutils.cassandraClient;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Mutation;

public class GuardedBatchMutation extends BatchMutation {

	/**
	 * Each override takes the write lock, so these calls exclude one another. Because the lock is
	 * reentrant, a thread that already holds it can enter again.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public GuardedBatchMutation(int commitThreshold) {
		super(commitThreshold);
	}

	@Override
	public void clear() {
		lock.writeLock().lock();
		try {
			super.clear();
		} finally {
			lock.writeLock().unlock();
		}

	}

	@Override
	public void put(ByteBuffer key, Map<String, List<Mutation>> job, Committer committer,
		Cassandra.Client client)
		throws Exception {
		lock.writeLock().lock();
		try {
			super.put(key, job, committer, client);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void flush(Committer committer, Cassandra.Client client) throws Exception {
		lock.writeLock().lock();
		try {
			super.flush(committer, client);
		} finally {
			lock.writeLock().unlock();
		}
	}

}
