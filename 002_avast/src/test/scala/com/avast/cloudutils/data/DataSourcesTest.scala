/*
 * Checks data sources that fetch from URLs and tell listeners when content changes, using a
 * LocalServer whose answers the test switches through two volatile fields. The reloading source is
 * driven by direct load calls, then by its own scheduler, and the hash-checking source polls a
 * hash URL and reloads data when the hash moves. URIData is tried on file, HTTP and HTTPS
 * addresses, and H2DataSource on plain SQL.
 */
package com.avast.cloudutils.data

import java.io.File
import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{Executors, LinkedBlockingQueue, TimeUnit}

import com.avast.cloudutils.{Await, LocalServer}
import com.avast.cloudutils.h2.H2DataSource
import com.google.common.io.ByteStreams
import scala.collection.JavaConverters._
import org.apache.commons.codec.digest.DigestUtils
import org.junit.Assert._
import org.junit.Test

class DataSourcesTest {

  /**
   * Volatile because the server's handler reads these on its own threads while the test changes
   * them.
   */
  @volatile private var content = "first"
  @volatile private var status = 200

  /**
   * /hash answers with the MD5 hex of the current content, and any other path with the current
   * status and content; as a def, every use starts a new server.
   */
  private def server = new LocalServer(r => if (r.uri == "/hash") (200, DigestUtils.md5Hex(content).getBytes) else (status, content.getBytes))

  /**
   * Returns a counter that is incremented on every onDataChange of the source.
   */
  private def changes(source: ReloadingURLDataSourceIface) = {
    val fired = new AtomicInteger()
    source.addListener(new DataChangeListener { override def onDataChange(): Unit = fired.incrementAndGet() })
    fired
  }

  @Test
  def reloadingSourceFiresOnChangedContentOnlyAndCountsErrors(): Unit = {
    val local = server
    val source = new ReloadingURLDataSource(local.url("/data"), 60000)
    val fired = changes(source)
    try {
      // A second load of unchanged content must not fire again, only record the check that found
      // the same hash.
      source.load()
      assertEquals("first", new String(source.getContent))
      source.load()
      assertEquals(1, fired.get())
      assertNotNull(source.getLastCheckWithSameHash)
      // Changed content fires a second time, counts a second update and stores the raw MD5 bytes
      // of the new data.
      content = "second"
      source.load()
      assertEquals(2, fired.get())
      assertEquals(2, source.getUpdateTimes)
      assertArrayEquals(DigestUtils.md5("second"), source.getDataHash)

      // From here every fetch returns 500, so the first scheduled load is counted as an error and
      // the old content is kept.
      status = 500
      // Threads from Executors' default factory are named pool-..., so the difference between two
      // snapshots is the scheduler start() created; after close the test waits for that thread to
      // end.
      def schedulers = Thread.getAllStackTraces.keySet.asScala.filter(_.getName.startsWith("pool-")).toSet
      val before = schedulers
      source.start()
      Await.until(source.getErrorTimes > 0)
      assertEquals(1, source.getErrorTimes)
      assertEquals("second", new String(source.getContent))
      val own = schedulers -- before
      assertEquals(1, own.size)
      source.close()
      Await.until(!own.head.isAlive)
      assertFalse("the scheduler it made outlives the source", own.head.isAlive)
    } finally {
      local.stop()
    }
  }

  @Test
  def hashCheckingSourceLoadsDataWhenTheHashChanges(): Unit = {
    val local = server
    // start loads the data before returning, so the content is readable right away; afterwards the
    // hash URL is checked on a one-thread pool, and a changed hash reloads the data.
    val source = new ReloadingURLHashCheckingDataSource(Executors.newScheduledThreadPool(1), local.url("/data"), local.url("/hash"), 100, true)
    val fired = changes(source)
    try {
      source.start()
      assertEquals("first", new String(source.getContent))
      assertTrue(source.hashMatch())
      assertEquals(1, fired.get())
      content = "changed"
      // The server's hash follows content, so the next check sees a new hash and reloads, which is
      // the second reload and the second change event.
      Await.until(fired.get() >= 2)
      assertEquals("changed", new String(source.getContent))
      assertEquals(2, source.getSrcDbReloadTimes)
      assertEquals(0, source.getErrorTimes)
      source.close()
    } finally {
      local.stop()
    }
  }

  @Test
  def uriDataOpensFilesAndHttpResources(): Unit = {
    // A file: URI is opened and read like any other source.
    val file = File.createTempFile("uri", ".txt")
    Files.write(file.toPath, "from file".getBytes)
    assertEquals("from file", new String(ByteStreams.toByteArray(new URIData(file.toURI.toString).open(1000))))

    val local = server
    try {
      assertEquals("first", new String(ByteStreams.toByteArray(new URIData(local.url("/data?q=1")).open(5000))))
      // The server records the request, which must carry the path and query exactly as given.
      assertEquals("/data?q=1", local.requests.poll(5, TimeUnit.SECONDS).uri)
      status = 404
      try {
        new URIData(local.url("/gone")).open(5000)
        fail("404 read as data")
      } catch {
        case _: java.io.IOException =>
      }
    } finally {
      local.stop()
    }
  }

  @Test(timeout = 20000)
  def uriDataOpensAnHttpsAddressWithTls(): Unit = {
    // A bare socket on an ephemeral loopback port stands in for the server; its thread records
    // only the first byte sent and closes the connection.
    val listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress)
    val firstByte = new LinkedBlockingQueue[Integer]()
    new Thread() {
      override def run(): Unit = { val s = listener.accept(); firstByte.add(s.getInputStream.read()); s.close() }
    }.start()
    try {
      new URIData("https://127.0.0.1:" + listener.getLocalPort + "/data").open(5000)
      fail("read from a server that closed the connection")
    } catch {
      case _: java.io.IOException =>
    } finally listener.close()
    // The client fails because no answer comes, but a first byte of 0x16 shows it started TLS for
    // the https address.
    assertEquals("not a TLS handshake record", 0x16, firstByte.poll(5, TimeUnit.SECONDS))
  }

  @Test
  def uriDataWithoutAPortUsesTheSchemesPort(): Unit = {
    // No port in the URI, so the request must reach the server listening on 80.
    val local = new LocalServer(_ => (200, "on 80".getBytes), listenPort = 80)
    try {
      assertEquals("on 80", new String(ByteStreams.toByteArray(new URIData("http://127.0.0.1/x").open(5000))))
    } finally {
      local.stop()
    }
  }

  @Test
  def h2DataSourceRunsStatements(): Unit = {
    // DDL, a prepared insert and a query run on one connection, which finally closes.
    val connection = new H2DataSource().getInstance().getConnection
    try {
      connection.createStatement().execute("CREATE TABLE t(v INT)")
      val insert = connection.prepareStatement("INSERT INTO t VALUES (?)")
      insert.setInt(1, 42)
      insert.execute()
      val result = connection.createStatement().executeQuery("SELECT v FROM t")
      assertTrue(result.next())
      assertEquals(42, result.getInt(1))
    } finally {
      connection.close()
    }
  }
}
