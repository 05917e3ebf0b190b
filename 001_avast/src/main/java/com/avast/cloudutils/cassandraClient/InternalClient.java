/*
 * A Thrift Cassandra client with a volatile validity flag that package code can clear, so other
 * threads see the client as no longer valid.
 */
package com.avast.cloudutils.cassandraClient;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.thrift.protocol.TProtocol;

public class InternalClient extends Cassandra.Client {

	private volatile boolean isValid = true;

	InternalClient(TProtocol prot) {
		super(prot);
	}

	void invalidate() {
		isValid = false;
	}
	
	boolean isValid() {
		return isValid;
	}
}
