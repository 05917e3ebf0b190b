/*
 * Extends the key scan so each row's columns are read page by page and handed one at a time to
 * onColumn. The scan gives onKey a key with its first slice of columns, and onKey then fetches
 * more slices through readColumnsPage until an empty page comes back. Paging reads through the
 * connection pool that Scanner.scan creates, so onKey only works inside a running scan.
 */
package com.avast.cloudutils.cassandraClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;

/*
 * Scans cassandra table and pages for columns in each key
 */
public abstract class ColumnsPagingScanner extends Scanner {

	/**
	 * Columns per follow-up page. Set it through setColumnsPageSize so the first slice from the
	 * scan has the same size.
	 */
	protected int columnsPageSize = 200;

	public ColumnsPagingScanner(String host, String keyspace, String cf, byte[] startKey, byte[] endKey){
		super(host, keyspace, cf, startKey, endKey);
	}

	protected abstract void onColumn(byte[] key, ColumnOrSuperColumn column);

	@Override
	protected void onKey(byte[] key, List<ColumnOrSuperColumn> columns) throws IOException {
		// Example with 450 columns and page size 200: the pages give 200 columns, then 199 and 51
		// once the repeated first column is dropped, and then an empty page ends the loop.
		while (columns.size() > 0) {
			for (ColumnOrSuperColumn c : columns)
				onColumn(key, c);
			byte[] lastColumn = columns.get(columns.size() - 1).getColumn().getName();
			try {
				columns = readColumnsPage(key, lastColumn);
				// the next page starts with the last column of the previous one
				if (columns.size() > 0 && Arrays.equals(lastColumn, columns.get(0).getColumn().getName())) {
					columns.remove(0);
				}
			} catch (Exception e) {
				throw new IOException("Unable to read the next page of columns", e);
			}
		}
	}

	byte[] stop_on_page_limit = new byte[] {};

	private List<ColumnOrSuperColumn> readColumnsPage(final byte[] key, final byte[] columnFrom) throws Exception {
		return (List<ColumnOrSuperColumn>) CassandraWrapper.executeWithFailover(
			connectionPool, 1000, new Operation() {
				@Override
				public Object execute(Cassandra.Client connection) throws Exception {

					SliceRange range = new SliceRange();
					range.setStart(columnFrom);
					// An empty finish bound lets each page run to the end of the row, limited only
					// by columnsPageSize.
					range.setFinish(stop_on_page_limit);
					range.setCount(columnsPageSize);

					SlicePredicate predicate = new SlicePredicate()
						.setColumn_names(null).setSlice_range(range);

					return connection.get_slice(ByteBuffer.wrap(key), new ColumnParent(cf),
						predicate, ConsistencyLevel.ONE);

				}
			});
	}

	private void setColumnNames() {
	}

	public int getColumnsPageSize() {
		return columnsPageSize;
	}

	public void setColumnsPageSize(int columnsPageSize) {
		// Also caps the scan's first slice per key, so the first page and the later pages have the
		// same size.
		this.setColumnsLimit(columnsPageSize);
		this.columnsPageSize = columnsPageSize;
	}
}
