/*
 * Tests the offline sstable tools against files the embedded server writes: the text dump,
 * snapshot restore, scanner, overlap check, merger and ByteString comparator. setUp fills dump_ks
 * with a plain row holding a tombstone, super columns with one deleted subcolumn, a leveled column
 * family and two generations of plain rows. It then flushes, waits for compaction to settle and
 * snapshots sup. The command-line tools run in a child JVM through run and read the data directory
 * under target/cassandra. Merger and the overlap check run in process.
 */
package com.avast.cloudutils.cassandra.dump

import java.io.File
import java.nio.ByteBuffer

import com.avast.cloudutils.EmbeddedCassandra
import com.avast.cloudutils.cassandraClient.CassandraWrapper
import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer
import com.google.protobuf.ByteString
import org.apache.cassandra.db.IColumn
import org.apache.cassandra.db.compaction.CompactionManager
import org.apache.cassandra.io.sstable.SSTableIdentityIterator
import org.apache.cassandra.service.StorageService
import org.apache.cassandra.thrift.{CfDef, ColumnPath, ConsistencyLevel}
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

/** Sstables written by the embedded Cassandra 1.1 and read offline by the dump tools. */
object DumpToolsTest {
  val data = "target/cassandra/data/dump_ks/"
  /**
   * This is a var filled by setUp, so the dump test can expect the exact timestamp written.
   */
  var plainTimestamp = 0L

  @BeforeClass def setUp(): Unit = {
    EmbeddedCassandra.keyspace("dump_ks", "plain", "super:sup", "super:restored")
    val client = CassandraWrapper.createConnection("127.0.0.1", "dump_ks")
    client.system_add_column_family(new CfDef("dump_ks", "lvl").setCompaction_strategy("LeveledCompactionStrategy"))

    plainTimestamp = CassandraWrapper.getTimeStamp
    // Row 0102 gets three columns, all at one timestamp.
    CassandraWrapper.setColumn("plain", Array[Byte](1, 2), null, Array[Byte](10, 11), "value".getBytes, plainTimestamp, null, client)
    CassandraWrapper.setColumn("plain", Array[Byte](1, 2), null, Array[Byte](9), "short".getBytes, plainTimestamp, null, client)
    CassandraWrapper.setColumn("plain", Array[Byte](1, 2), null, Array[Byte](12, 13), "gone".getBytes, plainTimestamp, null, client)
    // The 0c0d column is removed at timestamp + 1, so its tombstone is newer than the value and
    // the column is dead.
    client.remove(ByteBuffer.wrap(Array[Byte](1, 2)), new ColumnPath("plain").setColumn(Array[Byte](12, 13)),
      plainTimestamp + 1, ConsistencyLevel.ONE)

    // 3 keys × 2 super columns × 2 subcolumns give 12 subcolumns, with values such as "k1-sc1-a".
    // The removal below leaves 11 of them live.
    for (k <- Seq("k1", "k2", "k3"); sc <- Seq("sc1", "sc2"); c <- Seq("a", "b"))
      CassandraWrapper.setColumn("sup", k.getBytes, sc.getBytes, c.getBytes, s"$k-$sc-$c".getBytes, null, client)
    client.remove(ByteBuffer.wrap("k3".getBytes), new ColumnPath("sup").setSuper_column("sc1".getBytes).setColumn("b".getBytes),
      CassandraWrapper.getTimeStamp, ConsistencyLevel.ONE)

    for (k <- 1 to 3) CassandraWrapper.setColumn("lvl", s"key$k".getBytes, "col".getBytes, "v".getBytes, null, client)
    // Each pass is followed by a flush, giving two plain sstables. The first holds m1–m3 as "old",
    // along with row 0102. The second holds m1, m2 and m4 as "new", one tick later. Their key
    // ranges overlap, which the overlap and merge tests rely on.
    for ((keys, value, ts) <- Seq((1 to 3, "old", plainTimestamp), (Seq(1, 2, 4), "new", plainTimestamp + 1))) {
      for (k <- keys) CassandraWrapper.setColumn("plain", s"m$k".getBytes, null, "c".getBytes, value.getBytes, ts, null, client)
      StorageService.instance.forceTableFlush("dump_ks", "plain")
    }
    StorageService.instance.forceTableFlush("dump_ks", "lvl", "sup")
    StorageService.instance.forceTableFlush("system")
    // Polls until no compaction is pending or running, so the data files the tests list stay
    // fixed.
    while (CompactionManager.instance.getPendingTasks > 0 || CompactionManager.instance.getActiveCompactions > 0) Thread.sleep(100)
    // The snapshot lands under sup/snapshots/snap, which is the input of the restore test.
    StorageService.instance.takeColumnFamilySnapshot("dump_ks", "sup", "snap")
  }

  /** Runs a program's main in its own JVM, as its README command does, and returns what it printed. */
  def run(main: Class[_], args: String*): String = {
    // The child JVM gets the test's own classpath, so it sees the same classes.
    val command = Seq("java", "--add-opens=java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), main.getName) ++ args
    val process = new ProcessBuilder(command: _*).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // All of stdout is read before waitFor, so a child that writes more than the pipe holds cannot
    // block forever.
    val out = scala.io.Source.fromInputStream(process.getInputStream).mkString
    assertEquals(0, process.waitFor())
    out
  }

  def dataFiles(cf: String): Seq[String] = new File(data + cf).listFiles().map(_.getPath).filter(_.endsWith("-Data.db")).sorted.toSeq

  def dataFile(cf: String): String = new File(data + cf).listFiles().map(_.getPath).filter(_.endsWith("-Data.db")).head
}

class DumpToolsTest {
  import DumpToolsTest._

