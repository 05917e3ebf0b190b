package com.avast.cloudutils.tcpclient

import java.net.ServerSocket

import org.junit.Assert._
import org.junit.Test

class TCPClientTest {

  /** A one-connection-at-a-time server on 127.0.0.1 answering each message with it reversed. */
  private def reverser(connections: Int): ServerSocket = {
    val socket = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress)
    new Thread() {
      override def run(): Unit = for (_ <- 1 to connections) {
        val s = socket.accept()
        val buf = new Array[Byte](1024)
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
}
