package com.avast.cloudutils.cassandraClient

import java.nio.ByteBuffer

import com.avast.cloudutils.EmbeddedCassandra
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object CassandraClientTest {
  @BeforeClass def setUp(): Unit = EmbeddedCassandra.keyspace("client_ks", "plain", "super:sup")
}

class CassandraClientTest {

  @Test
  def writesAndReadsARow(): Unit = {
    val client = new CassandraClient("client_ks", "127.0.0.1", 9160, 5000)
    client.setColumn("plain", "row1", "name", null, ByteBuffer.wrap("value".getBytes))
    val row = client.getRow("plain", "row1")
    assertEquals(1, row.size())
    assertEquals("name", CassandraClient.fromByteBuffer(row.get(0).name))
    assertEquals("value", CassandraClient.fromByteBuffer(row.get(0).value))
  }
}
