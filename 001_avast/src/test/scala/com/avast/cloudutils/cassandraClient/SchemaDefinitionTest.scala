package com.avast.cloudutils.cassandraClient

import java.util

import com.avast.cloudutils.EmbeddedCassandra
import org.apache.cassandra.thrift.{CfDef, KsDef}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SchemaDefinitionTest {

  private val schema = new SchemaDefinition {
    override def getKeySpaces: util.List[KsDef] =
      util.Arrays.asList(new KsDef("schema_ks", "org.apache.cassandra.locator.SimpleStrategy", new util.ArrayList[CfDef]()).setReplication_factor(1))
    override def getColumnFamilies: util.List[CfDef] = util.Arrays.asList(
      SchemaDefinition.createCfDef("schema_ks", "names", SchemaDefinition.COMPARATOR_TYPE_UTF8, "plain"),
      SchemaDefinition.createSuperCfDef("schema_ks", "groups", SchemaDefinition.COMPARATOR_TYPE_ASCII, SchemaDefinition.COMPARATOR_TYPE_LONG, "super"))
  }

  @Test
  def createsKeyspaceAndColumnFamiliesOnce(): Unit = {
    EmbeddedCassandra.start()
    val client = CassandraWrapper.createConnection("127.0.0.1", null)
    schema.createSchema(client)
    schema.createSchema(client)
    val cfs = client.describe_keyspace("schema_ks").getCf_defs.asScala.map(cf => cf.getName -> cf.getColumn_type).toMap
    assertEquals(Map("names" -> "Standard", "groups" -> "Super"), cfs)
    assertTrue(SchemaDefinition.describeKeyspaces(client).containsKey("schema_ks"))
  }
}
