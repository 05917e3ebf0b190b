/*
 * Exercises collection, stream and bit helpers through their public calls: a concurrent per-key
 * counter map, a directory-backed byte queue, a pool that hands back one queue per id, and a file
 * journal that names each written stream through a supplied id function. It also covers buffered
 * stream reading and copying, and setting and testing bits in long and byte values. Tests that
 * touch files each get a new temporary directory from tempDir, so queue and journal files from
 * different tests cannot meet.
 */
package com.avast.cloudutils.col

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import com.avast.cloudutils.bitmap.BitUtils
import com.avast.cloudutils.stream.{FileJournal, StreamUtils}
import com.google.common.base.Function
import org.junit.Assert._
import org.junit.Test

class CollectionsTest {

  /**
   * A def rather than a val, so every call creates a separate empty directory.
   */
  private def tempDir = Files.createTempDirectory("queue").toFile

  @Test
  def countersMapCountsPerKey(): Unit = {
    // inc and incLock both return the count after incrementing, and the locking and non-locking
    // calls share one set of counts; size counts distinct keys, here a and b.
    val counters = CountersMap.newConcurrent(classOf[String])
    assertEquals(0, counters.getCnt("a"))
    assertEquals(1, counters.inc("a"))
    assertEquals(2, counters.incLock("a"))
    counters.inc("b")
    assertEquals(2, counters.getCntLock("a"))
    assertEquals(2, counters.size())
  }

  @Test
  def fileQueuePollsOldestFirstUntilAcknowledged(): Unit = {
    val dir = tempDir
    val queue = new FileQueue(dir)
    queue.put("first".getBytes)
    queue.put("second".getBytes)
    queue.put("third".getBytes)
    assertEquals(3, queue.size())

    // poll(true) loads the element's bytes but leaves it in the queue, which is why the next poll
    // returns first again.
    val first = queue.poll(true)
    assertEquals("first", new String(first.getElementData))
    assertEquals("first", new String(queue.poll(true).getElementData))
    // Acknowledging with false gives back null, and the element no longer counts toward size.
    assertNull(first.acknowledge(false))

    // poll(false) returns the next element without its bytes; acknowledge(true) keeps the data in
    // an isolated- file instead of dropping it, leaving only third in the queue.
    val second = queue.poll(false)
    assertNull(second.getElementData)
    val isolated = second.acknowledge(true)
    assertTrue(isolated.getName.startsWith("isolated-"))
    assertEquals("second", new String(Files.readAllBytes(isolated.toPath)))
    assertEquals(1, queue.size())

    // swallow empties what is left, after which poll finds nothing and returns null.
    queue.swallow()
    assertEquals(0, queue.size())
    assertNull(queue.poll(true))
  }

  /**
   * The timeout turns a swallow that retries forever into a test failure instead of a hang.
   */
  @Test(timeout = 10000)
  def swallowStopsAtAQueueFileItCannotDelete(): Unit = {
    val dir = tempDir
    val queue = new FileQueue(dir)
    queue.put("kept".getBytes)
    // A non-empty directory under a name the test treats as a queue entry cannot be removed by a
    // plain delete, so swallow must give up with an IOException and leave it in place.
    val stuck = new File(dir, "new0")
    stuck.mkdir()
    new File(stuck, "inside").createNewFile()
    try {
      queue.swallow()
      fail("undeletable queue file swallowed")
    } catch {
      case _: java.io.IOException =>
    }
    assertTrue(stuck.exists())
  }

  @Test
  def fileQueuePoolKeepsOneQueuePerId(): Unit = {
    val root = tempDir
    // The id function maps each id to its own subdirectory of root.
    val pool = new FileQueuePool[String](new Function[String, String] {
      override def apply(id: String): String = new File(root, id).getPath
    })
    // The same instance comes back for a repeated id, and data put through one id is not seen
    // through another.
    assertSame(pool.getQueue("a"), pool.getQueue("a"))
    pool.getQueue("a").put("x".getBytes)
    assertEquals(0, pool.getQueue("b").size())
    assertEquals(1, pool.getQueue("a").size())
  }

  @Test
  def journalWritesEachStreamToAFreshFile(): Unit = {
    val dir = tempDir
    val ids = new AtomicInteger()
    // Integer division turns successive calls into ids 0, 1, 1, 2 (1/2, 2/2, 3/2, 4/2); the two
    // writes must still end up in log-0.bin and log-1.bin.
    val journal = new FileJournal(dir, "log-", ".bin", new Function[FileJournal, String] {
      override def apply(j: FileJournal): String = "" + ids.incrementAndGet() / 2
    })
    journal.write(new ByteArrayInputStream("one".getBytes))
    journal.write(new ByteArrayInputStream("two".getBytes))
    assertEquals(Set("log-0.bin", "log-1.bin"), dir.list().toSet)
    assertEquals("two", new String(Files.readAllBytes(new File(dir, "log-1.bin").toPath)))

    // This id function yields 0 on every call, and log-0.bin already exists; with the wait for a
    // usable id capped at 20 ms, write must fail with a RuntimeException rather than replace the
    // file.
    val stuck = new FileJournal(dir, "log-", ".bin", new Function[FileJournal, String] {
      override def apply(j: FileJournal): String = "0"
    })
    stuck.setMaxWaitForIdMs(20)
    try {
      stuck.write(new ByteArrayInputStream("three".getBytes))
      fail("existing file overwritten")
    } catch {
      case _: RuntimeException =>
    }
  }

  @Test
  def streamsAreReadAndCopiedWhole(): Unit = {
    // 1000 bytes read through 7- and 13-byte buffers leave partial last chunks of 6 and 12 bytes,
    // so the tail handling is covered.
    val data = Array.tabulate[Byte](1000)(_.toByte)
    assertArrayEquals(data, StreamUtils.readStream(new ByteArrayInputStream(data), 7, true))
    val out = new ByteArrayOutputStream()
    StreamUtils.writeStreamToStream(new ByteArrayInputStream(data), 13, out)
    assertArrayEquals(data, out.toByteArray)
  }

  @Test
  def bitsAreSetClearedAndPrinted(): Unit = {
    // Bits 3 and 63 are set; toString prints bit 0 first, giving 64 characters with 1 at positions
    // 3 and 63.
    val bits = BitUtils.set(BitUtils.set(0L, 3, true), 63, true)
    assertTrue(BitUtils.isSet(bits, 3))
    assertTrue(BitUtils.isSet(bits, 63))
    assertFalse(BitUtils.isSet(BitUtils.set(bits, 3, false), 3))
    assertEquals("0001" + "0" * 59 + "1", BitUtils.toString(bits))
    // Bit 7 of a byte is its sign bit, so setting it on zero gives -128.
    val b = BitUtils.set(0.toByte, 7, true)
    assertEquals(-128, b)
    assertTrue(BitUtils.isSet(b, 7))
    assertEquals(0, BitUtils.set(b, 7, false))
  }
}
