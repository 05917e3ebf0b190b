/*
 * Splits a full scan of a column family into numThreads key ranges by the first key byte and runs
 * one Scanner per range on a fixed thread pool. Each range's keys are forwarded to the subclass's
 * onKey from the pool threads, so onKey may be called concurrently. run blocks until every task
 * has ended, and it prints each range and each task's result.
 */
package com.avast.cloudutils.cassandraClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.utils.Hex;

public abstract class ParallelScanner {

	private final int keyLength;
	private final String host;
	private final String keyspace;
	private final String cf;
	private final int numThreads;

	protected ParallelScanner(int keyLength, String host, String keyspace, String cf,
		int numThreads) {
		this.keyLength = keyLength;
		this.host = host;
		this.keyspace = keyspace;
		this.cf = cf;
		this.numThreads = numThreads;

	}

	protected abstract void onKey(byte[] key, List<ColumnOrSuperColumn> columns);

	public void run() {
		// With 4 threads the step is 64, which gives first-byte ranges 0x00-0x3f, 0x40-0x7f,
		// 0x80-0xbf and 0xc0-0xff. The remaining bytes of each bound are all 0x00 or all 0xff.
		byte partitionHighestByteStep = (byte) (256 / numThreads);
		Set<Future<Integer>> tasks = new HashSet<Future<Integer>>();
		ExecutorService pool = Executors.newFixedThreadPool(numThreads);
		for (byte i = 0; i < numThreads; i++) {
			// each thread scans its own range of the highest key byte
			byte[] from = makeKey((byte) 0x00, keyLength);
			byte[] to = makeKey((byte) 0xff, keyLength);
			from[0] = (byte) (i * partitionHighestByteStep);
			// the last range ends at 0xff even when 256 is not a multiple of numThreads
			if (i < numThreads - 1) {
				to[0] = (byte) ((i + 1) * partitionHighestByteStep - 1);
			}
			Scanner scanner = new Scanner(host, keyspace, cf, from, to) {
				@Override
				protected void onKey(byte[] key, List<ColumnOrSuperColumn> columns)
					throws IOException {
					ParallelScanner.this.onKey(key, columns);
				}
			};
			System.out.println("scanning key range:");
			System.out.println(Hex.bytesToHex(from));
			System.out.println(Hex.bytesToHex(to));
			Future<Integer> future = pool.submit(scanner);
			tasks.add(future);
		}
		// shutdown lets the submitted scans finish while refusing new tasks.
		pool.shutdown();
		int i = 1;
		// Tasks are numbered in the HashSet's iteration order, which need not match submission
		// order. A failed or interrupted task is reported with a null code.
		for (Future<Integer> future : tasks) {
			Integer ret = null;
			try {
				ret = future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				System.out.println("exception thrown in task #" + i);
				e.printStackTrace();
			}
			System.out.println("task #" + i + " completed with code: " + ret);
			i++;
		}
	}

	private byte[] makeKey(byte val, int length) {
		byte[] k = new byte[length];
		for (int i = 0; i < length; i++) {
			k[i] = val;

		}
		return k;
	}

}
