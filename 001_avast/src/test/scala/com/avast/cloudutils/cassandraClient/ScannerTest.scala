/*
 * Checks three scanners over an embedded keyspace that setUp seeds once: "rows" holds five keys
 * with five one-byte columns each, and "sha" holds four 32-byte keys. Scanner and
 * ColumnsPagingScanner are subclassed to collect what their callbacks receive. ParallelScanner
 * runs three workers, so its callback writes to a concurrent queue.
 */
package com.avast.cloudutils.cassandraClient

import java.util
import java.util.concurrent.ConcurrentLinkedQueue

import com.avast.cloudutils.EmbeddedCassandra
import org.apache.cassandra.thrift.ColumnOrSuperColumn
import org.apache.cassandra.utils.Hex
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object ScannerTest {
  @BeforeClass def setUp(): Unit = {
    EmbeddedCassandra.keyspace("scan_ks", "rows", "sha")
    val client = CassandraWrapper.createConnection("127.0.0.1", "scan_ks")
    // Column col<c> holds the single byte c, so every row has the five columns col1 to col5.
    for (k <- 1 to 5; c <- 1 to 5) CassandraWrapper.setColumn("rows", s"key$k".getBytes, s"col$c".getBytes, Array[Byte](c.toByte), null, client)
    for (k <- keys) CassandraWrapper.setColumn("sha", k, "c".getBytes, "v".getBytes, null, client)
  }

  /** 32-byte keys at the ends of the three ranges that ParallelScanner splits the first byte into. */
  val keys: Seq[Array[Byte]] = Seq("00", "54", "aa", "ff").map(first => Hex.hexToBytes(first + "01" * 31))
}

class ScannerTest {

  @Test
  def scannerPagesThroughAllRows(): Unit = {
    val seen = new util.ArrayList[String]()
    val scanner = new Scanner("127.0.0.1", "scan_ks", "rows", null, null) {
      override protected def onKey(key: Array[Byte], columns: util.List[ColumnOrSuperColumn]): Unit =
        seen.add(new String(key) + ":" + columns.size())
    }
    // A page of 2 rows needs three pages for five keys; the expected list also fixes the order
    // key1 to key5.
    scanner.setPageSize(2)
    scanner.scan()
    assertEquals((1 to 5).map(k => s"key$k:5").asJava, seen)
  }

  @Test
  def columnsPagingScannerReadsColumnsPastOnePage(): Unit = {
    val seen = new util.ArrayList[String]()
    val scanner = new ColumnsPagingScanner("127.0.0.1", "scan_ks", "rows", "key2".getBytes, "key3".getBytes) {
      override protected def onColumn(key: Array[Byte], column: ColumnOrSuperColumn): Unit =
        seen.add(new String(key) + "/" + new String(column.getColumn.getName))
    }
    // Pages of 2 columns take three reads per five-column row; both the start key "key2" and the
    // end key "key3" are included.
    scanner.setColumnsPageSize(2)
    scanner.scan()
    assertEquals((2 to 3).flatMap(k => (1 to 5).map(c => s"key$k/col$c")).asJava, seen)
  }

  /**
   * The timeout keeps a scan that never gives up from hanging the build.
   */
  @Test(timeout = 30000)
  def columnsPagingScannerFailsWhenAPageCannotBeRead(): Unit = {
    var columns = 0
    val scanner = new ColumnsPagingScanner("127.0.0.1", "scan_ks", "rows", "key2".getBytes, "key2".getBytes) {
      columnsPageSize = -1 // the server refuses to read a page of this size
      override protected def onColumn(key: Array[Byte], column: ColumnOrSuperColumn): Unit = columns += 1
    }
    try {
      scanner.scan()
      fail("unreadable page skipped")
    } catch {
      case _: java.io.IOException =>
    }
    // The scan must end in IOException, yet onColumn is still called 5 times, once for each column
    // of key2.
    assertEquals(5, columns)
  }

  @Test
  def parallelScannerCoversEveryFirstByte(): Unit = {
    val seen = new ConcurrentLinkedQueue[String]()
    // Three workers match the three first-byte ranges the keys were picked at the ends of; the
    // assertions follow run() directly, so it is expected to return after every worker is done.
    new ParallelScanner(32, "127.0.0.1", "scan_ks", "sha", 3) {
      override protected def onKey(key: Array[Byte], columns: util.List[ColumnOrSuperColumn]): Unit = seen.add(Hex.bytesToHex(key: _*))
    }.run()
    assertEquals(ScannerTest.keys.map(Hex.bytesToHex(_: _*)).toSet, seen.asScala.toSet)
    // Checking the size as well as the set shows that no key at a range boundary was delivered
    // twice.
    assertEquals(4, seen.size())
  }
}
