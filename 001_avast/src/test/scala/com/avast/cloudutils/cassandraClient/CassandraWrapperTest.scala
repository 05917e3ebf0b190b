/*
 * Exercises CassandraWrapper's helpers against an embedded server whose keyspace is created before
 * any test instance exists. Every test reuses the one connection opened when its test instance is
 * built, so the keyspace must already be there when that field runs. Batching is checked through
 * BatchMutation, GuardedBatchMutation and clients from CassandraClientFactory, and retrying
 * through executeWithFailover on a connection pool. Each test writes under its own row keys, so
 * one test's rows do not change another test's column counts.
 */
package com.avast.cloudutils.cassandraClient

import java.io.IOException
import java.nio.ByteBuffer
import java.util

import com.avast.cloudutils.EmbeddedCassandra
import net.dataforte.cassandra.pool.{ConnectionPool, PoolProperties}
import org.apache.cassandra.thrift.{Cassandra, Column, ColumnOrSuperColumn, Mutation, TimedOutException}
import org.apache.thrift.transport.TTransportException
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object CassandraWrapperTest {
  @BeforeClass def setUp(): Unit = EmbeddedCassandra.keyspace("wrapper_ks", "plain", "super:sup")
}

class CassandraWrapperTest {

  private val client = CassandraWrapper.createConnection("127.0.0.1", "wrapper_ks")

  private def bytes(s: String) = s.getBytes("UTF-8")

  /**
   * Builds the map shape BatchMutation takes: column family "plain" mapped to a single insertion
   * of the given column with value "v". Each call returns a fresh map, so two jobs for one key
   * test merging rather than a shared map.
   */
  private def job(column: String): util.Map[String, util.List[Mutation]] = {
    val cosc = new ColumnOrSuperColumn().setColumn(CassandraWrapper.createColumn(bytes(column), bytes("v")))
    val mutations = new util.ArrayList[Mutation]()
    mutations.add(new Mutation().setColumn_or_supercolumn(cosc))
    val job = new util.HashMap[String, util.List[Mutation]]()
    job.put("plain", mutations)
    job
  }

  @Test
  def readsAndWritesColumnsAndSuperColumns(): Unit = {
    // A null batch makes the write go straight to the server, as the reads right after see it.
    CassandraWrapper.setColumn("plain", bytes("k"), bytes("a"), bytes("1"), null, client)
    CassandraWrapper.setColumn("plain", bytes("k"), bytes("b"), bytes("2"), null, client)
    assertArrayEquals(bytes("2"), CassandraWrapper.getColumn("plain", bytes("k"), bytes("b"), client))
    // A column that was never written reads back as null rather than throwing.
    assertNull(CassandraWrapper.getColumn("plain", bytes("k"), bytes("zz"), client))
    // The limit of 10 is above the two columns written, so both are counted; getRow with a limit
    // of 1 returns just one of them.
    assertEquals(2, CassandraWrapper.countColumns("plain", bytes("k"), 10, client))
    assertEquals(1, CassandraWrapper.getRow("plain", bytes("k"), 1, client).size())
    val named = CassandraWrapper.getColumns("plain", bytes("k"), util.Arrays.asList(ByteBuffer.wrap(bytes("b"))), client)
    assertEquals("b", new String(named.get(0).getColumn.getName))
    assertEquals(2, CassandraWrapper.getColumns("plain", bytes("k"), bytes("a"), bytes("b"), 10, client).size())
    // Only checks that row "k" is among the rows returned, since other tests also write rows to
    // this keyspace.
    assertTrue(CassandraWrapper.getRows("plain", 10, 10, "k", client).asScala.exists(r => new String(r.getKey) == "k"))

    // The "sup" family takes the extra name "sc" ahead of the column name, and the read must give
    // the same pair.
    CassandraWrapper.setColumn("sup", bytes("k"), bytes("sc"), bytes("c"), bytes("3"), null, client)
    assertArrayEquals(bytes("3"), CassandraWrapper.getColumn("sup", bytes("k"), bytes("sc"), bytes("c"), client))

    CassandraWrapper.deleteRow("plain", bytes("k"), client)
    assertEquals(0, CassandraWrapper.countColumns("plain", bytes("k"), 10, client))
  }