  @Test
  def ssTableToTxtPrintsLiveColumnsWithNamesOfTwoOrMoreBytes(): Unit = {
    val printed = run(classOf[SSTableToTxt], dataFiles("plain").head).trim
    // Exactly one line is expected. Column 09 has a one-byte name, 0c0d is deleted, and the m
    // rows' column "c" also has a one-byte name. The value is printed as URL-safe Base64.
    assertEquals("0102,0a0b," + plainTimestamp + "," + Base64.encodeBase64URLSafeString("value".getBytes), printed)
  }

  @Test
  def restoreWritesEveryLiveSubcolumnOfTheSnapshot(): Unit = {
    run(classOf[RestoreSCFromSnapshot], data + "sup/snapshots/snap", "127.0.0.1", "dump_ks", "restored")
    val client = CassandraWrapper.createConnection("127.0.0.1", "dump_ks")
    // Checks the 11 subcolumns that were still live when the snapshot was taken.
    for (k <- Seq("k1", "k2", "k3"); sc <- Seq("sc1", "sc2"); c <- Seq("a", "b") if (k, sc, c) != ("k3", "sc1", "b"))
      assertEquals(s"$k-$sc-$c", new String(CassandraWrapper.getColumn("restored", k.getBytes, sc.getBytes, c.getBytes, client)))
    // a subcolumn deleted before the snapshot stays deleted
    assertNull(CassandraWrapper.getColumn("restored", "k3".getBytes, "sc1".getBytes, "b".getBytes, client))
  }

  @Test
  def scannerEmitterCountsTheKeysOfEveryGeneration(): Unit = {
    val printed = run(classOf[ScannerEmitter], "dump_ks", "lvl", "1000000", data + "lvl/")
    val file = new File(dataFiles("lvl").head).getName
    assertTrue(printed, printed.contains("scanning: " + file + ". scanned: 0 files, 0 keys, 0 columns"))
    // Only one file is expected to be scanned, since lvl was flushed once.
    assertEquals(1, "scanning: ".r.findAllIn(printed).size)
  }

  @Test
  def overlappingFindsSstablesWithSharedKeyRanges(): Unit = {
    val dataDir = classOf[ScannerEmitter].getDeclaredField("dataDir")
    dataDir.setAccessible(true)
    // The static dataDir of ScannerEmitter is cleared by reflection before overlapping is called
    // with full paths.
    dataDir.set(null, "")
    assertTrue(ScannerEmitter.overlapping(dataFiles("plain").toArray))
    assertFalse(ScannerEmitter.overlapping(Array(dataFiles("sup").head, dataFiles("lvl").head)))
  }

  @Test
  def mergerKeepsTheNewerColumnOfKnownRowsOnly(): Unit = {
    // The destructuring needs exactly two plain data files. Sorted order must put the first flush
    // first.
    val Seq(older, newer) = dataFiles("plain")
    val merger = new Merger()
    SSTableExport.scan(older, new RowHandler {
      // Only m1 and m3 of the older file enter the merger.
      override def onKey(key: ByteString, row: SSTableIdentityIterator): Unit = if (Set("m1", "m3").contains(key.toStringUtf8)) merger.insert(key, row)
    })
    SSTableExport.scan(newer, new RowHandler {
      // m1 takes the newer value "new", while m2 and m4 are not in the merger and are dropped. m3
      // keeps "old", which leaves 2 rows and 2 columns.
      override def onKey(key: ByteString, row: SSTableIdentityIterator): Unit = merger.mergeWithExisting(key, row)
    })
    assertEquals(2, merger.getNumRows)
    assertEquals(2, merger.getNumColumns)
    // targetMap is private, so it is read by reflection.
    val rows = classOf[Merger].getDeclaredField("targetMap")
    rows.setAccessible(true)
    val merged = rows.get(merger).asInstanceOf[java.util.Map[ByteString, java.util.Map[ByteString, IColumn]]]
    def value(key: String) = new String(BytesArraySerializer.fromBB(merged.get(ByteString.copyFromUtf8(key)).get(ByteString.copyFromUtf8("c")).value()))
    assertEquals("new", value("m1"))
    assertEquals("old", value("m3"))
    merger.clear()
    assertEquals(0, merger.getNumRows)
  }

  @Test
  def byteStringsCompareBytesSignedAndShorterFirst(): Unit = {
    val cmp = ByteStringComparator.INSTANCE
    // -128 sorts before 1 because bytes are compared signed. Compared unsigned, 0x80 would sort
    // after 0x01.
    assertTrue(cmp.compare(ByteString.copyFrom(Array[Byte](-128)), ByteString.copyFrom(Array[Byte](1))) < 0)
    assertTrue(cmp.compare(ByteString.copyFromUtf8("ab"), ByteString.copyFromUtf8("abc")) < 0)
    assertEquals(0, cmp.compare(ByteString.copyFromUtf8("ab"), ByteString.copyFromUtf8("ab")))
  }
}
