/*
 * Checks the Randoms generators against length and character rules over 50 draws with a fixed
 * seed, and checks that GUID bytes come from one seeded stream.
 */
package com.avast.cloudutils.randoms

import org.junit.Assert._
import org.junit.Test

class RandomsTest {

  private val randoms = new Randoms(7L)

  @Test
  def generatorsKeepToTheirShapes(): Unit = {
    for (_ <- 1 to 50) {
      val s = randoms.randomString(2, 5)
      assertTrue(s.length >= 2 && s.length <= 7)
      assertTrue(randoms.randomHex(8).matches("[0-9a-f]{8}"))
      assertTrue(randoms.generateRandomHexString(9).matches("[0-9a-f]{9}"))
      for (ip <- randoms.randomIPv4(1, 2)) assertTrue(ip, ip.split("\\.").forall(o => o.toInt >= 0 && o.toInt < 255))
      for (ip <- randoms.randomIPv6(1, 2)) assertTrue(ip, ip.matches("([0-9a-f]{4}:){7}[0-9a-f]{4}"))
    }
    // Across 50 host names, every label count from 2 to 5 must appear.
    val labels = (1 to 50).map(_ => randoms.randomHostName(2, 5, 0, 0, 1, 3).split("\\.").length).toSet
    assertEquals(Set(2, 3, 4, 5), labels)
    assertTrue(randoms.randomHostName(3, 3, 2, 2, 1, 3).matches("[a-z0-9]{1,4}(\\.[a-z0-9]{1,4}){2}(/[a-z0-9]{1,4}){2}"))
    assertEquals("", randoms.generateRandomHexString(0))
  }

  @Test
  def guidsTakeConsecutiveBytesOfTheSeededStream(): Unit = {
    val seeded = new Randoms(3L)
    // Two 8-byte GUIDs from one generator must equal one 16-byte GUID from a generator with the
    // same seed, so no bytes are lost between calls.
    assertArrayEquals(new Randoms(3L).randomGUID(16), seeded.randomGUID(8) ++ seeded.randomGUID(8))
  }
}
