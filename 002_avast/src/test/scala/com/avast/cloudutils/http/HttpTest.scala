/*
 * Covers Downloader over plain HTTP and over HTTPS with a client certificate, a TLS context that
 * accepts an unknown server, UriUtils string helpers, and HttpUtils address printing. TrafficSpeed
 * and PausingLogTimer are checked against real elapsed time. Tests that change JVM-wide TLS
 * settings restore them in finally so later tests see the original state.
 */
package com.avast.cloudutils.http

import java.io.{File, IOException}
import java.net.{InetSocketAddress, URL}
import java.nio.file.Files
import javax.net.ssl.{HttpsURLConnection, SSLContext}

import com.avast.cloudutils.net.{PausingLogTimer, TrafficSpeed}
import com.avast.cloudutils.httpclient.AcceptAllSSLContextFactory
import com.avast.cloudutils.{Identity, LocalServer}
import org.junit.Assert._
import org.junit.Test

class HttpTest {

  @Test
  def downloaderReadsBytesAndFilesAndRefusesErrors(): Unit = {
    // /missing answers 404 and every other path answers content.
    val local = new LocalServer(r => if (r.uri == "/missing") (404, Array[Byte]()) else (200, "content".getBytes))
    try {
      assertEquals("content", new String(Downloader.download(local.url("/file"), 10)))
      val target = new File(Files.createTempDirectory("dl").toFile, "out.txt")
      // Writing to a path that does not exist yet succeeds; with false a second download to it
      // must fail, and so must a 404.
      Downloader.download(local.url("/file"), target.getPath, false)
      assertEquals("content", new String(Files.readAllBytes(target.toPath)))
      try { Downloader.download(local.url("/file"), target.getPath, false); fail("file overwritten") } catch { case _: IOException => }
      try { Downloader.download(local.url("/missing"), 10); fail("404 downloaded") } catch { case _: IOException => }
    } finally {
      local.stop()
    }
  }

  @Test
  def downloaderPresentsItsClientCertificateToATrustedServer(): Unit = {
    // The server trusts the client identity and demands a client certificate.
    val server = Identity("localhost")
    val client = Identity("client")
    val local = new LocalServer(_ => (200, "for client".getBytes), Some(server.context(client)), needClientAuth = true)
    // as after an earlier HTTPS connection of the process
    HttpsURLConnection.getDefaultSSLSocketFactory
    // The default context and both trust store properties are saved first, so finally can put them
    // back for the rest of the JVM.
    val jvmDefault = SSLContext.getDefault
    val properties = Seq("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").map(p => p -> System.getProperty(p))
    // The JVM trust store now points at a file holding the server's certificate, so the client can
    // accept it.
    System.setProperty("javax.net.ssl.trustStore", server.write(server.trustStore))
    System.setProperty("javax.net.ssl.trustStorePassword", server.password)
    try {
      // The client's key store file and password let the downloader present its certificate.
      val downloaded = Downloader.download("https://localhost:" + local.port + "/", client.write(client.keyStore), client.password, 10)
      assertEquals("for client", new String(downloaded))
    } finally {
      // System.setProperty rejects null values, so properties that were unset are cleared instead.
      properties.foreach { case (p, v) => if (v == null) System.clearProperty(p) else System.setProperty(p, v) }
      SSLContext.setDefault(jvmDefault)
      local.stop()
    }
  }

  @Test
  def acceptAllContextTrustsAnUnknownServer(): Unit = {
    val server = Identity("unknown")
    val local = new LocalServer(_ => (200, "ok".getBytes), Some(server.context()))
    try {
      // With the accept-all context and a verifier that passes every host name, a self-signed
      // server that nothing trusts still answers 200.
      val connection = new URL(local.url("/")).openConnection().asInstanceOf[HttpsURLConnection]
      connection.setSSLSocketFactory(AcceptAllSSLContextFactory.getSSLContext.getSocketFactory)
      connection.setHostnameVerifier(new javax.net.ssl.HostnameVerifier { override def verify(h: String, s: javax.net.ssl.SSLSession) = true })
      assertEquals(200, connection.getResponseCode)
    } finally {
      local.stop()
    }
  }

