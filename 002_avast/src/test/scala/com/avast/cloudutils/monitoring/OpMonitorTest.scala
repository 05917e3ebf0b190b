/*
 * Exercises OpMonitor. A timed operation must report at least its sleep time, be counted once in a
 * Yammer Metrics Timer and be listed in the monitor's knownOperations attribute on the platform
 * MBean server. A second monitor with the same base name is expected to register under a "-1"
 * suffix, and an Op that was never finished must throw IllegalStateException.
 */
package com.avast.cloudutils.monitoring

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import javax.management.ObjectName

import com.yammer.metrics.Metrics
import com.yammer.metrics.core.{MetricName, Timer}
import org.junit.Assert._
import org.junit.Test

class OpMonitorTest {

  @Test
  def timedOpIsCountedAndItsNameShownOverJmx(): Unit = {
    val monitor = new OpMonitor("com.avast.test.opmonitor")
    val name = monitor.newOpName("store")
    val op = monitor.newOp(name)
    Thread.sleep(5)
    op.finish()
    assertTrue(op.getExecutionTime(TimeUnit.MILLISECONDS) >= 5)

    val known = ManagementFactory.getPlatformMBeanServer
      .getAttribute(new ObjectName("com.avast.test.opmonitor:type=OpMonitor"), "knownOperations")
    assertEquals(java.util.Collections.singleton("store"), known)
    // The MetricName parts give the key that the monitor is expected to register for "store" under
    // its base name.
    val timer = Metrics.defaultRegistry().allMetrics().get(
      new MetricName("op-hist", "op-metrics", "store", "undef", "com.avast.test.opmonitor:type=store")).asInstanceOf[Timer]
    assertEquals(1, timer.count())
  }

  @Test
  def repeatedBaseNamesGetSuffixes(): Unit = {
    new OpMonitor("com.avast.test.repeated")
    new OpMonitor("com.avast.test.repeated")
    val server = ManagementFactory.getPlatformMBeanServer
    assertTrue(server.isRegistered(new ObjectName("com.avast.test.repeated:type=OpMonitor")))
    assertTrue(server.isRegistered(new ObjectName("com.avast.test.repeated-1:type=OpMonitor")))
  }

  @Test(expected = classOf[IllegalStateException])
  def unfinishedOpHasNoExecutionTime(): Unit = new Op().getExecutionTime(TimeUnit.NANOSECONDS)
}
