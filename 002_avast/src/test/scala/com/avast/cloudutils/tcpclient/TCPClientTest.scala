/*
 * Runs TCPClient and TCPClientPool against loopback servers that reverse each message. It checks
 * plain and pooled sends, concurrent sends that share one client, and an IOException when the
 * server never answers.
 */
package com.avast.cloudutils.tcpclient

import java.io.IOException
import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.{Callable, CountDownLatch, Executors, TimeUnit}

import org.junit.Assert._
import org.junit.Test

class TCPClientTest {

  /** A one-connection-at-a-time server on 127.0.0.1 answering each message with it reversed, read the given time after it connected. */
  private def reverser(connections: Int, readAfter: Long = 0): ServerSocket = {
    val socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress)
    new Thread() {
      override def run(): Unit = for (_ <- 1 to connections) {
        val s = socket.accept()
        Thread.sleep(readAfter)
        val buf = new Array[Byte](1024)
        // A single read of up to 1024 bytes is taken as the whole message, so this suits only
        // short messages sent in one write.
        val n = s.getInputStream.read(buf)
        s.getOutputStream.write(buf.take(n).reverse)
        s.getOutputStream.flush()
        Thread.sleep(100)
        s.close()
      }
    }.start()
    socket
  }

  @Test
  def clientAndPooledClientGetTheServersAnswer(): Unit = {
    // Two connections are allowed: one for the plain client and one for the pooled client.
    val server = reverser(2)
    val client = new TCPClient("127.0.0.1", server.getLocalPort, false)
    try assertEquals("cba", new String(client.send("abc".getBytes, 5000)))
    finally client.close()

    val pool = new TCPClientPool("127.0.0.1", server.getLocalPort, false)
    val pooled = pool.borrowObject()
    assertEquals("fed", new String(pooled.send("def".getBytes, 5000)))
    pool.asInstanceOf[org.apache.commons.pool.ObjectPool[AnyRef]].returnObject(pooled)
    server.close()
  }

  @Test
  def concurrentSendsOnOneClientEachGetTheirOwnAnswer(): Unit = {
    // The server reads 200 ms after each connect, so both sends are in flight together, and each
    // thread must still get the reverse of its own message.
    val server = reverser(2, 200)
    val client = new TCPClient("127.0.0.1", server.getLocalPort, false)
    val threads = Executors.newFixedThreadPool(2)
    val start = new CountDownLatch(1)
    try {
      val answers = Seq("abc", "xyz").map(m => threads.submit(new Callable[String] {
        override def call(): String = { start.await(); new String(client.send(m.getBytes, 5000)) }
      }))
      start.countDown()
      assertEquals(Seq("cba", "zyx"), answers.map(_.get(20, TimeUnit.SECONDS)))
    } finally { threads.shutdown(); client.close(); server.close() }
  }

  @Test
  def aServerThatDoesNotAnswerInTimeGivesAnIOException(): Unit = {
    // This socket never accepts or answers, so the 300 ms send is expected to end in an
    // IOException.
    val silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress)
    val client = new TCPClient("127.0.0.1", silent.getLocalPort, false)
    try {
      client.send("abc".getBytes, 300)
      fail("no answer returned")
    } catch {
      case _: IOException =>
    } finally { client.close(); silent.close() }
  }
}
