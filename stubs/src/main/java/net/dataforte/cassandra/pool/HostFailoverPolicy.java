/*
 * Stand-in for the Cassandra connection pool's host failover policy (the published pool lacks
 * members this project calls). Only the constant its callers name.
 */
package net.dataforte.cassandra.pool;

public enum HostFailoverPolicy {
	ON_FAIL_TRY_ONE_NEXT_AVAILABLE
}
