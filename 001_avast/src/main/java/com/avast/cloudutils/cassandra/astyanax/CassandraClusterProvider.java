/*
 * Supplies the keyspaces of one cluster and its connection pool monitor, and is closeable to
 * release them.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.netflix.astyanax.Keyspace;

public interface CassandraClusterProvider extends AutoCloseable {
	JMXConnectionPoolMonitor getJmxMonitor();

	Keyspace getKeyspace(String keyspaceName) throws DaoException;
}