  @Test
  def uriPartsAreExtractedAndNormalised(): Unit = {
    // The :: is expanded to zero groups, every group is padded to four digits, letters are lowered
    // and brackets dropped, giving eight groups in each case.
    assertEquals("2a00:0000:0000:0000:0000:0000:0000:0123", UriUtils.normalizeIPv6("2a00::123"))
    assertEquals("0000:0000:0000:0000:0000:0000:0000:0001", UriUtils.normalizeIPv6("[::1]"))
    assertEquals("fe80:0001:0002:0003:0004:0005:0006:000a", UriUtils.normalizeIPv6("FE80:1:2:3:4:5:6:A"))
    // Three groups with no :: cannot fill eight, so the call throws.
    try { UriUtils.normalizeIPv6("1:2:3"); fail("short address accepted") } catch { case _: IllegalArgumentException => }

    assertEquals("example.com", UriUtils.extractHost("http://www2.example.com/a?b"))
    assertEquals("www.example.com", UriUtils.extractHostKeepWWWPrefixes("www.example.com/path"))
    assertEquals("example.com", UriUtils.extractHostOrIPE("example.com", "f"))
    // An empty input gives null.
    assertNull(UriUtils.extractHostOrIPE("", "f"))
    // A URI with no path gives an empty string, while one with no query gives null.
    assertEquals("/a/b", UriUtils.extractPath("http://h/a/b?x=1"))
    assertEquals("", UriUtils.extractPath("http://h"))
    assertEquals("x=1", UriUtils.extractQuery("http://h/a?x=1"))
    assertNull(UriUtils.extractQuery("http://h/a"))
    assertEquals("example.com", UriUtils.stripWWWs("www1.example.com"))
    assertEquals("Example.com", UriUtils.stripWWWPrefix("WWW.Example.com"))
    // Stripping a label from b.com would leave one label, so the result is null.
    assertEquals("b.com", UriUtils.stripFirstSubDomain("a.b.com"))
    assertNull(UriUtils.stripFirstSubDomain("b.com"))
    assertEquals("h/a", UriUtils.stripProtocol("https://h/a"))
    assertEquals("h/a", UriUtils.stripParameters("h/a?x"))
    // Only one of the two trailing slashes is removed.
    assertEquals("h/", UriUtils.stripEndingSlash("h//"))
    assertTrue(UriUtils.matchDomain("a-b.example.com"))
    assertFalse(UriUtils.matchDomain("a b.com"))
    // fix and fixAlt must agree, and the result contains no space.
    assertEquals(UriUtils.fix("a b"), UriUtils.fixAlt("a b"))
    assertFalse(UriUtils.fix("a b").contains(" "))
  }

  @Test
  def socketAddressesArePrinted(): Unit = {
    // Prints the host name and port joined by a colon.
    assertEquals("localhost:80", HttpUtils.toString(new InetSocketAddress("localhost", 80)))
  }

  @Test
  def trafficSpeedAndPausingTimerMeasureTime(): Unit = {
    val speed = new TrafficSpeed()
    speed.restart()
    // The 1.1 s sleep falls between restart and the reported 1000 bytes; the asserted range
    // excludes 1000, so that elapsed time must enter the rate.
    Thread.sleep(1100)
    val current = speed.onTrafficChanged(1000)
    assertTrue(current.toString, current > 0 && current < 1000)
    assertTrue(speed.getAverageSpeed(1000) > 0)

    val steps = new java.util.ArrayList[Integer]()
    val start = System.currentTimeMillis()
    // Three steps are reported counting down from 2 to 0, and the whole run must take between 350
    // and 1500 ms.
    new PausingLogTimer(3, 400, 0.5f) { override protected def step(step: Int): Unit = steps.add(step) }.run()
    val took = System.currentTimeMillis() - start
    assertEquals(java.util.Arrays.asList(2, 1, 0), steps)
    assertTrue(took.toString, took >= 350 && took < 1500)
  }
}
