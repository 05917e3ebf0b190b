package com.avast.cloudutils.net

import java.util.Arrays

import org.junit.Assert._


class SimpleServerTest {

  private val echoReversed = new TypeHandler {
    override def getSupportedType: Int = 7
    override def handle(request: RequestResponse[Array[Byte]]): RequestResponse[Array[Byte]] =
      new RequestResponse(8, request.getData.reverse)
  }

  @org.junit.Test
  def clientGetsTheResponseOfTheHandlerOfItsType(): Unit = {
    val server = new SimpleServer("127.0.0.1", 20000, new TypeHandlerHub(Arrays.asList(echoReversed)),
      new java.util.ArrayList[ServerListener](), 5000L)
    val port = server.start(true)
    val client = new SimpleClient("127.0.0.1", port, 5000L)
    try {
      val reply = client.send(new RequestResponse(7, "abc".getBytes("UTF-8")))
      assertEquals(8, reply.getType)
      assertEquals("cba", new String(reply.getData, "UTF-8"))
    } finally {
      client.close()
      server.close()
    }
  }
}
