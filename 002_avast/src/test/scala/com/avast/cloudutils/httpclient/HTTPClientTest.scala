/*
 * Sends HTTP requests through HTTPClient, two pool classes and HTTPClientHelper to local echo and
 * TLS servers. It covers synchronous, asynchronous and concurrent sends, and the TLS trust
 * choices: accept all, a pinned server or issuer certificate, and the JVM default context. Client
 * certificates from PEM are presented to servers that demand them, and repeated requests are sent
 * to an OpenSSL server and through a pool. Each test stops its servers and closes its clients in
 * finally.
 */
package com.avast.cloudutils.httpclient

import java.io.IOException
import java.util.concurrent.{Callable, CountDownLatch, Executors, TimeUnit}
import javax.net.ssl.SSLContext

import com.avast.cloudutils.crypto.PEMStorage
import com.avast.cloudutils.pool.HTTPClientPool2
import com.avast.cloudutils.{Identity, LocalServer, OpensslServer}
import org.jboss.netty.handler.codec.http.{DefaultHttpResponse, HttpHeaders}
import org.junit.Assert._
import org.junit.Test

/**
 * Lazy, so each identity is created at most once per JVM run and only when a test first needs it;
 * all tests share them.
 */
object HTTPClientTest {
  lazy val server = Identity("localhost")
  lazy val client = Identity("client")
  lazy val stranger = Identity("stranger")
}

class HTTPClientTest {
  import HTTPClientTest._

  /**
   * Echoes the method, URI and body, so a request without a body ends in a space.
   */
  private def echo = new LocalServer(r => (200, (r.method + " " + r.uri + " " + new String(r.body)).getBytes))

  /**
   * Decodes the response content as UTF-8.
   */
  private def text(response: DefaultHttpResponse) = response.getContent.toString(java.nio.charset.StandardCharsets.UTF_8)

  @Test
  def getAndPostThroughTheHelper(): Unit = {
    val local = echo
    val client = new HTTPClient("127.0.0.1", local.port, false)
    try {
      // The Host header is added by hand; the helper's builder returns itself, so the calls chain.
      assertEquals("GET /a?b=1 ", text(HTTPClientHelper.newGetRequest("/a?b=1").addHeader(HttpHeaders.Names.HOST, "127.0.0.1").send(client, 5000)))
      val post = HTTPClientHelper.newPostRequest("/p").addHeader(HttpHeaders.Names.HOST, "127.0.0.1").content("data".getBytes).send(client, 5000)
      assertEquals("POST /p data", text(post))
    } finally {
      client.close()
      local.stop()
    }
  }

  @Test
  def pooledAndAsyncSends(): Unit = {
    val local = echo
    // One pool serves a synchronous send and an asynchronous one.
    val pool = new HTTPClientPool2("127.0.0.1", local.port, false, 1)
    try {
      assertEquals("GET /pooled ", text(HTTPClientHelper.newGetRequest("/pooled").send(pool, 5000)))
      val latch = new CountDownLatch(1)
      var got: String = null
      // Both callbacks count down, so a failure cannot hang the test; the latch also makes the
      // callback's write to got visible to this thread.
      HTTPClientHelper.newGetRequest("/async").sendAsync(pool, 5000, new AsyncResponse[DefaultHttpResponse] {
        override def responseReceived(response: DefaultHttpResponse): Unit = { got = text(response); latch.countDown() }
        override def exception(ex: Exception): Unit = latch.countDown()
      })
      assertTrue(latch.await(10, TimeUnit.SECONDS))
      assertEquals("GET /async ", got)

      // A commons-pool client that is returned and then borrowed again must be the same instance.
      val commons = new HTTPClientPool("127.0.0.1", local.port, false)
      val c = commons.borrowObject().asInstanceOf[HTTPClient]
      assertEquals("GET /commons ", text(HTTPClientHelper.newGetRequest("/commons").send(c, 5000)))
      commons.asInstanceOf[org.apache.commons.pool.ObjectPool[AnyRef]].returnObject(c)
      assertSame(c, commons.borrowObject())
    } finally {
      pool.close()
      local.stop()
    }
  }

  @Test
  def concurrentSendsOnOneClientEachGetTheirOwnAnswer(): Unit = {
    // The 200 ms delay keeps both requests in flight on the one client at once, and the start
    // latch releases them together; each must get its own URI back.
    val local = new LocalServer(r => { Thread.sleep(200); (200, r.uri.getBytes) })
    val c = new HTTPClient("127.0.0.1", local.port, false)
    val threads = Executors.newFixedThreadPool(2)
    val start = new CountDownLatch(1)
    try {
      val answers = Seq("/1", "/2").map(uri => threads.submit(new Callable[String] {
        override def call(): String = { start.await(); text(HTTPClientHelper.newGetRequest(uri).send(c, 5000)) }
      }))
      start.countDown()
      assertEquals(Seq("/1", "/2"), answers.map(_.get(20, TimeUnit.SECONDS)))
    } finally { threads.shutdown(); c.close(); local.stop() }
  }

