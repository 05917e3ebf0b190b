/*
 * Tests MapCacheSwapper and ListCacheSwapper through small subclasses whose swaps the test starts
 * by calling run(). Uppercase makes each entry from its key and queues a copy of every back cache
 * it processes before clearing it. It can also refuse the swap through doNotSwap.
 */
package com.avast.cloudutils.cache

import java.util
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue, TimeUnit}

import org.junit.Assert._
import org.junit.Test

class CacheSwapperTest {

  /**
   * The last argument differs between the swappers here (2 and 1) and matches how many entries
   * each test accepts before refusing one.
   */
  class Uppercase(swap: Boolean) extends MapCacheSwapper[String, String](new ConcurrentHashMap[String, String](),
    new ConcurrentHashMap[String, String](), 0, 1, 2) {
    val processed = new LinkedBlockingQueue[util.Map[String, String]]()
    override protected def createEntry(key: String, args: Array[AnyRef]): String = key.toUpperCase
    override protected def processBackCache(oldCache: util.Map[String, String]): Unit = {
      // A copy is queued because the map is cleared right after.
      processed.add(new util.HashMap(oldCache))
      oldCache.clear()
      if (!swap) doNotSwap()
    }
    def entry(key: String): String = getOrCreateEntry(key)
  }

  @Test
  def entryPastTheSizeIsRefused(): Unit = {
    val swapper = new Uppercase(true)
    assertEquals("A", swapper.entry("a"))
    assertEquals("B", swapper.entry("b"))
    // A key already cached is served again without counting against the size.
    assertEquals("A", swapper.entry("a"))
    try {
      swapper.entry("c")
      fail("third entry accepted")
    } catch {
      case _: CacheSizeExceededException =>
    }
  }

  @Test
  def scheduledSwapHandsTheFrontCacheToProcessing(): Unit = {
    val swapper = new Uppercase(true)
    swapper.entry("a")
    swapper.run()
    // After run, the queued copy holds the entry and the front cache is empty, so the filled map
    // was moved to the back.
    assertEquals(util.Collections.singletonMap("a", "A"), swapper.processed.poll(5, TimeUnit.SECONDS))
    assertTrue(swapper.getDoubleCache.getFrontCache.isEmpty)
  }

  @Test
  def doNotSwapProcessesTheSameBackCacheAgain(): Unit = {
    val swapper = new Uppercase(false)
    val first = swapper.getDoubleCache.getFrontCache
    swapper.entry("a")
    swapper.run()
    swapper.processed.poll(5, TimeUnit.SECONDS)
    // With doNotSwap a second processed copy is expected, and the original front map is still the
    // back cache, so the same back cache is processed again.
    assertNotNull(swapper.processed.poll(5, TimeUnit.SECONDS))
    assertSame(first, swapper.getDoubleCache.getBackCache)
  }

  @Test
  def listSwapperRefusesEntriesPastItsSize(): Unit = {
    val swapper = new ListCacheSwapper[String](new util.ArrayList[String](), new util.ArrayList[String](), 0, 1, 1) {
      override protected def processBackCache(oldCache: util.List[String]): Unit = ()
    }
    swapper.addEntry("x")
    try {
      swapper.addEntry("y")
      fail("second entry accepted")
    } catch {
      case _: CacheSizeExceededException =>
    }
    // The refused entry leaves the front list unchanged.
    assertEquals(util.Arrays.asList("x"), swapper.getDoubleCache.getFrontCache)
  }
}
