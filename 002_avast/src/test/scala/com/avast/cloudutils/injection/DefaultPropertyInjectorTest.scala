/*
 * Checks that DefaultPropertyInjector, reading from a map-backed PropertyInjectorSource, converts
 * string values into the Int, Long, Boolean, String and Integer-list fields marked with Property.
 * It also checks that a field with no value keeps its initial value and that a Date field is
 * refused with IllegalArgumentException.
 */
package com.avast.cloudutils.injection

import java.util

import org.junit.Assert._
import org.junit.Test

class Settings {
  @Property(name = "port") var port: Int = 0
  @Property(name = "big") var big: java.lang.Long = null
  @Property(name = "on") var on: Boolean = false
  @Property(name = "name") var name: String = null
  @Property(name = "ids") var ids: util.List[Integer] = null
  /**
   * No "missing" key exists, so the source returns null and the test expects "default" to survive
   * injection.
   */
  @Property(name = "missing") var missing: String = "default"
}

class Unsupported {
  @Property(name = "when") var when: java.util.Date = null
}

class DefaultPropertyInjectorTest {

  /**
   * 5000000000 exceeds Int range, so this value fits only the Long field.
   */
  private val values = Map[String, AnyRef]("port" -> "8080", "big" -> "5000000000", "on" -> "true", "name" -> "svc",
    "ids" -> util.Arrays.asList("1", "2"), "when" -> "today")

  private val source = new PropertyInjectorSource {
    override def getPropertyValue(name: String): AnyRef = values.getOrElse(name, null)
  }

  @Test
  def scalarAndListFieldsAreConverted(): Unit = {
    val injector = new DefaultPropertyInjector[Settings](DefaultInjectorConvertorFactory.getInstance(), source)
    val s = injector.inject(new Settings)
    assertEquals(8080, s.port)
    assertEquals(5000000000L, s.big.longValue)
    assertTrue(s.on)
    assertEquals("svc", s.name)
    assertEquals(util.Arrays.asList(1, 2), s.ids)
    assertEquals("default", s.missing)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def unsupportedFieldTypeIsRefused(): Unit =
    new DefaultPropertyInjector[Unsupported](DefaultInjectorConvertorFactory.getInstance(), source).inject(new Unsupported)
}