  @Test
  def asyncFailureReachesTheCallback(): Unit = {
    // Nothing is expected to answer on port 1, so the send must fail and the failure must reach
    // the exception callback as an IOException.
    val pool = new HTTPClientPool2("127.0.0.1", 1, false)
    val latch = new CountDownLatch(1)
    var failure: Exception = null
    HTTPClientHelper.newGetRequest("/").sendAsync(pool, 1000, new AsyncResponse[DefaultHttpResponse] {
      override def responseReceived(response: DefaultHttpResponse): Unit = latch.countDown()
      override def exception(ex: Exception): Unit = { failure = ex; latch.countDown() }
    })
    assertTrue(latch.await(10, TimeUnit.SECONDS))
    assertTrue(failure.isInstanceOf[IOException])
  }

  /**
   * The server presents the given identity, trusts the client identity, and is sent a Host of
   * localhost.
   */
  private def httpsGet(settings: HTTPClientSSLSettings, needClientAuth: Boolean = false, presenting: Identity = server): String = {
    val local = new LocalServer(_ => (200, "secure".getBytes), Some(presenting.context(client)), needClientAuth)
    val c = new HTTPClient("127.0.0.1", local.port, settings)
    try text(HTTPClientHelper.newGetRequest("/").addHeader(HttpHeaders.Names.HOST, "localhost").send(c, 5000))
    finally { c.close(); local.stop() }
  }

  @Test
  def httpsAcceptsAllOrThePinnedCertificateOnly(): Unit = {
    // Accept-all, the server's own certificate, and a CA certificate pinned for a leaf it issued
    // all succeed.
    assertEquals("secure", httpsGet(HTTPClientSSLSettings.acceptAllTLS()))

    val pinned = new HTTPClientSSLSettings("TLS")
    pinned.setServerCert(new PEMStorage(server.certPem))
    assertEquals("secure", httpsGet(pinned))

    val ca = Identity("ca")
    val pinnedIssuer = new HTTPClientSSLSettings("TLS")
    pinnedIssuer.setServerCert(new PEMStorage(ca.certPem))
    assertEquals("secure", httpsGet(pinnedIssuer, presenting = Identity("localhost", Some(ca))))

    // A pinned certificate of an unrelated identity must make the connection fail.
    val wrong = new HTTPClientSSLSettings("TLS")
    wrong.setServerCert(new PEMStorage(stranger.certPem))
    try {
      httpsGet(wrong)
      fail("unknown server certificate accepted")
    } catch {
      case _: IOException =>
    }
  }

  @Test
  def defaultContextClientAcceptsOnlyTheServerOfTheName(): Unit = {
    val jvmDefault = SSLContext.getDefault
    // The client identity's context, which trusts the server, becomes the JVM default for clients
    // built with true.
    SSLContext.setDefault(client.context(server))
    val local = new LocalServer(_ => (200, "secure".getBytes), Some(server.context()))
    def get(host: String) = {
      val c = new HTTPClient(host, local.port, true)
      try text(HTTPClientHelper.newGetRequest("/").addHeader(HttpHeaders.Names.HOST, host).send(c, 5000)) finally c.close()
    }
    try {
      assertEquals("secure", get("localhost"))
      try {
        get("127.0.0.1")
        fail("certificate accepted for another host")
      } catch {
        case _: IOException =>
      }
    } finally { SSLContext.setDefault(jvmDefault); local.stop() }
  }

  @Test
  def clientCertificateFromPemIsPresented(): Unit = {
    val settings = new HTTPClientSSLSettings("TLS")
    settings.setServerCert(new PEMStorage(server.certPem))
    // The PEM holds the client's certificate and key, which the server demands.
    settings.setClientCert(new PEMStorage(client.certPem + client.keyPem))
    assertEquals("secure", httpsGet(settings, needClientAuth = true))

    // Without a client certificate the server refuses, surfacing as an IOException.
    val anonymous = new HTTPClientSSLSettings("TLS")
    anonymous.setServerCert(new PEMStorage(server.certPem))
    try {
      httpsGet(anonymous, needClientAuth = true)
      fail("server answered without a client certificate")
    } catch {
      case _: IOException =>
    }
  }

  @Test
  def oneClientGetsAnswersToRepeatedRequestsOfAnOpensslServer(): Unit = {
    // Twelve requests on one client each must receive an s_server answer.
    val openssl = new OpensslServer(server)
    val c = new HTTPClient("127.0.0.1", openssl.port, HTTPClientSSLSettings.acceptAllTLS())
    try for (_ <- 1 to 12) assertTrue(text(HTTPClientHelper.newGetRequest("/").send(c, 5000)).contains("s_server"))
    finally { c.close(); openssl.stop() }
  }

  @Test
  def pooledClientsGetAnswersToRepeatedHttpsRequests(): Unit = {
    val local = new LocalServer(_ => (200, "secure".getBytes), Some(server.context()))
    // Twelve sends through a pool over TLS must each return the server's text.
    val pool = new HTTPClientPool2("127.0.0.1", local.port, HTTPClientSSLSettings.acceptAllTLS())
    try for (_ <- 1 to 12) assertEquals("secure", text(HTTPClientHelper.newGetRequest("/").send(pool, 5000)))
    finally { pool.close(); local.stop() }
  }
}
