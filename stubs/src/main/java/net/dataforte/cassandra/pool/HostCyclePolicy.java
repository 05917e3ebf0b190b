/*
 * Stand-in for the Cassandra connection pool's host cycle policy (the published pool lacks
 * members this project calls). Only the constant its callers name.
 */
package net.dataforte.cassandra.pool;

public enum HostCyclePolicy {
	RANDOM
}