  @Test
  def batchCommitsPastItsThresholdAndMergesJobsOfOneKey(): Unit = {
    // With a threshold of 2 the first two puts stay cached (count 0) and the third commits. The
    // count of 3 shows the three jobs for the key were merged, not replaced.
    val batch = new BatchMutation(2)
    val key = ByteBuffer.wrap(bytes("batched"))
    batch.put(key, job("a"), client)
    batch.put(key, job("b"), client)
    assertEquals(0, CassandraWrapper.countColumns("plain", bytes("batched"), 10, client))
    batch.put(key, job("c"), client)
    assertEquals(3, CassandraWrapper.countColumns("plain", bytes("batched"), 10, client))

    // Passing the batch instead of null routes the write into its cache, so nothing reaches the
    // server until flush.
    CassandraWrapper.setColumn("plain", bytes("batched2"), bytes("d"), bytes("4"), batch, client)
    assertEquals(0, CassandraWrapper.countColumns("plain", bytes("batched2"), 10, client))
    batch.flush(client)
    assertEquals(1, CassandraWrapper.countColumns("plain", bytes("batched2"), 10, client))
  }

  @Test
  def guardedBatchCommitsThroughTheGivenCommitter(): Unit = {
    val committed = new util.ArrayList[Integer]()
    // Records the size of the merged job for key "g" before delegating to the default commit, so
    // the test sees exactly what the guarded batch handed over.
    val committer = new Committer {
      override def commit(cache: util.Map[ByteBuffer, util.Map[String, util.List[Mutation]]], c: Cassandra.Client): Unit = {
        committed.add(cache.get(ByteBuffer.wrap(bytes("g"))).get("plain").size())
        super.commit(cache, c)
      }
    }
    // With threshold 1 the first put stays cached and the second commits; the single recorded size
    // of 2 shows both columns went over in one commit.
    val batch = new GuardedBatchMutation(1)
    batch.put(ByteBuffer.wrap(bytes("g")), job("a"), committer, client)
    batch.put(ByteBuffer.wrap(bytes("g")), job("b"), committer, client)
    assertEquals(util.Arrays.asList(2), committed)
    assertEquals(2, CassandraWrapper.countColumns("plain", bytes("g"), 10, client))
  }

  @Test
  def factoryClientsShareTheGuardedBatch(): Unit = {
    // The threshold of 100 is never reached, so the first client's write stays cached until a
    // flush.
    val batch = new GuardedBatchMutation(100)
    val factory = new CassandraClientFactory("127.0.0.1", 9160, 5000, 100, batch)
    val c = factory.createClient("wrapper_ks")
    c.setColumns("plain", "fact", util.Arrays.asList(CassandraClient.createColumn(bytes("a"), bytes("1"))), false)
    assertEquals(0, CassandraWrapper.countColumns("plain", bytes("fact"), 10, client))
    // A second client from the same factory flushes what the first one wrote, which works only
    // because both hold the batch given to the factory.
    factory.createClient("wrapper_ks").flush()
    assertEquals(1, CassandraWrapper.countColumns("plain", bytes("fact"), 10, client))
  }

  @Test
  def failoverRetriesTransportErrorsAndTimeoutsAndRethrowsOthers(): Unit = {
    val props = new PoolProperties()
    props.setHost("127.0.0.1")
    props.setKeySpace("wrapper_ks")
    val pool = new ConnectionPool(props)
    var calls = 0
    // Fails with a transport error, then a timeout, then succeeds; with 3 attempts allowed, the
    // third call's result is returned.
    val result = CassandraWrapper.executeWithFailover(pool, 3, new Operation {
      override def execute(connection: Cassandra.Client): AnyRef = {
        calls += 1
        if (calls == 1) throw new TTransportException("broken")
        if (calls == 2) throw new TimedOutException()
        connection.describe_cluster_name()
      }
    })
    assertEquals("Test Cluster", result)
    assertEquals(3, calls)
    // the connection of the transport error is not handed out again
    assertEquals(1, pool.getJmxPool.getDestroyedConnections)

    try {
      // An exception of any other kind must reach the caller unchanged.
      CassandraWrapper.executeWithFailover(pool, 3, new Operation {
        override def execute(connection: Cassandra.Client): AnyRef = throw new IllegalStateException("bad")
      })
      fail("other exception swallowed")
    } catch {
      case e: IllegalStateException => assertEquals("bad", e.getMessage)
    }
    // No connection stays borrowed after the rethrow, so the connection is given back on the
    // failure path too.
    assertEquals(0, pool.getJmxPool.getNumActive)
  }
}
