package com.avast.cloudutils

import java.io.File
import java.net.Socket
import java.util

import com.avast.cloudutils.cassandraClient.CassandraWrapper
import org.apache.cassandra.thrift.{CassandraDaemon, CfDef}

import scala.util.Try

/** The Cassandra 1.1 server of the tests: started once per test JVM on 127.0.0.1:9160, data under target/cassandra. */
object EmbeddedCassandra {

  private lazy val started: Boolean = {
    delete(new File("target/cassandra"))
    val daemon = new CassandraDaemon()
    daemon.init(null)
    daemon.start()
    Await.until(Try(new Socket("127.0.0.1", 9160).close()).isSuccess, 30000)
    true
  }

  def start(): Unit = started

  /** Starts the server and creates the keyspace with column families of the given names; names after "super:" are super column families. */
  def keyspace(name: String, columnFamilies: String*): Unit = {
    start()
    val client = CassandraWrapper.createConnection("127.0.0.1", null)
    val cfs = new util.ArrayList[CfDef]()
    for (cf <- columnFamilies) {
      val definition = new CfDef(name, cf.stripPrefix("super:"))
      if (cf.startsWith("super:")) definition.setColumn_type("Super")
      cfs.add(definition)
    }
    CassandraWrapper.createKeyspace(name, cfs, client)
    client.getOutputProtocol.getTransport.close()
  }

  private def delete(f: File): Unit = {
    Option(f.listFiles()).foreach(_.foreach(delete))
    f.delete()
  }
}
