/*
 * Tests CSVImport.main, which reads delimited lines from standard input and writes them into the
 * keyspace and column family named by its arguments. System.in is swapped for each run and
 * restored afterwards.
 */
package com.avast.cloudutils.cassandraClient

import java.io.ByteArrayInputStream

import com.avast.cloudutils.EmbeddedCassandra
import org.junit.Assert._
import org.junit.Test

class CSVImportTest {

  @Test
  def importsPlainAndSuperColumnLines(): Unit = {
    EmbeddedCassandra.keyspace("csv_ks", "plain", "super:sup")
    val in = System.in
    try {
      // With key=hexa, the key 0a0b becomes bytes 10, 11. Values are hex as well, so ff becomes
      // byte -1 and 4869 becomes "Hi".
      System.setIn(new ByteArrayInputStream("0a0b;name;4869\n0a0b;size;ff\n".getBytes))
      CSVImport.main(Array("csv_ks", "plain", "batch=1", "delimiter=;", "key=hexa"))
      // Lines for a super column family carry four fields: key, super column, column and value.
      System.setIn(new ByteArrayInputStream("row;sc;name;4869\n".getBytes))
      CSVImport.main(Array("csv_ks", "sup", "batch=10", "delimiter=;", "key=ascii"))
    } finally {
      System.setIn(in)
    }
    val client = CassandraWrapper.createConnection("127.0.0.1", "csv_ks")
    assertArrayEquals("Hi".getBytes, CassandraWrapper.getColumn("plain", Array[Byte](10, 11), "name".getBytes, client))
    assertArrayEquals(Array[Byte](-1), CassandraWrapper.getColumn("plain", Array[Byte](10, 11), "size".getBytes, client))
    assertArrayEquals("Hi".getBytes, CassandraWrapper.getColumn("sup", "row".getBytes, "sc".getBytes, "name".getBytes, client))
  }
}
