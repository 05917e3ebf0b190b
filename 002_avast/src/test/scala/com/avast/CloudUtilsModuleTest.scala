package com.avast

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}
import java.util.concurrent.{Executors, TimeUnit}
import javax.net.ssl.{SSLContext, SSLSocket}

import com.avast.cloudutils.{Await, Identity, LocalServer}
import com.avast.cloudutils.tcpclient.TCPClient
import com.yammer.metrics.Metrics
import com.yammer.metrics.core.{Gauge, Meter, MetricName}
import org.jboss.netty.bootstrap.ServerBootstrap
import org.jboss.netty.channel._
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory
import org.jboss.netty.handler.ssl.SslHandler
import org.junit.Assert._
import org.junit.Test

object CloudUtilsModuleTest extends CloudUtilsModule {
  lazy val server = Identity("localhost")
  lazy val client = Identity("client")

  /** Server side TLS configured from files: the given identity's key store, trusting the other one. */
  def sslConfiguration(own: Identity, trusted: Identity): SSLHandlerConfigurationImplBuilder =
    // Each call writes own's key store and a trust store holding only the other identity's
    // certificate to new temp files and passes their paths; renegotiation is turned off.
    newSSLHandlerConfigurationImpl.keystorePath(own.write(own.keyStore)).keystorePassword(own.password)
      .trustedCertificatePath(own.write(trusted.trustStore)).protocol("TLS").enableRenegotiation(false)

  /** Runs the code with the port of a server on 127.0.0.1 whose connections echo through the factory's TLS handlers. */
  def withEchoServer(factory: com.avast.syringe.Provider[SslHandler])(code: Int => Unit): Unit = {
    // Each call makes its own thread pools; releaseExternalResources in the finally shuts them
    // down after the channel closes.
    val bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()))
    bootstrap.setPipelineFactory(new ChannelPipelineFactory {
      // Asks the factory for a handler for each accepted connection; the echo handler after it
      // writes back whatever the TLS layer decrypted.
      override def getPipeline: ChannelPipeline = Channels.pipeline(factory.getInstance(), new SimpleChannelUpstreamHandler {
        override def messageReceived(ctx: ChannelHandlerContext, e: MessageEvent): Unit = e.getChannel.write(e.getMessage)
      })
    })
    // Port 0 lets the OS pick a free port, which code receives from the bound address.
    val channel = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0))
    try code(channel.getLocalAddress.asInstanceOf[InetSocketAddress].getPort)
    finally {
      channel.close().awaitUninterruptibly()
      bootstrap.releaseExternalResources()
    }
  }
}

class CloudUtilsModuleTest {
  import CloudUtilsModuleTest._

  @Test
  def sslHandlerFactoryGivesHandlersThatCompleteAHandshake(): Unit = {
    val cipher = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    val factory = newSSLHandlerFactory.configuration(sslConfiguration(server, client).addToCiphers(cipher)).build()
    // After addToCiphers, that cipher is the engine's only enabled suite rather than an addition
    // to the defaults.
    assertArrayEquals(Array[AnyRef](cipher), factory.getInstance().getEngine.getEnabledCipherSuites.asInstanceOf[Array[AnyRef]])

    withEchoServer(factory) { port =>
      // The client trusts only the server identity, so the handshake completes only if the handler
      // presents the server's key store.
      val socket = client.context(server).getSocketFactory.createSocket("127.0.0.1", port).asInstanceOf[SSLSocket]
      socket.getOutputStream.write("ping".getBytes)
      val reply = new Array[Byte](4)
      assertEquals(4, socket.getInputStream.read(reply))
      assertEquals("ping", new String(reply))
      assertEquals(cipher, socket.getSession.getCipherSuite)
      socket.close()
    }
  }

  @Test
  def tcpClientWithSslGetsAnswersToRepeatedRequests(): Unit = {
    // The JVM default context is replaced with one trusting the server identity for the TCPClient
    // below, and restored in finally so other tests keep the JVM's own.
    val jvmDefault = SSLContext.getDefault
    SSLContext.setDefault(client.context(server))
    try withEchoServer(newSSLHandlerFactory.configuration(sslConfiguration(server, client)).build()) { port =>
      val tcp = new TCPClient("localhost", port, true)
      // Twelve sends on one connection check that each reply matches its own request and not an
      // earlier one.
      try for (i <- 1 to 12) assertEquals("ping" + i, new String(tcp.send(("ping" + i).getBytes, 5000)))
      finally tcp.close()
      // the same server under a name its certificate does not carry
      val byAddress = new TCPClient("127.0.0.1", port, true)
      try {
        // The failure must surface as an IOException from send, and the client is closed either
        // way.
        byAddress.send("ping".getBytes, 5000)
        fail("certificate accepted for another host")
      } catch {
        case _: java.io.IOException =>
      } finally byAddress.close()
    } finally SSLContext.setDefault(jvmDefault)
  }

