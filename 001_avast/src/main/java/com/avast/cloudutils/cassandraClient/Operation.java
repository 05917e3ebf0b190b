package com.avast.cloudutils.cassandraClient;

import org.apache.cassandra.thrift.Cassandra;

/*
 * Custom operation for table scans
 */
public interface Operation {
	public Object execute(Cassandra.Client connection) throws Exception;
}
