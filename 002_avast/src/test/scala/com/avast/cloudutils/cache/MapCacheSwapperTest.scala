package com.avast.cloudutils.cache

import java.util.concurrent.ConcurrentHashMap

import org.junit.Assert._
import org.junit.Test

class MapCacheSwapperTest {

  class Counting extends MapCacheSwapper[String, String](new ConcurrentHashMap[String, String](),
    new ConcurrentHashMap[String, String](), 0, 1, 2) {
    override protected def createEntry(key: String, args: Array[AnyRef]): String = key.toUpperCase
    override protected def processBackCache(oldCache: java.util.Map[String, String]): Unit = ()
    def entry(key: String): String = getOrCreateEntry(key)
  }

  @Test
  def entryPastTheSizeIsRefused(): Unit = {
    val swapper = new Counting
    assertEquals("A", swapper.entry("a"))
    assertEquals("B", swapper.entry("b"))
    assertEquals("A", swapper.entry("a"))
    try {
      swapper.entry("c")
      fail("third entry accepted")
    } catch {
      case _: CacheSizeExceededException =>
    }
  }
}
