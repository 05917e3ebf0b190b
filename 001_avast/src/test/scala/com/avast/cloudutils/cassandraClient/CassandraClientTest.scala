/*
 * Tests CassandraClient, a Thrift client with row, column, super column, counter and schema calls,
 * together with its line-based terminal and the example program. The companion creates client_ks
 * and its four column families once. Each test instance then opens its own client on that
 * keyspace. printed captures standard output while feeding a given standard input, for the
 * terminal, schema and example tests.
 */
package com.avast.cloudutils.cassandraClient

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}
import java.nio.ByteBuffer

import com.avast.cloudutils.EmbeddedCassandra
import org.apache.cassandra.thrift.{CfDef, Column, CounterColumn}
import org.apache.cassandra.utils.Pair
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object CassandraClientTest {
  @BeforeClass def setUp(): Unit = {
    EmbeddedCassandra.start()
    // The client is opened with a null keyspace, creates client_ks, and switches to it before
    // adding column families.
    val client = new CassandraClient(null, "127.0.0.1", 9160, 5000)
    client.createKeyspace("client_ks")
    client.setActiveKeyspace("client_ks")
    client.system_add_column_family(new CfDef("client_ks", "plain"))
    client.system_add_column_family(new CfDef("client_ks", "sup").setColumn_type("Super"))
    // A default validation class of CounterColumnType makes counts a counter column family.
    client.system_add_column_family(new CfDef("client_ks", "counts").setDefault_validation_class("CounterColumnType"))
    client.system_add_column_family(new CfDef("client_ks", "term"))
  }

  /** What the code prints to standard output while it reads the given standard input. */
  def printed(input: String)(code: => Unit): String = {
    val (in, out) = (System.in, System.out)
    val buffer = new ByteArrayOutputStream()
    System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")))
    System.setOut(new PrintStream(buffer, true, "UTF-8"))
    // Both streams are restored in finally even if the code throws. Autoflush on the PrintStream
    // means everything written is in the buffer when it is read.
    try code finally {
      System.setIn(in)
      System.setOut(out)
    }
    buffer.toString("UTF-8")
  }
}

class CassandraClientTest {

  /**
   * JUnit 4 creates a new instance for each test, so each test gets a fresh client whose commit
   * counter starts from zero.
   */
  private val client = new CassandraClient("client_ks", "127.0.0.1", 9160, 5000)

  private def bytes(s: String) = s.getBytes("UTF-8")

  private def names(row: java.util.List[NameValue]) = row.asScala.map(nv => CassandraClient.fromByteBuffer(nv.name)).toList

  @Test
  def writesAndReadsARow(): Unit = {
    client.setColumn("plain", "row1", "name", null, ByteBuffer.wrap(bytes("value")))
    val row = client.getRow("plain", "row1")
    assertEquals(List("name"), names(row))
    assertEquals("value", CassandraClient.fromByteBuffer(row.get(0).value))
    // getColumn takes the column family, key, column name and super column name, with null here
    // for a plain column.
    assertArrayEquals(bytes("value"), client.getColumn("plain", bytes("row1"), bytes("name"), null))
    assertNull(client.getColumn("plain", bytes("row1"), bytes("missing"), null))
  }

  @Test
  def setColumnsDirectAndBatchedCountsCommits(): Unit = {
    val columns = CassandraClient.createColumns(Pair.create(bytes("a"), bytes("1")), Pair.create(bytes("b"), bytes("2")))
    client.setColumns("plain", "direct", columns, true)
    assertEquals(2, client.getColumnsCount("plain", bytes("direct")).intValue)
    // The direct write counts as one commit.
    assertEquals(1L, client.getCommitsCounter)

    client.setColumns("plain", "batched", columns, false)
    // With false, the columns wait in the client until flush and are not yet in the row.
    assertEquals(0, client.getColumnsCount("plain", bytes("batched")).intValue)
    client.flush()
    assertEquals(List("a", "b"), names(client.getRow("plain", "batched")))
    // The flush is the second commit.
    assertEquals(2L, client.getCommitsCounter)
  }

  @Test
  def sliceRangeStaysWithinItsColumns(): Unit = {
    for (c <- Seq("colour", "price", "stone")) client.setColumn("plain", "gem", c, null, ByteBuffer.wrap(bytes(c)))
    // Both ends of the range are included. "colour" sorts before "price" and is left out, and the
    // limit of 10 is not reached.
    val slice = client.getSliceRangeWithSuperColumns("plain", bytes("gem"), bytes("price"), bytes("stone"), 10)
    assertEquals(List("price", "stone"), slice.asScala.map(c => new String(c.getColumn.getName)).toList)
  }

