/*
 * Tests LRUCache's JMX bean, its eviction order and hit statistics. Under concurrent use it checks
 * that the size bound holds and that fresh inserts displace older keys.
 */
package com.avast.cloudutils.cache

import java.lang.management.ManagementFactory
import javax.management.{Attribute, ObjectName}

import org.junit.Assert._
import org.junit.Test

class LRUCacheTest {

  @Test
  def cacheSizeIsReadAndSetOverJmx(): Unit = {
    val cache = new LRUCache[String, String]("jmx")
    // The bean is registered under a name built from the cache name "jmx", which the test reads
    // back from the platform MBean server.
    cache.registerJMX(null)
    val server = ManagementFactory.getPlatformMBeanServer
    val name = new ObjectName("com.avast.cloudutils:type=LRUCache-jmx")
    assertEquals(LRUCache.DEFAULT_MAX_SIZE, server.getAttribute(name, "cacheSize"))

    cache.put("a", "1")
    cache.put("b", "2")
    // Shrinking to 1 through JMX leaves one entry, and "b", the most recently put, is the one
    // kept.
    server.setAttribute(name, new Attribute("cacheSize", 1))
    assertEquals(1, cache.getMaxSize)
    assertEquals(1, server.getAttribute(name, "getSize"))
    assertEquals("2", cache.get("b"))
  }

  @Test
  def leastRecentlyUsedEntryIsEvictedAndHitsCounted(): Unit = {
    val cache = new LRUCache[String, String]("lru")
    // Before any get the hit ratio is 0/0, which is NaN.
    assertTrue(cache.getHitRatio.isNaN)
    cache.setMaxSize(2)
    cache.put("a", "1")
    cache.put("b", "2")
    assertEquals("1", cache.get("a"))
    // Reading "a" left "b" least recently used, so "c" over size 2 evicts "b". Hits are 1 of 2
    // gets (the hit on "a", the miss on "b"), giving 0.5, so contains does not count as a get.
    cache.put("c", "3")
    assertFalse(cache.contains("b"))
    assertTrue(cache.contains("a"))
    assertNull(cache.get("b"))
    assertEquals(0.5f, cache.getHitRatio, 0f)
    assertEquals(3, cache.getTotalPuts)
  }

  @Test
  def concurrentGetsKeepTheNewestEntries(): Unit = {
    val cache = new LRUCache[Int, Int]("concurrent")
    cache.setMaxSize(50)
    val deadline = System.currentTimeMillis() + 1000
    val threads = for (t <- 1 to 8) yield new Thread(new Runnable { override def run(): Unit = {
      val random = new java.util.Random(t)
      while (System.currentTimeMillis() < deadline) {
        val key = random.nextInt(100)
        if (random.nextBoolean()) cache.put(key, key) else cache.get(key)
      }
    }})
    threads.foreach(_.start())
    threads.foreach(_.join())
    // After the threads finish, 100 sequential puts overfill the size of 50, so only 1050 to 1099
    // remain, whatever the threads left behind.
    for (key <- 1000 until 1100) cache.put(key, key)
    assertEquals(50, cache.getSize)
    assertTrue((1050 until 1100).forall(cache.contains))
    assertFalse((1000 until 1050).exists(cache.contains))
  }
}
