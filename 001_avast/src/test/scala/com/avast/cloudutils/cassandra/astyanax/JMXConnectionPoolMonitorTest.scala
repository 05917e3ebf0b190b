/*
 * Tests the JMX connection pool monitor: its host states, its bean registration, per-host fail
 * scores and per-operation timing. A host goes from UNKNOWN to UP on a success, to DOWN once its
 * fail score passes STATUS_THRESHOLD, and back to UNKNOWN after the retry delay, which the tests
 * wait for with Await.until. CassandraHostScore gives failures over total only once ten operations
 * are recorded. It counts operations in per-second slots of a minute, which one test drives by
 * overriding currentSecond.
 */
package com.avast.cloudutils.cassandra.astyanax

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import javax.management.ObjectName

import com.avast.CassandraUtilsModule
import com.avast.cloudutils.Await
import com.netflix.astyanax.connectionpool.Host
import org.junit.Assert._
import org.junit.Test

class JMXConnectionPoolMonitorTest extends CassandraUtilsModule {

  private val host = new Host("127.0.0.1", 9999)

  private def stateOf(monitor: JMXConnectionPoolMonitor) = monitor.hostStats().get(host.getUrl)


  @Test
  def hostGoesDownPastTheThresholdAndIsRetriedLater(): Unit = {
    val monitor = newJMXConnectionPoolMonitor.STATUS_RETRY(1).STATUS_THRESHOLD(0.5).build()
    try {
      monitor.onHostAdded(host, null)
      assertEquals("UNKNOWN", stateOf(monitor))
      monitor.incOperationSuccess(host, 2000000)
      assertEquals("UP", stateOf(monitor))
      for (_ <- 1 to 4) monitor.incOperationSuccess(host, 1000000)
      for (_ <- 1 to 4) monitor.incOperationFailure(host, new RuntimeException())
      // So far there are 5 successes and 4 failures, 9 operations in all. That is under ten, so
      // the score is still 0 and the host stays UP.
      assertEquals("UP", stateOf(monitor))
      for (_ <- 1 to 2) monitor.incOperationFailure(host, new RuntimeException())
      // Two more failures make 6 of 11, about 0.55, which is above the 0.5 threshold.
      assertTrue(monitor.isFailing(host))
      Await.until(stateOf(monitor) == "DOWN")
      assertEquals("DOWN", stateOf(monitor))
      assertEquals(1, monitor.getHostDownCount)
      Await.until(stateOf(monitor) == "UNKNOWN")
      // Once the host is back to UNKNOWN its score has been reset to 0.
      assertEquals(0.0, monitor.getHostScore(host), 0.0)
      monitor.incOperationSuccess(host, 1000000)
      assertEquals("UP", stateOf(monitor))
      // Only one onHostAdded call appears in this test, so the second count is expected from the
      // monitor itself putting the host back after the retry.
      assertEquals(2, monitor.getHostAddedCount)
      // The 6 failures are the 4 and 2 recorded above.
      assertEquals(6, monitor.getOperationFailureCount)
    } finally {
      monitor.close()
    }
  }

  @Test
  def closeUnregistersTheBean(): Unit = {
    val monitor = new JMXConnectionPoolMonitor("com.avast.test.closing")
    val name = new ObjectName("com.avast.test.closing:type=JMXConnectionPoolMonitor")
    val server = ManagementFactory.getPlatformMBeanServer
    // STATUS_RETRY is written through the MBean server as a Byte, and the change must show up in
    // the monitor's own field.
    server.setAttribute(name, new javax.management.Attribute("STATUS_RETRY", 7.toByte))
    assertEquals(7, monitor.STATUS_RETRY)
    monitor.close()
    assertFalse(server.isRegistered(name))
  }

  @Test
  def hostScoreIsTheFailureRatioOnceTenOperationsAreSeen(): Unit = {
    val score = new CassandraHostScore(host)
    for (_ <- 1 to 5) score.addFailure()
    // Five failures alone are 5 operations, fewer than ten, so the score is still 0.
    assertEquals(0.0, score.getFailScore, 0.0)
    for (_ <- 1 to 5) score.addSuccess()
    // With five successes there are 10 operations, and 5/10 gives 0.5.
    assertEquals(0.5, score.getFailScore, 0.0)
    score.reset()
    assertEquals(0.0, score.getFailScore, 0.0)
  }

  @Test
  def hostScoreForgetsFailuresOnlyOnceTheyAreAMinuteOld(): Unit = {
    @volatile var second = 5
    // currentSecond is pinned to this variable, so all fifteen operations fall in the slot of
    // second 5. The variable is volatile so that any other thread reading it sees the change to 4.
    val score = new CassandraHostScore(host) { override protected def currentSecond(): Int = second }
    for (_ <- 1 to 10) score.addFailure()
    for (_ <- 1 to 5) score.addSuccess()
    Thread.sleep(1200)
    assertEquals(10, score.getLastMinuteFailuresTotal)
    assertEquals(15, score.getLastMinuteTotal)
    // 59 seconds on, the slot of second 5 is the next one to be reused
    second = 4
    Await.until(score.getLastMinuteTotal == 0)
    assertEquals(0, score.getLastMinuteFailuresTotal)
    assertEquals(0, score.getLastMinuteTotal)
  }

  @Test
  def opMeasuresItsLatencyAndCountsFailuresByType(): Unit = {
    val monitor = new JMXConnectionPoolMonitor("com.avast.test.ops")
    try {
      val op = monitor.start(CassandraOpType.WRITE)
      Thread.sleep(5)
      op.finish(null)
      // The measured time must cover at least the 5 ms slept between start and finish.
      assertTrue(op.getExecutionTime(TimeUnit.MILLISECONDS) >= 5)
      monitor.startRead().failure(new IllegalStateException())
      monitor.startRead().failure(new IllegalStateException())
      // Failures are counted per operation type name and then per exception class string, so two
      // failures of one class add up to 2.
      assertEquals(2L, monitor.operationExceptions().get("READ").get("class java.lang.IllegalStateException"))
    } finally {
      monitor.close()
    }
  }
}
