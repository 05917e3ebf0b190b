/*
 * Checks that when one command's output does not parse as a number, ShellMonitor still reports the
 * other command's value and reports nothing for the failing key.
 */
package com.avast.cloudutils.net

import org.junit.Assert._

class ShellMonitorTest {

  @org.junit.Test
  def aFailingCommandLeavesTheOthersMonitored(): Unit = {
    val seen = new java.util.concurrent.ConcurrentHashMap[String, Long]()
    val monitor = new ShellMonitor {
      override protected def monitor(key: String, value: Long): Unit = seen.put(key, value)
    }
    monitor.addCommand("a", "echo not a number")
    monitor.addCommand("b", "echo 4")
    monitor.run()
    assertEquals(4L, seen.get("b"))
    assertFalse(seen.containsKey("a"))
  }
}
