/*
 * Exercises Table, Spreadsheet and DataSource. Table lookups by column name or index are checked,
 * including rows shorter than the header. A semicolon-separated text is parsed, then written back
 * with commas and quoting. DataSource is checked for digests, rereading and content-based
 * equality.
 */
package com.avast.cloudutils.data

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.security.NoSuchAlgorithmException

import org.junit.Assert._
import org.junit.Test

class DataTest {

  @Test
  def tableCellsAreSetAndRead(): Unit = {
    // Each column has a name and a value class; getColClass returns the class given here.
    val table = new Table(Array("name", "count"), Array(classOf[String], classOf[Integer]))
    table.addRow(Array[AnyRef]("a", Int.box(1)))
    table.setValue(0, 1, Int.box(5))
    // Column names match without regard to case, and a set value is returned rather than the
    // default.
    assertEquals(5, table.getValue("COUNT", 0, 0))
    // A row beyond the table and a cell missing from a short row both read as null, not as the
    // default argument.
    assertNull(table.getValue(0, 3, ""))
    table.addRow(Array[AnyRef]("short"))
    assertNull(table.getValue("count", 1, 0))
    assertEquals(classOf[Integer], table.getColClass("count"))
    table.deleteRow(0)
    table.deleteRow(0)
    assertEquals(0, table.getRowCount)
  }

  @Test
  def spreadsheetParsesAndWritesSeparatedValues(): Unit = {
    // Header and cells are trimmed (" a " gives a), a quote inside b"q stays literal, and a third
    // cell in row 1 is reachable by index though no header names it.
    val sheet = new Spreadsheet(new ByteArrayInputStream("name; size\n a ;1\nb\"q;2;extra\n".getBytes), ';', true)
    assertEquals(2, sheet.getRowCount)
    assertEquals("a", sheet.getValue("name", 0))
    assertEquals("1", sheet.getValue("SIZE", 0))
    assertEquals("extra", sheet.getValue(2, 1))
    assertNull(sheet.getValue(2, 0))
    assertEquals(-1, sheet.getColIndex("nope"))

    val out = new ByteArrayOutputStream()
    // Writing with a header, comma separator and double quote doubles the quote inside b"q, and
    // the trimmed values come out without spaces.
    sheet.writeTo(out, true, ',', '"')
    assertEquals("name,size\na,1\nb\"\"q,2,extra\n", out.toString)
    assertEquals("b\"q", new Table(sheet).getValue(0, 1, ""))
  }

  @Test
  def dataSourceHashesAndRereadsItsData(): Unit = {
    // Two empty sources are equal; update reads the stream through a buffer of the given size.
    val ds = new DataSource()
    assertEquals(new DataSource(), ds)
    ds.update(new ByteArrayInputStream("abc".getBytes), 2)
    // getHashString must give the expected MD5 and SHA-1 hex digests of abc.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", ds.getHashString("MD5"))
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ds.getHashString("SHA-1"))
    // read returns the bytes and then -1, and resetReadIndex starts reading again from the first
    // byte.
    assertEquals(Seq('a', 'b', 'c', -1), Seq(ds.read(), ds.read(), ds.read(), ds.read()).map(i => if (i < 0) i else i.toChar))
    ds.resetReadIndex()
    assertEquals('a'.toInt, ds.read())

    val other = new DataSource()
    // Equality follows content, not buffer size, and one changed byte breaks it.
    other.update(new ByteArrayInputStream("abc".getBytes), 8)
    assertEquals(ds, other)
    other.update(new ByteArrayInputStream("abd".getBytes), 8)
    assertNotEquals(ds, other)
    try {
      ds.addHashAlgorithms("NOPE")
      fail("unknown digest accepted")
    } catch {
      case _: NoSuchAlgorithmException =>
    }
  }
}
