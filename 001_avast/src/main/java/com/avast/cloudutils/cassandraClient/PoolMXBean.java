/*
 * Management interface that reports a connection pool's active, idle, created and destroyed
 * connection counts.
 */
package com.avast.cloudutils.cassandraClient;

public interface PoolMXBean {

	public int getNumActive();

	public int getNumIdle();

	public int getCreatedConnections();

	public int getDestroyedConnections();
}
