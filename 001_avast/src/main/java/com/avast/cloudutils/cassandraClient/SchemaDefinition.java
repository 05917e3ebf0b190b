/*
 * Creates whichever keyspaces and column families a subclass declares that the cluster lacks.
 * createSchema lists the existing keyspaces and creates the missing ones empty. It records the
 * column families of keyspaces already present under "keyspace.name", then adds each required
 * column family that is not in that record. Required column families in newly created keyspaces
 * are never in the record, so they are always added. Thrift failures are rethrown as
 * RuntimeException, while schema disagreement propagates unchanged.
 */
package com.avast.cloudutils.cassandraClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SchemaDisagreementException;
import org.apache.thrift.TException;

public abstract class SchemaDefinition {

	/**
	 * Fully qualified Cassandra marshal type names for comparator_type and subcomparator_type.
	 */
	public static final String COMPARATOR_TYPE_ASCII = "org.apache.cassandra.db.marshal.AsciiType";
	public static final String COMPARATOR_TYPE_LONG = "org.apache.cassandra.db.marshal.LongType";
	public static final String COMPARATOR_TYPE_UTF8 = "org.apache.cassandra.db.marshal.UTF8Type";

	public static final String SUPER_COLUMN_TYPE = "Super";

	public abstract List<KsDef> getKeySpaces();

	public abstract List<CfDef> getColumnFamilies();

	public void createSchema(Cassandra.Client client) throws SchemaDisagreementException {
		try {
			Map<String, CfDef> existingColumnFamilies = new HashMap<String, CfDef>();
			List<KsDef> requiredKeyspaces = getKeySpaces();
			Map<String, KsDef> existingKyspaces = describeKeyspaces(client);

			for (KsDef ksDef : requiredKeyspaces) {
				if (!existingKyspaces.containsKey(ksDef.name)) {
					System.out.print("\n*** creating keyspace: " + ksDef.name);
					createKeyspace(client, ksDef.name, ksDef.replication_factor);
				} else {
					List<CfDef> existingCfDefs = client.describe_keyspace(ksDef.name).getCf_defs();
					for (CfDef cfDef : existingCfDefs) {
						existingColumnFamilies.put(ksDef.name + "." + cfDef.getName(), cfDef);
					}
				}
			}

			List<CfDef> requiredColumnFamilies = getColumnFamilies();
			for (CfDef cfDef : requiredColumnFamilies) {
				// Example: keyspace "a" exists with column family "x". Required families a.x and
				// a.y lead to only a.y being added.
				if (!existingColumnFamilies.containsKey(cfDef.keyspace + "." + cfDef.name)) {
					System.out.print("\n*** creating column family: " + cfDef.name + " in "
						+ cfDef.keyspace);
					// The client's keyspace is switched to the column family's keyspace before the
					// add, and the switch stays in effect after createSchema returns.
					client.set_keyspace(cfDef.keyspace);
					client.system_add_column_family(cfDef);
				}
			}

			CassandraWrapper.describeCluster(client);
		} catch (InvalidRequestException e) {
			throw new RuntimeException(e);
		} catch (TException e) {
			throw new RuntimeException(e);
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}

	}

	private static void createKeyspace(Cassandra.Client client, String keyspaceName,
		int replicationFactor) throws InvalidRequestException, TException,
		SchemaDisagreementException {
		List<CfDef> cf_defs = new LinkedList<CfDef>();
		KsDef ks_def = new KsDef(keyspaceName,
			"org.apache.cassandra.locator.SimpleStrategy", cf_defs);
		// SimpleStrategy takes the replication factor as a string option, so 3 becomes "3".
		ks_def.setStrategy_options(Collections.singletonMap("replication_factor", String.valueOf(replicationFactor)));

		// The version returned by system_add_keyspace is handed to validateSchemaIsSettled before
		// createSchema continues.
		String mySchemaVersion = client.system_add_keyspace(ks_def);
		CassandraWrapper.validateSchemaIsSettled(mySchemaVersion, client);
	}

	/**
	 * Returns the existing keyspaces mapped by name and prints each one. A Thrift failure becomes
	 * a RuntimeException.
	 */
	public static Map<String, KsDef> describeKeyspaces(Cassandra.Client client) {
		Map<String, KsDef> ret = new HashMap<String, KsDef>();
		try {
			List<KsDef> keyspaces = client.describe_keyspaces();
			System.out.print("*** existing keyspaces: \n");
			for (KsDef ksDef : keyspaces) {
				System.out.print("\n- " + ksDef.name);
				ret.put(ksDef.name, ksDef);
			}
			return ret;
		} catch (TException e) {
			throw new RuntimeException(e);
		} catch (InvalidRequestException e) {
			throw new RuntimeException(e);
		}
	}

	public static CfDef createCfDef(String ks, String cf, String comparator, String comment) {
		CfDef cfDef = new CfDef(ks, cf);
		cfDef.setComparator_type(comparator);
		cfDef.setComment(comment);
		return cfDef;
	}

	/**
	 * Like createCfDef, but it marks the family as Super and sets the comparator for subcolumn
	 * names.
	 */
	public static CfDef createSuperCfDef(String ks, String cf, String comparator,
		String subComparator, String comment) {
		CfDef cfDef = new CfDef(ks, cf);
		cfDef.setComparator_type(comparator);
		cfDef.setComment(comment);
		cfDef.setSubcomparator_type(subComparator);
		cfDef.setColumn_type(SUPER_COLUMN_TYPE);
		return cfDef;
	}

}
