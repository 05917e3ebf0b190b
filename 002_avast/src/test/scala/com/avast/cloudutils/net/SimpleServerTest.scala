/*
 * Starts SimpleServer with two byte handlers and uses SimpleClient as the peer. It checks request
 * routing by type, the listener events, and how start scans ports or fails.
 */
package com.avast.cloudutils.net

import java.net.{ServerSocket, SocketAddress}
import java.util.Arrays
import java.util.concurrent.LinkedBlockingQueue

import org.jboss.netty.channel.ChannelException
import org.junit.Assert._

class SimpleServerTest {

  private def handler(in: Int, out: Int, f: Array[Byte] => Array[Byte]) = new TypeHandler {
    override def getSupportedType: Int = in
    override def handle(request: RequestResponse[Array[Byte]]): RequestResponse[Array[Byte]] = new RequestResponse(out, f(request.getData))
  }

  /**
   * Type 7 answers as type 8 with the bytes reversed, and type 9 answers as type 10 with each byte
   * incremented, so [1, 2] returns as [2, 3].
   */
  private val hub = new TypeHandlerHub(Arrays.asList(handler(7, 8, _.reverse), handler(9, 10, _.map(b => (b + 1).toByte))))

  @org.junit.Test(timeout = 20000)
  def portScanStopsAtABindFailureOtherThanAPortInUse(): Unit = {
    // The .invalid host cannot resolve, so the test expects a ChannelException rather than a scan
    // climbing from port 20000; the timeout bounds any such loop.
    val server = new SimpleServer("no-such-host.invalid", 20000, hub, new java.util.ArrayList[ServerListener](), 5000L)
    try {
      server.start(true)
      fail("bound to an unknown host")
    } catch {
      case _: ChannelException =>
    } finally server.close()
  }

  @org.junit.Test
  def clientGetsTheResponseOfTheHandlerOfItsType(): Unit = {
    val events = new LinkedBlockingQueue[String]()
    val listener = new ServerListener {
      override def onChannelOpen(remote: SocketAddress): Unit = events.add("open")
      override def onMessageReceived(remote: SocketAddress, message: RequestResponse[_]): Unit = events.add("received " + message.getType)
      override def onResponseSend(remote: SocketAddress, message: RequestResponse[_]): Unit = events.add("sent " + message.getType)
      override def onChannelClosed(remote: SocketAddress): Unit = events.add("closed")
    }
    val server = new SimpleServer("127.0.0.1", 20000, hub, Arrays.asList(listener), 5000L)
    // start(true) returns the port it actually bound, which may be above 20000, so the client
    // connects to that value.
    val port = server.start(true)
    val client = new SimpleClient("127.0.0.1", port, 5000L)
    try {
      val reply = client.send(new RequestResponse(7, "abc".getBytes("UTF-8")))
      assertEquals(8, reply.getType)
      assertEquals("cba", new String(reply.getData, "UTF-8"))
      assertArrayEquals(Array[Byte](2, 3), client.send(new RequestResponse(9, Array[Byte](1, 2))).getData)
      // No handler serves type 5 and this client waits only 300 ms, so the test expects null even
      // though the server still reports "received 5".
      assertNull(new SimpleClient("127.0.0.1", port, 300L).send(new RequestResponse(5, Array[Byte](1))))
      Thread.sleep(200)
      val seen = new java.util.ArrayList[String]()
      events.drainTo(seen)
      assertEquals(Set("open", "received 7", "sent 8", "received 9", "sent 10", "received 5", "closed"),
        scala.collection.JavaConverters.asScalaBufferConverter(seen).asScala.toSet)
    } finally {
      client.close()
      server.close()
    }
  }

  @org.junit.Test
  def startScansToTheNextFreePortOnlyWhenAsked(): Unit = {
    // Holding this loopback port forces the conflict, so scanning must bind a higher port while
    // fixed must throw ChannelException.
    val taken = new ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"))
    val port = taken.getLocalPort
    val scanning = new SimpleServer("127.0.0.1", port, hub, new java.util.ArrayList[ServerListener](), 5000L)
    val fixed = new SimpleServer("127.0.0.1", port, hub, new java.util.ArrayList[ServerListener](), 5000L)
    try {
      assertTrue(scanning.start(true) > port)
      try {
        fixed.start(false)
        fail("bound a taken port")
      } catch {
        case _: ChannelException =>
      }
    } finally {
      scanning.close()
      fixed.close()
      taken.close()
    }
  }
}
