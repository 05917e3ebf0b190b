/*
 * Tests several pools. Pool must block at its maximum size and free a slot when creation throws.
 * DigestPool lends up to its size, then returns null and reuses returned digests, and
 * CryptoService digest pools reset returned digests and reject unknown algorithms.
 * RoundRobinAddressPool must cycle addresses, skip disabled ones and re-enable them after a delay.
 */
package com.avast.cloudutils.pool

import java.net.InetSocketAddress
import java.util
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import com.avast.cloudutils.crypto.{CryptoException, CryptoService}
import org.apache.commons.codec.binary.Hex
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class PoolsTest {

  @Test
  def poolBlocksAtItsMaxSizeUntilAnInstanceReturns(): Unit = {
    val created = new AtomicInteger()
    val pool = new Pool[Integer](1) {
      override protected def createInstance(): Integer = created.incrementAndGet()
    }
    val first = pool.getInstance()
    val got = new CountDownLatch(1)
    new Thread() { override def run(): Unit = { pool.getInstance(); got.countDown() } }.start()
    // The only instance is lent out, so the second thread must still be waiting after 200 ms.
    // Returning the instance wakes it, and created stays 1 because that instance is reused.
    assertFalse(got.await(200, TimeUnit.MILLISECONDS))
    pool.returnInstance(first)
    assertTrue(got.await(5, TimeUnit.SECONDS))
    assertEquals(1, created.get())
  }

  @Test(timeout = 10000)
  def aFailedCreationFreesItsSlot(): Unit = {
    val attempts = new AtomicInteger()
    val pool = new Pool[Integer](1) {
      override protected def createInstance(): Integer =
        // The first creation throws, and the next getInstance is expected to return 2 rather than
        // block on the failed attempt's slot.
        if (attempts.incrementAndGet() == 1) throw new IllegalStateException("no client") else attempts.get()
    }
    try {
      pool.getInstance()
      fail("failed creation hidden")
    } catch {
      case _: IllegalStateException =>
    }
    assertEquals(2, pool.getInstance())
  }

  @Test
  def digestPoolHandsOutFreshDigestsUpToItsSize(): Unit = {
    val pool = new DigestPool("SHA-256", 1, 2)
    val a = pool.borrowObject()
    a.update(1.toByte)
    val b = pool.borrowObject()
    assertNull(pool.borrowObject())
    pool.returnObject(a)
    val again = pool.borrowObject()
    assertSame(a, again)
    // Digests must match although a was fed a byte before its return, so returning a digest is
    // expected to reset it.
    assertArrayEquals(b.digest(), again.digest())
  }

  @Test
  def cryptoServicePoolsResetDigests(): Unit = {
    val pool = CryptoService.getMDPool("SHA-1")
    val md = pool.getInstance()
    md.update("partial".getBytes)
    pool.returnInstance(md)
    assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Hex.encodeHexString(pool.getInstance().digest()))
    try {
      CryptoService.getMDPool("NO-SUCH-DIGEST")
      fail("unknown digest pooled")
    } catch {
      case _: CryptoException =>
    }
  }

  @Test
  def roundRobinSkipsDisabledAddressesUntilTheyResurrect(): Unit = {
    val a = new InetSocketAddress("127.0.0.1", 1)
    val b = new InetSocketAddress("127.0.0.1", 2)
    // After 800 ms, more than the 300 passed here, both disabled addresses are expected back in
    // the enabled set.
    val pool = new RoundRobinAddressPool(util.Arrays.asList(a, b), 300)
    try {
      assertEquals(List(a, b, a), List.fill(3)(pool.getNext))
      pool.disable(a)
      assertEquals(List(b, b), List.fill(2)(pool.getNext))
      pool.disable(b)
      assertNull(pool.getNext)
      assertEquals(Set(a, b), pool.getDisabledAddresses.asScala.toSet)
      Thread.sleep(800)
      assertEquals(Set(a, b), pool.getEnabledAddresses.asScala.toSet)
      assertTrue(pool.getDisabledAddresses.isEmpty)
    } finally {
      pool.close()
    }
  }
}
