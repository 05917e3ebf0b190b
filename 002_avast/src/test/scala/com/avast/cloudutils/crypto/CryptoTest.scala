/*
 * Builds certificates and keys and reads them back through PEM text. A leaf certificate is signed
 * by a test CA from Identity, verified against the CA's public key, then written with its key pair
 * as PEM and parsed by PEMStorage. Further tests cover merging storages, loading one key from a
 * PEM file, and refusing an unknown key algorithm.
 */
package com.avast.cloudutils.crypto

import java.io.ByteArrayInputStream

import com.avast.cloudutils.Identity
import org.junit.Assert._
import org.junit.Test

class CryptoTest {

  @Test
  def certificatesAreSignedAndWrittenAsPem(): Unit = {
    val ca = Identity("ca")
    // A 1024-bit RSA generator from the pool supplies the leaf's keys.
    val leafKeys = new KeyPairGeneratorPool("RSA", 1024).getInstance().generateKeyPair()
    // The issuer name matches the CA's subject, the certificate is valid for one minute, and it is
    // signed with the CA's private key; verify throws if that signature does not check out.
    val leaf = Certificates.newCertificate("CN=ca", "CN=leaf", java.math.BigInteger.TEN, new java.util.Date(),
      new java.util.Date(System.currentTimeMillis() + 60000), leafKeys.getPublic, "SHA256withRSA").sign(ca.keyPair.getPrivate).build()
    leaf.verify(ca.cert.getPublicKey)
    assertEquals("CN=leaf", leaf.getSubjectX500Principal.getName)

    val pem = new PEMStorage(Certificates.toPEM(leaf) + Certificates.toPEM(leafKeys))
    assertEquals(leaf, pem.getCerts.get(0))
    assertEquals(leafKeys.getPrivate, pem.getPrivateKeys.get(0))
    assertEquals(leafKeys.getPrivate, new PEMStorage(Certificates.toPEM(leafKeys.getPrivate)).getPrivateKeys.get(0))
    // build without a prior sign must throw IllegalStateException.
    try {
      Certificates.newCertificate("CN=x", "CN=x", java.math.BigInteger.ONE, new java.util.Date(), new java.util.Date(),
        leafKeys.getPublic, "SHA256withRSA").build()
      fail("unsigned certificate built")
    } catch {
      case _: IllegalStateException =>
    }
  }

  @Test
  def pemStoragesLoadAndMergeWithoutDuplicates(): Unit = {
    val a = Identity("a")
    val b = Identity("b")
    val first = PEMStorage.load(new ByteArrayInputStream((a.certPem + a.keyPem).getBytes))
    // a's certificate appears in both storages but ends up once in the merged list, which keeps
    // first-seen order: a, then b.
    first.addAll(new PEMStorage(a.certPem + b.certPem + b.keyPem))
    assertEquals(java.util.Arrays.asList(a.cert, b.cert), first.getCerts)
    assertEquals(2, first.getKeyPairs.size())
    assertEquals(2, first.getPrivateKeys.size())
  }

  @Test
  def pemFileKeyFactoryLoadsTheSingleKey(): Unit = {
    val id = Identity("file")
    // A file holding exactly one key loads; a file holding two keys is refused in the constructor.
    assertEquals(id.keyPair.getPrivate, new PEMFilePrivateKeyFactory(id.write(id.keyPem)).getInstance())
    try {
      new PEMFilePrivateKeyFactory(id.write(id.keyPem + Identity("second").keyPem))
      fail("two keys accepted")
    } catch {
      case _: IllegalStateException =>
    }
  }

  @Test(expected = classOf[CryptoException])
  def keyPairPoolRefusesAnUnknownAlgorithm(): Unit = new KeyPairGeneratorPool("NO-SUCH", 1024)
}
