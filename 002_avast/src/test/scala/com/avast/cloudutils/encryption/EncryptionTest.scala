/*
 * Round-trips a text through every EncryptionAlgorithm and checks that getInstance returns one
 * shared instance per algorithm. For AES it also checks that an explicit IV changes the ciphertext
 * and that decrypt needs that same IV. Encryption.main is run with System.out captured to check
 * its printed report.
 */
package com.avast.cloudutils.encryption

import java.io.{ByteArrayOutputStream, PrintStream}

import com.avast.cloudutils.encryption.Encryption.EncryptionAlgorithm
import org.junit.Assert._
import org.junit.Test

class EncryptionTest {

  /**
   * A 16-byte key, a length AES accepts.
   */
  private val key = "0123456789abcdef".getBytes
  private val plain = "attack at dawn, attack at dusk".getBytes

  @Test
  def aesAndArcfourRoundTrip(): Unit = {
    for (algorithm <- EncryptionAlgorithm.values()) {
      val enc = Encryption.getInstance(algorithm)
      assertSame(enc, Encryption.getInstance(algorithm))
      val encrypted = enc.encrypt(plain, key)
      assertFalse(java.util.Arrays.equals(plain, encrypted))
      assertArrayEquals(plain, enc.decrypt(encrypted, key))
    }
    val aes = Encryption.getInstance(EncryptionAlgorithm.AES)
    val iv = Array.fill[Byte](16)(7)
    // The all-7 IV yields a ciphertext different from the two-argument call.
    assertFalse(java.util.Arrays.equals(aes.encrypt(plain, key), aes.encrypt(plain, key, iv)))
    assertArrayEquals(plain, aes.decrypt(aes.encrypt(plain, key, iv), key, iv))
  }

  @Test
  def hashTimingRunsToItsEnd(): Unit = {
    val out = new ByteArrayOutputStream()
    val original = System.out
    // Output goes to a buffer while main runs and is restored in finally even if main throws; the
    // report must be 18 lines, ending with the SHA-512 timing for 4096 bytes.
    System.setOut(new PrintStream(out, true))
    try Encryption.main(Array()) finally System.setOut(original)
    val lines = out.toString.trim.split("\n")
    assertEquals(18, lines.length)
    assertTrue(lines.last, lines.last.startsWith("SHA-512 hash of 4096bytes avg. time : "))
  }
}
