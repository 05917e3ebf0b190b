package com.avast.cloudutils

import java.io.{File, FileOutputStream}
import java.math.BigInteger
import java.net.{InetSocketAddress, ServerSocket, Socket}
import java.nio.file.Files
import java.security.cert.X509Certificate
import java.security.{KeyPair, KeyStore, SecureRandom}
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.avast.cloudutils.crypto.{Certificates, KeyPairGeneratorPool}
import org.bouncycastle.asn1.x509.{BasicConstraints, X509Extension}
import scala.util.Try
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer, HttpsConfigurator, HttpsParameters, HttpsServer}

/** A key pair with a self-signed certificate made by the project's own crypto classes, and its files. */
case class Identity(keyPair: KeyPair, cert: X509Certificate) {
  /**
   * One password protects both the PKCS12 stores and the private key entry, so the same value
   * opens whatever write produces.
   */
  val password = "secret"
  def certPem: String = Certificates.toPEM(cert)
  def keyPem: String = Certificates.toPEM(keyPair)

  def keyStore: KeyStore = {
    val ks = KeyStore.getInstance("PKCS12")
    // load(null, null) creates an empty store; a KeyStore must be loaded before entries can be
    // set.
    ks.load(null, null)
    // The chain holds only this certificate, stored under the alias "key".
    ks.setKeyEntry("key", keyPair.getPrivate, password.toCharArray, Array[java.security.cert.Certificate](cert))
    ks
  }

  def trustStore: KeyStore = {
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(null, null)
    ks.setCertificateEntry("trusted", cert)
    ks
  }

  /**
   * Writes the store in PKCS12 form under the shared password and returns the new file's path.
   */
  def write(store: KeyStore): String = file(out => store.store(out, password.toCharArray))

  def write(text: String): String = file(_.write(text.getBytes("ASCII")))

  /**
   * Every call makes a new temp file, so writing the same content twice gives two paths; the files
   * are not deleted.
   */
  private def file(writeTo: FileOutputStream => Unit): String = {
    val f = File.createTempFile("tls", ".dat")
    val out = new FileOutputStream(f)
    try writeTo(out) finally out.close()
    f.getPath
  }

  /** A TLS context presenting this identity and trusting the given ones. */
  def context(trusted: Identity*): SSLContext = {
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keyStore, password.toCharArray)
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    val trust = KeyStore.getInstance("PKCS12")
    trust.load(null, null)
    trusted.zipWithIndex.foreach { case (id, i) => trust.setCertificateEntry("t" + i, id.cert) }
    tmf.init(trust)
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(kmf.getKeyManagers, tmf.getTrustManagers, new SecureRandom())
    ctx
  }
}

object Identity {
  /**
   * Lazy, so the generator pool is built only when the first identity is made.
   */
  private lazy val generator = new KeyPairGeneratorPool("RSA", 2048)

  /** Self-signed, or signed by the given issuer. */
  def apply(cn: String, issuer: Option[Identity] = None): Identity = {
    val keys = generator.getInstance().generateKeyPair()
    // 24 * 3600 * 1000 = 86,400,000 ms; the certificate is valid from one day before now to one
    // day after, so small clock differences do not make it not yet valid.
    val day = 24L * 3600 * 1000
    // The issuer name and signing key come from the issuer when one is given, else from the new
    // key pair itself. nanoTime gives serials that differ within a run. The basic constraints
    // extension is marked critical with CA set, so an identity can also sign others.
    val cert = Certificates.newCertificate("CN=" + cn, issuer.fold("CN=" + cn)(_.cert.getSubjectX500Principal.getName), BigInteger.valueOf(System.nanoTime()),
      new Date(System.currentTimeMillis() - day), new Date(System.currentTimeMillis() + day), keys.getPublic, "SHA256withRSA")
      .addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true))
      .sign(issuer.fold(keys.getPrivate)(_.keyPair.getPrivate)).build()
    Identity(keys, cert)
  }
}

/** What a local test server was asked. */
case class Request(method: String, uri: String, contentType: String, body: Array[Byte], header: String => String)

/** HTTP(S) servers on 127.0.0.1 answering with the given status and body, keeping the requests they got. */
class LocalServer(respond: Request => (Int, Array[Byte]), tls: Option[SSLContext] = None, needClientAuth: Boolean = false, listenPort: Int = 0) {
  /**
   * Each request is queued before respond runs, so a test can read it even if the response fails.
   */
  val requests = new LinkedBlockingQueue[Request]()

  /**
   * With a TLS context the server speaks HTTPS and demands client certificates only when
   * needClientAuth is set; otherwise it is plain HTTP.
   */
  val server: HttpServer = tls match {
    case Some(ctx) =>
      val s = HttpsServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0)
      s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
        override def configure(params: HttpsParameters): Unit = {
          val p = ctx.getDefaultSSLParameters
          p.setNeedClientAuth(needClientAuth)
          params.setSSLParameters(p)
        }
      })
      s
    case None => HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0)
  }
  server.createContext("/", new HttpHandler { override def handle(exchange: HttpExchange): Unit = {
    val request = Request(exchange.getRequestMethod, exchange.getRequestURI.toString,
      exchange.getRequestHeaders.getFirst("Content-Type"), com.google.common.io.ByteStreams.toByteArray(exchange.getRequestBody),
      exchange.getRequestHeaders.getFirst _)
    requests.add(request)
    val (status, body) = respond(request)
    // With the JDK server, -1 means no body follows, while 0 would mean a body of unknown length,
    // so an empty body must map to -1.
    exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
    exchange.getResponseBody.write(body)
    exchange.close()
  }})
  // Starting in the constructor makes port and url usable right after new.
  server.start()

  def port: Int = server.getAddress.getPort

  def url(path: String): String = (if (tls.isDefined) "https" else "http") + "://127.0.0.1:" + port + path

  def stop(): Unit = server.stop(0)
}

/** Waits up to the given time for a condition that another thread makes true. */
object Await {
  /**
   * The condition is by-name and evaluated afresh every 20 ms; it returns at the deadline without
   * throwing, so callers assert afterwards.
   */
  def until(condition: => Boolean, millis: Long = 5000): Unit = {
    val deadline = System.currentTimeMillis() + millis
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }
}

object LocalServer {
  def serving(body: String): LocalServer = new LocalServer(_ => (200, body.getBytes("UTF-8")))

  def tempDir: File = Files.createTempDirectory("test").toFile
}

/** openssl's TLS server on 127.0.0.1 with its default protocols, answering each GET with its status page. */
class OpensslServer(id: Identity) {
  /**
   * Binding a ServerSocket to port 0 and closing it yields a free port number to pass to openssl.
   */
  val port: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  private val process = new ProcessBuilder("openssl", "s_server", "-quiet", "-www", "-accept", "127.0.0.1:" + port,
    "-cert", id.write(id.certPem), "-key", id.write(Certificates.toPEM(id.keyPair.getPrivate))).inheritIO().start()
  // The constructor blocks until a TCP connect succeeds or 5 seconds pass.
  Await.until(Try(new Socket("127.0.0.1", port).close()).isSuccess)

  def stop(): Unit = process.destroy()
}
