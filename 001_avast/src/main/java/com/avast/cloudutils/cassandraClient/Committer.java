/*
 * Sends a prepared batch of mutations, keyed by row key and then by column family name, to
 * Cassandra in a single batch_mutate call at consistency ONE.
 */
package com.avast.cloudutils.cassandraClient;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.Mutation;

public class Committer {

	public void commit(final Map<ByteBuffer, Map<String, List<Mutation>>> cache,
		final Cassandra.Client client)
		throws Exception {
		client.batch_mutate(cache, ConsistencyLevel.ONE);
	}

}
