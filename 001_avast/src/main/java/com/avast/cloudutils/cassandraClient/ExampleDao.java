/*
 * Example data access object that reads one column and writes two columns of a row over a pooled
 * Cassandra connection, using CassandraWrapper helpers. The pool and the batch threshold are
 * injected. init must run after injection so that the shared batch uses the injected threshold.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.syringe.config.ConfigProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import net.dataforte.cassandra.pool.ConnectionPool;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Column;
import org.apache.thrift.TException;

public class ExampleDao {

	@ConfigProperty
	protected ConnectionPool cassandraConnectionPool;

	@ConfigProperty(optional = true)
	protected int batchCommitThreshold = 1000;

	protected BatchMutation batch = new BatchMutation(batchCommitThreshold);

	@PostConstruct
	public void init() {
		// the injected threshold is set after the field initializers ran
		batch = new BatchMutation(batchCommitThreshold);
	}

	public byte[] read(String column_family, byte[] key, byte[] column) throws IOException {
		Cassandra.Client connection = null;
		try {
			connection = cassandraConnectionPool.getConnection();
			return CassandraWrapper.getColumn(column_family, key, column, connection);
		} catch (TException e) {
			throw new IOException(e);
		} finally {
			// Runs however the call ends, including when getConnection failed and connection is
			// still null.
			cassandraConnectionPool.release(connection);
		}
	}

	public void write(String column_family, byte[] key, byte[] column_name, byte[] column_value,
		byte[] column_name2, byte[] column_value2, boolean commitNow) throws IOException {

		List<Column> columns = Arrays.asList(
			CassandraWrapper.createColumn(column_name, column_value),
			CassandraWrapper.createColumn(column_name2, column_value2));
		Cassandra.Client connection = null;
		try {
			connection = cassandraConnectionPool.getConnection();
			// When commitNow is set, null is passed in place of the shared batch. Otherwise the
			// batch built in init is passed along with both columns.
			CassandraWrapper.setColumns(column_family, key, columns, commitNow ? null : batch,
				connection);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			cassandraConnectionPool.release(connection);
		}

	}

}