  @Test
  def superColumnsAreWrittenReadAndDeleted(): Unit = {
    val columns = CassandraClient.createColumns(Pair.create(bytes("x"), bytes("1")), Pair.create(bytes("y"), bytes("2")))
    client.setColumns("sup", bytes("srow"), bytes("sc1"), columns, true)
    client.setColumns("sup", bytes("srow"), bytes("sc2"), columns, true)
    // Unlike setColumns, getColumn takes the column name before the super column name.
    assertArrayEquals(bytes("2"), client.getColumn("sup", bytes("srow"), bytes("y"), bytes("sc1")))

    client.deleteColumn("sup", "srow", "sc1", "x")
    assertNull(client.getColumn("sup", bytes("srow"), bytes("x"), bytes("sc1")))
    assertArrayEquals(bytes("2"), client.getColumn("sup", bytes("srow"), bytes("y"), bytes("sc1")))
    // without a super column name the column name names the super column
    client.deleteColumn("sup", "srow", null, "sc1")
    val left = client.getRowWithSuperColumns("sup", bytes("srow")).asScala.map(c => new String(c.getSuper_column.getName))
    assertEquals(List("sc2"), left.toList)
  }

  @Test
  def deletesColumnsAndRows(): Unit = {
    val columns = CassandraClient.createColumns(Pair.create(bytes("a"), bytes("1")), Pair.create(bytes("b"), bytes("2")))
    client.setColumns("plain", "del", columns, true)
    client.deleteColumn("plain", "del", null, "a")
    assertEquals(List("b"), names(client.getRow("plain", "del")))
    client.deleteRow("plain", "del")
    assertEquals(0, client.getColumnsCount("plain", bytes("del")).intValue)
  }

  @Test
  def columnWithTtlExpires(): Unit = {
    // The last argument is a TTL of 1 second, and the sleep below waits 2.1 seconds, well past it.
    client.setColumn("plain", "ttl", "short", null, ByteBuffer.wrap(bytes("v")), 1)
    assertArrayEquals(bytes("v"), client.getColumn("plain", bytes("ttl"), bytes("short"), null))
    Thread.sleep(2100)
    assertNull(client.getColumn("plain", bytes("ttl"), bytes("short"), null))
  }

  @Test
  def rangeOfRowsStartsAtTheKey(): Unit = {
    for (k <- Seq("range1", "range2", "range3")) client.setColumn("plain", k, "c", null, ByteBuffer.wrap(bytes(k)))
    // The range starts at range2 and returns at most 2 rows.
    val rows = client.getRangeOfRows("plain", "range2", 2).asScala.map(ks => new String(ks.getKey))
    assertEquals(List("range2", "range3"), rows.toList)
  }

  @Test
  def countersAddUp(): Unit = {
    val inc = java.util.Arrays.asList(new CounterColumn(ByteBuffer.wrap(bytes("hits")), 2))
    client.setCounterColumns("counts", bytes("page"), null, inc, true)
    client.setCounterColumns("counts", bytes("page"), null, inc, true)
    // Each call adds 2 to "hits", so two calls make 4.
    assertEquals(4L, client.getCounter("counts", bytes("page"), bytes("hits"), null).longValue)
    try {
      // Counters inside a super column are rejected with NotImplementedException.
      client.setCounterColumns("counts", bytes("page"), bytes("sc"), inc, true)
      fail("counter in a super column accepted")
    } catch {
      case _: org.apache.commons.lang.NotImplementedException =>
    }
  }

  @Test
  def schemaSettlesAfterAChange(): Unit = {
    // The schema version returned here is what validateSchemaIsSettled waits on.
    val version = client.getClient.system_add_column_family(new CfDef("client_ks", "later"))
    val output = CassandraClientTest.printed("")(client.validateSchemaIsSettled(version))
    assertTrue(output, output.contains("schemas agree across the cluster"))
    assertTrue(client.describe_keyspace("client_ks").getCf_defs.asScala.exists(_.getName == "later"))
  }

  @Test
  def terminalRunsOneCommandALine(): Unit = {
    val output = CassandraClientTest.printed("use client_ks\nset term r1 c1 hello\nget term r1\ncount term r1\ndel term r1\ncount term r1\nbogus\n") {
      CassandraClient.main(Array("127.0.0.1", "9160"))
    }
    val lines = output.split("\n").toList
    // The first printed line is not checked. The next six answer the commands one each: use, set,
    // get, count 1, del, and count 0 after the delete.
    assertEquals(List("using client_ks", "set c1", "c1=hello", "1", "deleted r1", "0"), lines.slice(1, 7))
    // The unknown command "bogus" makes the terminal print its command list.
    assertTrue(output, lines(7).startsWith("commands: describe"))
  }

  @Test
  def exampleListsKeyspacesAndColumnFamilies(): Unit = {
    val output = CassandraClientTest.printed("")(CassandraClientExample.main(Array()))
    assertTrue(output, output.contains("---keyspace client_ks\n"))
    assertTrue(output, output.contains("------cf: plain\n"))
  }

  @Test
  def bytesToHexKeepsLeadingZeros(): Unit = {
    // Each byte becomes two lowercase hex digits: 0 gives 00, 15 gives 0f and -1 gives ff. An
    // empty array gives an empty string.
    assertEquals("000fff", CassandraClient.bytes2HexString(Array[Byte](0, 15, -1)))
    assertEquals("", CassandraClient.bytes2HexString(Array[Byte]()))
  }
}
