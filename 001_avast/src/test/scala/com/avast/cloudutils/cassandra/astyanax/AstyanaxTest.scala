/*
 * Tests the Astyanax support against the embedded server: a DAO built over a cluster provider,
 * reads, writes and async calls made by AstyanaxUtils through a keyspace whose pool reports to a
 * JMX monitor, timeouts, random failure injection, and a byte-array serializer. The companion
 * object holds the shared column family, monitor, keyspace and utils as lazy values. The first use
 * of keyspace starts the Astyanax context and hands it to utils, so utils only knows the monitor
 * once keyspace has been touched. Rows use String keys and String column names in the "data"
 * column family of asty_ks.
 */
package com.avast.cloudutils.cassandra.astyanax

import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.util.concurrent.{CountDownLatch, TimeUnit, TimeoutException}
import javax.management.ObjectName

import com.avast.CassandraUtilsModule
import com.avast.cloudutils.EmbeddedCassandra
import com.avast.cloudutils.cache.ByteArray
import com.google.common.util.concurrent.FutureCallback
import com.netflix.astyanax.connectionpool.OperationResult
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl
import com.netflix.astyanax.model.{ColumnFamily, ColumnList}
import com.netflix.astyanax.serializers.{ByteBufferSerializer, StringSerializer}
import com.netflix.astyanax.thrift.ThriftFamilyFactory
import com.netflix.astyanax.{AstyanaxContext, Keyspace}
import com.netflix.astyanax.connectionpool.NodeDiscoveryType
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object AstyanaxTest extends CassandraUtilsModule {
  val CF: ColumnFamily[String, String] = ColumnFamily.newColumnFamily("data", StringSerializer.get(), StringSerializer.get())

  @BeforeClass def setUp(): Unit = EmbeddedCassandra.keyspace("asty_ks", "data")

  /**
   * This is lazy, so the bean is created only when the keyspace is first built. The JMX checks
   * below look it up under this domain with type=JMXConnectionPoolMonitor.
   */
  lazy val monitor = new JMXConnectionPoolMonitor("com.avast.test.astyanax")

  lazy val keyspace: Keyspace = {
    val context = new AstyanaxContext.Builder().forCluster("Test Cluster").forKeyspace("asty_ks")
      .withAstyanaxConfiguration(new AstyanaxConfigurationImpl().setDiscoveryType(NodeDiscoveryType.NONE))
      .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("utils").setSeeds("127.0.0.1:9160").setPort(9160))
      .withConnectionPoolMonitor(monitor).buildKeyspace(ThriftFamilyFactory.getInstance())
    // The context is started and handed to utils before the keyspace is returned. Later,
    // utils.getMonitor(keyspace) must return the monitor passed in here.
    context.start()
    utils.setContext(context)
    context.getEntity
  }

  lazy val utils: AstyanaxUtils = newAstyanaxUtils.cassandraReadTimeoutMillis(5000).cassandraWriteTimeoutMillis(5000).build()

  def provider: CassandraClusterProviderImplBuilder = newCassandraClusterProviderImpl.seeds("127.0.0.1:9160").port(9160)
    .connectionTimeout(2000).socketTimeout(5000).clusterName("Test Cluster").clRead("NO_SUCH_LEVEL")
}

/** A DAO of the test's own over the provider. */
class RowDao extends AbstractAstyanaxDaoImpl {
  /**
   * Reads and writes go through the keyspace the provider opens, not the companion's keyspace, so
   * this DAO exercises the provider's own connection setup.
   */
  private def ks = cassandraClusterProvider.getKeyspace("asty_ks")
  /**
   * executeQuery is expected to return null for a missing row or column, as the DAO test asserts.
   */
  def row(key: String) = executeQuery(ks.prepareQuery(AstyanaxTest.CF).getKey(key))
  def column(key: String, column: String) = executeQuery(ks.prepareQuery(AstyanaxTest.CF).getKey(key).getColumn(column))
  def write(key: String, column: String, value: String): Unit = {
    val batch = ks.prepareMutationBatch()
    batch.withRow(AstyanaxTest.CF, key).putColumn(column, value, null)
    updateQuery(batch)
  }
}

class AstyanaxTest {
  import AstyanaxTest._

  /**
   * The latch is counted down on failure as well as on success, so an error does not keep the
   * await waiting for the full ten seconds. The error is kept in the list for the emptiness check
   * that follows.
   */
  private def callback[T](latch: CountDownLatch, failures: java.util.List[Throwable]) = new FutureCallback[T] {
    override def onSuccess(result: T): Unit = latch.countDown()
    override def onFailure(t: Throwable): Unit = { failures.add(t); latch.countDown() }
  }

  @Test
  def daoOverTheBuiltProviderQueriesAndMutates(): Unit = {
    // The builder is given the DAO class and returns the base type, hence the cast to RowDao.
    val dao = new AbstractAstyanaxDaoImplBuilder(classOf[RowDao]).cassandraClusterProvider(provider).build().asInstanceOf[RowDao]
    try {
      dao.write("dao-row", "name", "value")
      assertEquals("value", dao.column("dao-row", "name").getStringValue)
      assertEquals(List("name"), dao.row("dao-row").asScala.map(_.getName).toList)
      assertNull(dao.row("no-such-row"))
      assertNull(dao.column("dao-row", "no-such-column"))
    } finally {
      dao.close()
    }
  }

