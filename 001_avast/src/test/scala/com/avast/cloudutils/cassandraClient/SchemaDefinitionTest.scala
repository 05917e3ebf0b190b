/*
 * Tests that SchemaDefinition.createSchema builds keyspaces and column families from a definition,
 * skips what already exists, and creates a family in the keyspace it names even when that name
 * exists elsewhere. The schema helper supplies keyspaces using SimpleStrategy with replication
 * factor 1 and no families, so the families come only from getColumnFamilies.
 */
package com.avast.cloudutils.cassandraClient

import java.util

import com.avast.cloudutils.EmbeddedCassandra
import org.apache.cassandra.thrift.{CfDef, KsDef}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SchemaDefinitionTest {

  private def schema(keyspaces: Seq[String], columnFamilies: CfDef*) = new SchemaDefinition {
    override def getKeySpaces: util.List[KsDef] = keyspaces.map(ks =>
      new KsDef(ks, "org.apache.cassandra.locator.SimpleStrategy", new util.ArrayList[CfDef]()).setReplication_factor(1)).asJava
    override def getColumnFamilies: util.List[CfDef] = columnFamilies.asJava
  }

  @Test
  def createsKeyspaceAndColumnFamiliesOnce(): Unit = {
    EmbeddedCassandra.start()
    // Connects without a keyspace, since schema_ks does not exist yet.
    val client = CassandraWrapper.createConnection("127.0.0.1", null)
    val definition = schema(Seq("schema_ks"),
      SchemaDefinition.createCfDef("schema_ks", "names", SchemaDefinition.COMPARATOR_TYPE_UTF8, "plain"),
      SchemaDefinition.createSuperCfDef("schema_ks", "groups", SchemaDefinition.COMPARATOR_TYPE_ASCII, SchemaDefinition.COMPARATOR_TYPE_LONG, "super"))
    definition.createSchema(client)
    // The second call must succeed and add nothing, as the map below holds just the two families.
    definition.createSchema(client)
    val cfs = client.describe_keyspace("schema_ks").getCf_defs.asScala.map(cf => cf.getName -> cf.getColumn_type).toMap
    // "Standard" and "Super" are the column types Cassandra reports for families made by
    // createCfDef and createSuperCfDef.
    assertEquals(Map("names" -> "Standard", "groups" -> "Super"), cfs)
    assertTrue(SchemaDefinition.describeKeyspaces(client).containsKey("schema_ks"))
  }

  @Test
  def familyOfAnExistingNameIsCreatedInAnotherKeyspace(): Unit = {
    EmbeddedCassandra.keyspace("events_a", "events")
    val client = CassandraWrapper.createConnection("127.0.0.1", null)
    // "events_a" already has a family named "events". The definition lists both keyspaces but asks
    // for "events" only in events_b, and the check shows it lands there alone.
    schema(Seq("events_a", "events_b"), SchemaDefinition.createCfDef("events_b", "events", SchemaDefinition.COMPARATOR_TYPE_UTF8, "b"))
      .createSchema(client)
    assertEquals(List("events"), client.describe_keyspace("events_b").getCf_defs.asScala.map(_.getName).toList)
  }
}
