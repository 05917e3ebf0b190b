/*
 * Declares read-only JMX attributes of a client pool: the idle, active, created and destroyed
 * client counts, and the sleeping-client maximum.
 */
package com.avast.cloudutils.cassandraClient;

public interface CassandraClientPoolMBean {

	public int getNumIdle();
	public int getNumActive();
	public long getNumCreatedClients();
	public long getNumDestroyedClients();
	public int getMaxSleepingClients();
}
