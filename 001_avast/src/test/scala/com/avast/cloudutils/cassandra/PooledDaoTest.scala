/*
 * Tests DAOs and helpers that reach Cassandra through connection pools made by the module's
 * builders, and the hector-based CassandraDAO that creates keyspaces and column families. Before
 * any test runs, the companion object creates one keyspace per test, each with a "data" column
 * family, so no two tests share rows. poolFactory gives each test a pool builder for its own
 * keyspace. Each test builds its own DAO or helper, writes byte-array columns and reads them back.
 */
package com.avast.cloudutils.cassandra

import com.avast.CassandraUtilsModule
import com.avast.cloudutils.EmbeddedCassandra
import com.avast.cloudutils.cache.ByteArray
import net.dataforte.cassandra.pool.ConnectionPool
import me.prettyprint.hector.api.ddl.ComparatorType
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object PooledDaoTest extends CassandraUtilsModule {
  @BeforeClass def setUp(): Unit = {
    EmbeddedCassandra.keyspace("dao_ks", "data")
    EmbeddedCassandra.keyspace("helper_ks", "data")
    EmbeddedCassandra.keyspace("once_ks", "data")
    EmbeddedCassandra.keyspace("batch_ks", "data")
  }

  def poolFactory(keyspace: String): CassandraClientPoolFactoryBuilder =
    newCassandraClientPoolFactory.cassandraHost("127.0.0.1").keyspace(keyspace).maxSleepingClients(2)
}

class PooledDaoTest {

  private def bytes(s: String) = s.getBytes("UTF-8")

  @Test(timeout = 30000)
  def exampleDaoWritesAndReadsThroughItsBuiltPool(): Unit = {
    val dao = PooledDaoTest.newExampleDao.cassandraConnectionPool(PooledDaoTest.poolFactory("dao_ks")).build()
    dao.write("data", bytes("k"), bytes("a"), bytes("1"), bytes("b"), bytes("2"), true)
    // more reads than the pool's four connections: each one must be handed back
    for (_ <- 1 to 5) assertArrayEquals(bytes("2"), dao.read("data", bytes("k"), bytes("b")))
  }

  @Test
  def exampleDaoCommitsItsBatchAtTheInjectedThreshold(): Unit = {
    val dao = PooledDaoTest.newExampleDao.cassandraConnectionPool(PooledDaoTest.poolFactory("batch_ks")).batchCommitThreshold(1).build()
    // The last argument is false, so this write is queued rather than written at once. It is still
    // expected to be readable on the next line, so a threshold of 1 must commit the batch on its
    // first write.
    dao.write("data", bytes("queued"), bytes("a"), bytes("1"), bytes("b"), bytes("2"), false)
    assertArrayEquals(bytes("1"), dao.read("data", bytes("queued"), bytes("a")))
  }

  @Test
  def poolFactoryBuildsItsPoolOnce(): Unit = {
    val factory = PooledDaoTest.poolFactory("once_ks").build()
    val pool = factory.getInstance()
    // Repeated getInstance calls on one factory must return the very same pool object.
    assertSame(pool, factory.getInstance())
    // A factory whose maxSleepingClients is 0 is expected to give null rather than a pool.
    assertNull(PooledDaoTest.newCassandraClientPoolFactory.cassandraHost("127.0.0.1").keyspace("x")
      .maxSleepingClients(0).build().getInstance())
  }

  @Test
  def helperStoresAndReadsRecords(): Unit = {
    val helper = new CassandraDAOHelper(PooledDaoTest.poolFactory("helper_ks").build().getInstance())
    helper.storeData("data", bytes("pre-1"), bytes("row"), bytes("v1"))
    helper.storeData("data", bytes("pre-2"), bytes("row"), bytes("v2"))
    helper.storeData("data", bytes("other"), bytes("row"), bytes("v3"))

    // getAllCols is called here with a ByteArray key and below with raw bytes, so both overloads
    // are covered.
    val records = helper.getAllCols("data", ByteArray.copyFrom(bytes("row")))
    assertArrayEquals(bytes("v3"), records.getRecord(bytes("other")).getData)
    // Of the three columns in the row, the prefix lookup must return pre-1 and pre-2 in name order
    // and leave out "other".
    assertEquals(List("pre-1", "pre-2"), records.getRecordsWithPrefix(bytes("pre")).asScala.map(r => new String(r.getColName)).toList)
    assertArrayEquals(bytes("v2"), helper.getData("data", bytes("pre-2"), bytes("row")))
    assertTrue(helper.getAllCols("data", bytes("nothing")).isEmpty)
  }

  @Test
  def hectorDaoCreatesSchemaOnceAndTruncates(): Unit = {
    EmbeddedCassandra.start()
    val dao = new CassandraDAO()
    dao.connectToCluster("127.0.0.1:9160")
    try {
      assertTrue(dao.createKeyspace("hector_ks"))
      // A second create for a name that already exists returns false rather than throwing. The
      // same holds for the column family two lines down.
      assertFalse(dao.createKeyspace("hector_ks"))
      assertTrue(dao.createColumnFamily("hector_ks", "cf", ComparatorType.BYTESTYPE))
      assertFalse(dao.createColumnFamily("hector_ks", "cf", ComparatorType.BYTESTYPE))

      // This pool is built straight from PoolProperties, without the module's builder, and points
      // at the keyspace the DAO has just created.
      val helper = new CassandraDAOHelper(new ConnectionPool({
        val p = new net.dataforte.cassandra.pool.PoolProperties(); p.setHost("127.0.0.1"); p.setKeySpace("hector_ks"); p
      }))
      helper.storeData("cf", bytes("c"), bytes("k"), bytes("v"))
      dao.truncateColumnFamily("hector_ks", "cf")
      assertTrue(helper.getAllCols("cf", bytes("k")).isEmpty)
    } finally {
      // shutdown runs even when an assertion above fails, so the cluster connection is released.
      dao.shutdown()
    }
  }
}
