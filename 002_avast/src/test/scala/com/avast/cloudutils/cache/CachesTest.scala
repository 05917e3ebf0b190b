/*
 * Tests ExpirableCache through Counting, whose loads return the key followed by a running load
 * number so each reload is visible. It also covers the file spillers, hit counting in GuardedMap,
 * Equivalence grouping and HashableByteArray equality.
 */
package com.avast.cloudutils.cache

import java.io.File
import java.nio.file.Files
import java.util
import java.util.concurrent.atomic.AtomicInteger

import com.google.common.base.Function
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class CachesTest {

  /**
   * Each load appends the next count to the key, so "k1" marks the first load and "k2" the second.
   */
  class Counting(ttl: Long, loadOnlyIfExpired: Boolean) extends ExpirableCache[String, String](ttl, null, 0f, loadOnlyIfExpired, 2) {
    val loads = new AtomicInteger()
    override protected def loadValue(key: String): String = key + loads.incrementAndGet()
  }

  @Test
  def expirableCacheReloadsAfterTheTtl(): Unit = {
    val cache = new Counting(50, false)
    assertEquals("k1", cache.get("k", true))
    assertEquals("k1", cache.get("k", true))
    // 80 ms is past the 50 ms ttl. A get with false still returns the expired "k1", and only the
    // get with true reloads to "k2".
    Thread.sleep(80)
    assertEquals("k1", cache.get("k", false))
    assertEquals("k2", cache.get("k", true))
  }

  @Test
  def loadOnlyIfExpiredDefersTheFirstLoad(): Unit = {
    val cache = new Counting(10000, true)
    // With loadOnlyIfExpired the first getEntry does not load: the entry is deferred with a null
    // value. refresh does the load, and the following get returns "k1" with no second load.
    val entry = cache.getEntry("k", true)
    assertTrue(entry.isDeferred)
    assertNull(entry.getValue)
    assertEquals("k1", entry.refresh().getValue)
    assertEquals("k1", cache.get("k", true))
  }

  @Test
  def foreachVisitsEveryEntry(): Unit = {
    val cache = new Counting(10000, false)
    for (i <- 1 to 20) cache.put("k" + i, "v" + i)
    // Synchronized so the set stays correct if foreach runs the function on several threads.
    val seen = util.Collections.synchronizedSet(new util.HashSet[String]())
    cache.foreach(new Function[util.Map.Entry[String, ExpirableCache[String, String]#ExpirableEntry], Void] {
      override def apply(e: util.Map.Entry[String, ExpirableCache[String, String]#ExpirableEntry]): Void = { seen.add(e.getValue.getValue); null }
    })
    assertEquals((1 to 20).map("v" + _).toSet, seen.asScala.toSet)
    // An exception thrown by the function must reach the caller of foreach rather than being lost.
    try {
      cache.foreach(new Function[util.Map.Entry[String, ExpirableCache[String, String]#ExpirableEntry], Void] {
        override def apply(e: util.Map.Entry[String, ExpirableCache[String, String]#ExpirableEntry]): Void =
          if (e.getValue.getValue == "v5") throw new IllegalStateException("v5") else null
      })
      fail("a failing callback went unreported")
    } catch {
      case e: IllegalStateException => assertEquals("v5", e.getMessage)
    }
  }

  @Test
  def spillersWriteEveryEntry(): Unit = {
    val dir = Files.createTempDirectory("spill").toFile
    new FileTextSpiller[String](dir.getPath + "/text-", "UTF-8") {
      override protected def entryToString(e: String): String = e + "\n"
    }.spillToFile(util.Arrays.asList("a", "b"))
    new FileBytesSpiller[String](dir.getPath + "/bytes-") {
      override protected def entryToBytes(e: String): Array[Byte] = e.getBytes
    }.spillToFile(util.Arrays.asList("c", "d"))
    // Each spiller picks the rest of its file name, so the file is found by its prefix.
    def content(prefix: String) = new String(Files.readAllBytes(dir.listFiles().find(_.getName.startsWith(prefix)).get.toPath))
    assertEquals("a\nb\n", content("text-"))
    // The bytes spiller writes entries back to back with no separator, so "c" and "d" give "cd".
    assertEquals("cd", content("bytes-"))
  }

  @Test
  def guardedMapCountsHitsOfNonNullValues(): Unit = {
    val map = new GuardedMap[String, String]()
    map.put("a", "1")
    map.put("n", null)
    assertEquals("1", map.get("a"))
    assertNull(map.get("n"))
    assertNull(map.get("missing"))
    // Only the get of "a" counts as a hit: the null value and the missing key do not. The null
    // entry still counts toward the size of 2.
    assertEquals(1, map.getHits)
    assertEquals(2, map.getSize)
  }

  @Test
  def equivalenceClassesFollowTheFunctionFromEachUnusedElement(): Unit = {
    val byDistance = new Equivalence[Integer](new Equivalence.EquivalenceFunction[Integer] {
      override def isEquivalent(a: Integer, b: Integer): Boolean = math.abs(a - b) <= 1
    })
    val classes = byDistance.getEquivalenceClasses(util.Arrays.asList[Integer](1, 2, 3, 10))
    // From 1, the element 2 joins (distance 1). 3 is within 1 of 2 but not of 1, and it still
    // starts its own class, so members are compared with the element that opened the class, not
    // chained. 10 stands alone.
    assertEquals(List(List(1, 2), List(3), List(10)), classes.asScala.map(_.asScala.map(_.intValue).toList).toList)
  }

  @Test
  def hashableByteArraysCompareByContent(): Unit = {
    val set = new util.HashSet[HashableByteArray]()
    set.add(HashableByteArray.fromBytes(Array[Byte](1, 2)))
    assertTrue(set.contains(new HashableByteArray(Array[Byte](1, 2))))
    // Content decides equality, so the same bytes in another order are a different key.
    assertFalse(set.contains(new HashableByteArray(Array[Byte](2, 1))))
  }
}
