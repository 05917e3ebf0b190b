/*
 * Selects which monitor method CassandraOp.finish calls.
 */
package com.avast.cloudutils.cassandra.astyanax;

public enum CassandraOpType {
	READ, WRITE
}