  @Test
  def postgreSqlDataSourceRunsAParameterisedQuery(): Unit = {
    val dataSource = newPostgreSqlDataSource.serverName("127.0.0.1").portNumber(5432).databaseName("cloudutils")
      .user("cloudutils").password("cloudutils").ssl(false).build().getInstance()
    val connection = dataSource.getConnection
    try {
      // The value is bound as a parameter, so "db:cloudutils" shows the bound string joined with
      // current_database() on the server.
      val statement = connection.prepareStatement("SELECT ? || current_database()")
      statement.setString(1, "db:")
      val result = statement.executeQuery()
      assertTrue(result.next())
      assertEquals("db:cloudutils", result.getString(1))
    } finally {
      connection.close()
    }
  }

  @Test
  def tcpMonitorShowsItsCommandsValues(): Unit = {
    val counter = File.createTempFile("syn", ".txt")
    Files.write(counter.toPath, "5".getBytes)
    // The commands' output becomes the gauge values: the file read by cat can change between
    // polls, while echo 3 stays fixed.
    val monitor = newTcpMonitor.delay(50).synToListenIgnoredCommand("cat " + counter.getPath)
      .synCookiesReceivedCommand("echo 3").build()
    monitor.start()
    try {
      def gauge(name: String) = Metrics.defaultRegistry().allMetrics()
        .get(new MetricName(classOf[com.avast.cloudutils.net.TcpMonitor], name, "traffic")).asInstanceOf[Gauge[Long]].value()
      // Await.until returns quietly at its deadline, so the assertEquals after it is what fails
      // when the monitor never reports.
      Await.until(gauge("synToListenIgnored") == 5)
      assertEquals(5L, gauge("synToListenIgnored"))
      assertEquals(3L, gauge("synCookiesReceived"))
      Files.write(counter.toPath, "12".getBytes)
      Await.until(gauge("synToListenIgnored") == 12)
      val meter = Metrics.defaultRegistry().allMetrics()
        .get(new MetricName(classOf[com.avast.cloudutils.net.TcpMonitor], "synToListenIgnoredDerivation", "traffic")).asInstanceOf[Meter]
      // The derivation meter counts growth of the value: 5 to 12 gives 7, so the first reading of
      // 5 is not counted as growth.
      assertEquals(7L, meter.count())
    } finally {
      monitor.stop()
    }
  }

  @Test
  def posterPostsWithItsContentType(): Unit = {
    val local = LocalServer.serving("thanks")
    try {
      // The query string of the target URL must reach the server unchanged, as the recorded URI
      // shows.
      val poster = newPoster.targetURL(local.url("/submit?x=1")).contentType("application/x-test").build()
      val response = poster.post("payload".getBytes, 5000)
      assertEquals(200, response.getStatus.getCode)
      val request = local.requests.poll(5, TimeUnit.SECONDS)
      assertEquals(("POST", "/submit?x=1", "application/x-test", "payload"),
        (request.method, request.uri, request.contentType, new String(request.body)))
    } finally {
      local.stop()
    }
  }

  @Test
  def remotePrivateKeyFactoryAcceptsOnlyTheKeyOfTheCertificate(): Unit = {
    val served = Identity("served")
    // The server starts out serving another identity's key, which must be refused because it does
    // not match the certificate given for validation. It is @volatile because the server thread
    // reads it.
    @volatile var key = Identity("other").keyPem
    val local = new LocalServer(_ => (200, key.getBytes), Some(server.context(client)))
    val certName = "/remote-" + System.nanoTime() + ".pem"
    // Written at the test classes root under a nanoTime name, so the resource path given to
    // pathToCertForValidation is unique per run.
    Files.write(Paths.get(getClass.getResource("/").toURI).resolve(certName.substring(1)), served.certPem.getBytes)
    try {
      val factory = newRemotePrivateKeyFactory.host("127.0.0.1").port(local.port).site("/key").waitBeforeRetryMillis(100)
        .putToHeaders("X-Token", "t1").inTestUsage(true).pathToCertForValidation(certName)
        .sslHandler(newSSLHandlerFactory.configuration(sslConfiguration(client, server))).build()
      // With the wrong key the factory yields null rather than throwing, and the request still
      // carries the configured header.
      assertNull(factory.getInstance())
      assertEquals("t1", local.requests.poll(5, TimeUnit.SECONDS).header("X-Token"))
      key = served.keyPem
      // After the switch to the right key, a retry every 100 ms must pick it up within 10 seconds.
      Await.until(factory.getInstance() != null, 10000)
      assertEquals(served.keyPair.getPrivate, factory.getInstance())
    } finally {
      local.stop()
    }
  }

  @Test
  def pemFileKeyFactoryAndGuardedMapAreBuilt(): Unit = {
    val id = Identity("pem")
    assertEquals(id.keyPair.getPrivate, newPEMFilePrivateKeyFactory.pemPrivateKeyFile(id.write(id.keyPem)).build().getInstance())

    // The builder's result is cast to GuardedMap; one put makes getSize 1.
    val map = newGuardedMap.initialCapacity(4).name("built").build().asInstanceOf[com.avast.cloudutils.cache.GuardedMap[String, String]]
    map.put("a", "1")
    assertEquals(1L, map.getSize)
  }
}
