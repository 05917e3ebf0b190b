package com.avast.cloudutils.cache

import java.lang.management.ManagementFactory
import javax.management.{Attribute, ObjectName}

import org.junit.Assert._
import org.junit.Test

class LRUCacheTest {

  @Test
  def cacheSizeIsReadAndSetOverJmx(): Unit = {
    val cache = new LRUCache[String, String]("jmx")
    cache.registerJMX(null)
    val server = ManagementFactory.getPlatformMBeanServer
    val name = new ObjectName("com.avast.cloudutils:type=LRUCache-jmx")
    assertEquals(LRUCache.DEFAULT_MAX_SIZE, server.getAttribute(name, "cacheSize"))

    cache.put("a", "1")
    cache.put("b", "2")
    server.setAttribute(name, new Attribute("cacheSize", 1))
    assertEquals(1, cache.getMaxSize)
    assertEquals(1, server.getAttribute(name, "getSize"))
    assertEquals("2", cache.get("b"))
  }

  @Test
  def leastRecentlyUsedEntryIsEvictedAndHitsCounted(): Unit = {
    val cache = new LRUCache[String, String]("lru")
    assertTrue(cache.getHitRatio.isNaN)
    cache.setMaxSize(2)
    cache.put("a", "1")
    cache.put("b", "2")
    assertEquals("1", cache.get("a"))
    cache.put("c", "3")
    assertFalse(cache.contains("b"))
    assertTrue(cache.contains("a"))
    assertNull(cache.get("b"))
    assertEquals(0.5f, cache.getHitRatio, 0f)
    assertEquals(3, cache.getTotalPuts)
  }
}
