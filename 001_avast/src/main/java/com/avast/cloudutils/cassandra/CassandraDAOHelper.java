/*
 * Reads and writes raw byte columns through a Thrift connection pool, borrowing one client per
 * call. Each method follows the same pattern: it takes a client and runs one CassandraWrapper
 * call. Any exception is turned into an IOException, and the client is handed back in finally,
 * flagged for discard if the call failed. getAllCols turns a whole row into Records of timestamp,
 * name and value.
 */
package com.avast.cloudutils.cassandra;

import com.avast.cloudutils.cache.ByteArray;
import com.avast.cloudutils.cassandra.data.Record;
import com.avast.cloudutils.cassandra.data.Records;
import com.avast.cloudutils.cassandraClient.CassandraWrapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dataforte.cassandra.pool.ConnectionPool;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraDAOHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(CassandraDAOHelper.class);
	/**
	 * Shared by all calls. Each method borrows a client from it and releases that client once in
	 * its finally block.
	 */
	private final ConnectionPool pool;

	public CassandraDAOHelper(ConnectionPool pool) {
		this.pool = pool;
	}

	public void storeData(String cf, byte[] column, byte[] key, byte[] data) throws IOException {
		Preconditions.checkNotNull(cf);
		Preconditions.checkNotNull(column);
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(data);

		// The guard avoids copying column, key and data into ByteArray objects just for a message
		// that would be dropped.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Storing data, CF: " + cf + ", column: " + ByteArray.copyFrom(column) + ", key: "
					+ ByteArray.copyFrom(key) + ", data: " + ByteArray.copyFrom(data));
		}
		Cassandra.Client connection = null;
		boolean discard = false;
		try {
			connection = pool.getConnection();

			CassandraWrapper.setColumn(cf, key, column, data, null, connection);
		} catch (Exception e) {
			// Marks the borrowed client as failed, so release can treat it differently from a
			// healthy one.
			discard = true;
			throw new IOException(e);
		} finally {
			// Null when getConnection itself threw, in which case there is nothing to release.
			if (connection != null) {
				pool.release(connection, discard);
			}
		}

	}

	public Records getAllCols(String cf, ByteArray key) throws IOException {
		return getAllCols(cf, key.toArray());
	}

	public Records getAllCols(String cf, byte[] key) throws IOException {
		Preconditions.checkNotNull(key);
		// Empty keys are rejected with IllegalArgumentException before any connection is taken.
		Preconditions.checkArgument(key.length > 0);

		LOGGER.debug("Getting all cols for cf " + cf + ", key " + ByteArray.copyFrom(key));

		List<Record> records = new ArrayList<>();

		Cassandra.Client connection = null;
		boolean discard = false;
		try {
			connection = pool.getConnection();

			// Integer.MAX_VALUE as the count asks for every column of the row rather than a page
			// of them.
			List<ColumnOrSuperColumn> row = CassandraWrapper.getRow(cf, key, Integer.MAX_VALUE, connection);

			for (ColumnOrSuperColumn col : row) {
				Column c = col.getColumn();
				Record r = new Record();
				r.setTs(c.getTimestamp());
				r.setColName(c.getName());
				r.setData(c.getValue());

				records.add(r);
			}

			return new Records(records);
		} catch (Exception e) {
			discard = true;
			// The key is hex-encoded so that binary keys stay readable in the message.
			throw new IOException("Error getting data from cf " + cf + " for key " + Hex.encodeHexString(key)
					+ " from cassandra", e);
		} finally {
			if (connection != null) {
				pool.release(connection, discard);
			}
		}

	}

	public byte[] getData(String cf, byte[] col, byte[] key) throws IOException {
		Cassandra.Client connection = null;
		boolean discard = false;
		try {
			connection = pool.getConnection();

			return CassandraWrapper.getColumn(cf, key, col, connection);
		} catch (Exception e) {
			discard = true;
			throw new IOException("Error getting data from Cassandra, cf: " + cf + ", key: " + Hex.encodeHexString(key),
					e);
		} finally {
			if (connection != null) {
				pool.release(connection, discard);
			}
		}
	}
}
