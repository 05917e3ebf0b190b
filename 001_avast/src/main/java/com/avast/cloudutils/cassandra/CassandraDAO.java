/*
 * Wraps a Hector cluster handle for one Cassandra host. connectToCluster must run first, because
 * every other method except getHost and shutdown works on the stored cluster. Keyspace and column
 * family creation first inspect the live schema and only add what is missing, returning whether
 * anything was created. getKeyspace hands out Hector keyspaces built on that same cluster.
 */
package com.avast.cloudutils.cassandra;

import me.prettyprint.cassandra.model.BasicColumnDefinition;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ConsistencyLevelPolicy;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(CassandraDAO.class);

	/**
	 * Null until connectToCluster is called, and shared by all the keyspace and schema methods.
	 */
	private Cluster cluster;
	private String host = null;

	public void connectToCluster(String hostName) {
		// One cluster name per host, so that another host does not get the cluster registered first.
		cluster = HFactory.getOrCreateCluster("cassandra-dao-" + hostName, hostName);
		host = hostName;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the cluster
	 */
	public Cluster getCluster() {
		return cluster;
	}

	public Keyspace getKeyspace(String keyspace, ConsistencyLevelPolicy consistencyLevelPolicy) {
		// Builds a new Keyspace object on each call; the policy sets the consistency levels used
		// by queries made through it.
		return HFactory.createKeyspace(keyspace, cluster, consistencyLevelPolicy);
	}

	public Keyspace getKeyspace(String keyspace) {
		return HFactory.createKeyspace(keyspace, cluster);
	}

	public void shutdown() {
		// Does nothing if connectToCluster was never called.
		if (cluster != null) {
			cluster.getConnectionManager().shutdown();
		}
	}

	public boolean createKeyspace(String keyspace) {
		// A null definition means the keyspace does not exist yet. An existing one is left
		// untouched and false is returned.
		KeyspaceDefinition def = cluster.describeKeyspace(keyspace);
		if (def == null) {
			LOGGER.info("Creating keyspace " + keyspace);
			def = HFactory.createKeyspaceDefinition(keyspace);
			// The true flag asks Hector to wait until the schema change completes before
			// returning.
			cluster.addKeyspace(def, true);
			return true;
		} else {
			LOGGER.info("Keyspace " + keyspace + " already exists");
			return false;
		}
	}

	public boolean createColumnFamily(String keyspace, String family, ComparatorType comparator) {
		// The keyspace must already exist. Names are compared with equals, so a family that
		// differs only in case counts as new.
		for (ColumnFamilyDefinition cfd : cluster.describeKeyspace(keyspace).getCfDefs()) {
			if (cfd.getName().equals(family)) {
				LOGGER.info("Column family " + family + " already exists");
				return false;
			}
		}
		LOGGER.info("Adding column family " + family);
		ColumnFamilyDefinition cfd = HFactory.createColumnFamilyDefinition(keyspace, family, comparator);
		cluster.addColumnFamily(cfd, true);
		return true;
	}

	public boolean createColumn(String keyspace, String family, BasicColumnDefinition definition) throws Exception {
		throw new UnsupportedOperationException("Not yet supported!");
	}

	public void truncateColumnFamily(String keyspace, String cf) {
		cluster.truncate(keyspace, cf);
	}

}
