/*
 * Walks the rows of one column family between a start key and an end key, page by page, and passes
 * each row's key and columns to the abstract onKey. scan builds a fresh connection pool for the
 * host and keyspace and builds the column predicate from the settings. It then reads a page of
 * keys, processes them, and reads the next page starting from the last key seen. Page size, column
 * names and key bounds must be set before scan or call runs. call lets the scanner be submitted to
 * an executor.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.cassandraClient.utils.StringSerializer;
import com.avast.cloudutils.net.TrafficSpeed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import me.prettyprint.cassandra.serializers.BytesArraySerializer;

import net.dataforte.cassandra.pool.ConnectionPool;
import net.dataforte.cassandra.pool.PoolConfiguration;
import net.dataforte.cassandra.pool.PoolProperties;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;

/*
 * Scans a cassandra table and calls abstract method onKey. 
 */
public abstract class Scanner implements Callable {
	
	/**
	 * Keys per page, used as the KeyRange count.
	 */
	protected int nPageSize = 1000;
	protected int columnsLimit = Integer.MAX_VALUE;
	/**
	 * When set, the predicate asks for exactly these columns and columnsLimit is not used.
	 */
	protected List<ByteBuffer> columnNames;
	protected final String keyspace, host, cf;
	protected int batchThreshold = 10000;
	protected ConnectionPool connectionPool;

	protected StringSerializer SAS = StringSerializer.get();
	protected BytesArraySerializer BAS = BytesArraySerializer.get();
	
	protected long keyCount = 0;
	protected final TrafficSpeed trafficSpeed = new TrafficSpeed();

	public Scanner(String host, String keyspace, String cf, byte[] startKey, byte[] endKey) {
		this.keyspace = keyspace;
		this.cf = cf;
		this.host = host;
		if (startKey != null)
			this.startKey = startKey;
		if (endKey != null)
			this.endKey = endKey;
	}

	@Override
	public Object call() throws Exception {
		scan();
		return 0;
	}

	public void scan() throws Exception {
		PoolConfiguration prop = new PoolProperties();
		prop.setHost(host);
		prop.setKeySpace(keyspace);
		prop.setSocketTimeout(6000);

		// A new pool is built on every scan. readPage and the paging in subclasses read through
		// this field, so they only work after this line.
		connectionPool = new ConnectionPool(prop);
	    System.out.println("page size = "+this.nPageSize);
		System.out.println("column limit = "+this.columnsLimit);

		SlicePredicate slicePredicate = getSlicePredicate();

		scan(slicePredicate);
	}

	protected abstract void onKey(byte[] key, List<ColumnOrSuperColumn> columns)
		throws IOException;

	private void scan(SlicePredicate slicePredicate) throws Exception {
		trafficSpeed.restart();
		List<KeySlice> keySlices = readPage(slicePredicate, startKey, endKey);
		Iterator<KeySlice> iter = keySlices.iterator();
		while (iter.hasNext()) {
			KeySlice keySlice = iter.next();
			byte[] key = keySlice.getKey();

			List<ColumnOrSuperColumn> columns = keySlice.getColumns();
			keyCount++;
			trafficSpeed.onTrafficChanged(keyCount);
			// Rows with null columns are still counted but are not passed to onKey.
			if (columns != null) {
				onKey(key, columns);
			}

			// page exhausted: fetch the next one, starting at the last key (already processed)
			if (!iter.hasNext()) {
				// The start key is inclusive, so the new page begins with the key just processed,
				// and that first entry is dropped. If nothing remains, iter stays exhausted and
				// the loop ends. Example: 2500 keys with page size 1000 give 1000 keys, then 999
				// new ones, then 501 new ones, and then a page holding only the last key, which
				// ends the loop.
				keySlices = readPage(slicePredicate, key, endKey);
				if (keySlices.size() != 0) {
					keySlices.remove(0);
				}
				if (keySlices.size() != 0) {
					iter = keySlices.iterator();
				}
			}
		}
	}

	private List<KeySlice> readPage(final SlicePredicate sp, byte[] keyFrom, byte[] keyTo)
		throws Exception {
		final KeyRange keyRange = new KeyRange(nPageSize);
		keyRange.setStart_key(keyFrom);
		keyRange.setEnd_key(keyTo);
		return (List<KeySlice>) CassandraWrapper.executeWithFailover(
			connectionPool, 1000, new Operation() {
				@Override
				public Object execute(Cassandra.Client connection) throws Exception {
					return connection.get_range_slices(new ColumnParent(cf), sp, keyRange,
						ConsistencyLevel.ONE);
				}
			});
	}


	/**
	 * Empty bounds are the defaults and leave the range open at that end. A null passed to the
	 * constructor keeps them.
	 */
	byte[] startKey = new byte[] {};
	byte[] endKey = new byte[] {};

	SlicePredicate getSlicePredicate() {
		SlicePredicate slicePredicate = new SlicePredicate();
		if (columnNames != null) {
			slicePredicate.setColumn_names(columnNames);
		} else {
			SliceRange sliceRange = new SliceRange();
			sliceRange.setCount(columnsLimit);
			// An empty start and finish select the columns from the first to the last, capped at
			// columnsLimit.
			sliceRange.setStart(new byte[] {});
			sliceRange.setFinish(new byte[] {});
			slicePredicate.setSlice_range(sliceRange);
		}
		return slicePredicate;
	}

	public void setColumnNames(List<String> names) {
		this.columnNames = new LinkedList<ByteBuffer>();
		for (String name : names)
			this.columnNames.add(SAS.toByteBuffer(name));
	}

	public void setColumnsLimit(int columnsLimit) {
		this.columnsLimit = columnsLimit;
	}

	public void setPageSize(int nPageSize) {
		this.nPageSize = nPageSize;
	}

	public void setStartKey(byte[] startKey) {
		this.startKey = startKey;
	}

	public void setEndKey(byte[] endKey) {
		this.endKey = endKey;
	}
}