  @Test
  def utilsReadAndWriteThroughTheMonitoredKeyspace(): Unit = {
    utils.putData(keyspace, CF, "u-row", "pre-a", "1".getBytes)
    // A null value is stored as an empty column, which the read below checks as a byte array of
    // length 0.
    utils.putData(keyspace, CF, "u-row", "other", null)
    val batch = keyspace.prepareMutationBatch()
    batch.withRow(CF, "u-row").putColumn("pre-b", "2", null)
    utils.executeMutationBatch(keyspace, batch)

    // The row holds three columns: pre-a, other and pre-b, the last one written by the batch.
    assertEquals(3, utils.getData(keyspace, CF, "u-row").size())
    assertEquals("1", utils.getData(keyspace, CF, "u-row", "pre-a").getStringValue)
    assertEquals(0, utils.getData(keyspace, CF, "u-row", "other").getByteArrayValue.length)
    assertNull(utils.getData(keyspace, CF, "u-row", "missing"))

    // This is the same column family with ByteBuffer column names, the form withPrefix filters on
    // as raw bytes. Of pre-a, other and pre-b, only the two names starting with "pre-" pass the
    // filter.
    val raw = ColumnFamily.newColumnFamily("data", StringSerializer.get(), ByteBufferSerializer.get())
    val prefixed = AstyanaxUtils.withPrefix(utils.getData(keyspace, raw, "u-row"), ByteArray.copyFrom("pre-".getBytes))
    assertEquals(List("pre-a", "pre-b"), prefixed.asScala.map(c => StringSerializer.get().fromByteBuffer(c.getName)).toList)

    assertSame(monitor, utils.getMonitor(keyspace))
    val bean = new ObjectName("com.avast.test.astyanax:type=JMXConnectionPoolMonitor")
    val server = ManagementFactory.getPlatformMBeanServer
    assertEquals("UP", server.getAttribute(bean, "hostStats").asInstanceOf[java.util.Map[String, String]].get("127.0.0.1:9160"))
    assertTrue(server.getAttribute(bean, "upHosts").asInstanceOf[java.util.Set[String]].contains("127.0.0.1:9160"))
    assertTrue(server.getAttribute(bean, "operationSuccessCnts").asInstanceOf[java.util.Map[String, _]].containsKey("127.0.0.1:9160"))
  }

  @Test
  def asyncCallsReachTheirCallbacks(): Unit = {
    val latch = new CountDownLatch(3)
    // A Vector is used because the callbacks may run on other threads and Vector's methods are
    // synchronized.
    val failures = new java.util.Vector[Throwable]()
    utils.putDataAsync(keyspace, CF, "a-row", "c", "v".getBytes, callback[OperationResult[Void]](latch, failures))
    val batch = keyspace.prepareMutationBatch()
    batch.withRow(CF, "a-row").putColumn("d", "w", null)
    utils.executeMutationBatchAsync(keyspace, batch, callback[OperationResult[Void]](latch, failures))
    utils.getDataAsync(keyspace, CF, "a-row", callback[OperationResult[ColumnList[String]]](latch, failures))
    assertTrue(latch.await(10, TimeUnit.SECONDS))
    assertTrue(failures.isEmpty)
    // The async put left column c and the async batch left column d, so the row has 2 columns.
    assertEquals(2, utils.getData(keyspace, CF, "a-row").size())
  }

  @Test(expected = classOf[TimeoutException])
  def readPastItsTimeoutTimesOut(): Unit = {
    // a row of 2 MB, so that its read cannot be done before the zero timeout is checked
    utils.putData(keyspace, CF, "big-row", "c", new Array[Byte](2 << 20))
    val impatient = new AstyanaxUtils(0, 0)
    impatient.getData(keyspace, CF, "big-row")
  }

  @Test
  def failRandomDelegatesAtChanceZeroAndAlwaysFailsAtHundred(): Unit = {
    // Forces the lazy keyspace, which starts the context and sets up utils, before the fail-random
    // utils are built.
    keyspace
    val never = newAstyanaxUtilsFailRandom.chanceOfFailure(0).cassandraReadTimeoutMillis(5000).cassandraWriteTimeoutMillis(5000).build()
    never.putData(keyspace, CF, "f-row", "c", "v".getBytes)
    assertEquals("v", never.getData(keyspace, CF, "f-row", "c").getStringValue)

    // At chance 100 each of the five calls must throw, with either IOException or TimeoutException
    // accepted.
    val always = newAstyanaxUtilsFailRandom.chanceOfFailure(100).build()
    for (_ <- 1 to 5) {
      try {
        always.getData(keyspace, CF, "f-row")
        fail("call passed at chance 100")
      } catch {
        case _: IOException | _: TimeoutException =>
      }
    }
  }

  @Test
  def failureFiresByChance(): Unit = {
    val failure = new Failure[IOException](new Failure.ExceptionFactory[IOException] {
      override def create(): IOException = new IOException("on purpose")
    })
    // fail takes a chance in percent. At 0 it must never throw over 50 calls.
    for (_ <- 1 to 50) failure.fail(0)
    try { failure.fail(100); fail() } catch { case e: IOException => assertEquals("on purpose", e.getMessage) }
    // 101 lies outside 0 to 100 and is rejected with IllegalArgumentException instead of being
    // treated as a chance.
    try { failure.fail(101); fail() } catch { case _: IllegalArgumentException => }
    Failure.failFinally(0, failure, failure)
    // At chance 100, failFinally throws a RuntimeException whose cause is the factory's
    // IOException.
    try { Failure.failFinally(100, failure, failure); fail() } catch { case e: RuntimeException => assertTrue(e.getCause.isInstanceOf[IOException]) }
  }

  @Test
  def byteArraySerializerRoundTrip(): Unit = {
    val value = ByteArray.copyFrom(Array[Byte](1, 2, 3))
    // The value decoded from the buffer must equal the original by content.
    assertEquals(value, ByteArraySerializer.get().fromByteBuffer(ByteArraySerializer.get().toByteBuffer(value)))
  }
}
