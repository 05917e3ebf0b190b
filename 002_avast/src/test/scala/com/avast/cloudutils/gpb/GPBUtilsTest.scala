/*
 * Tests GPBUtils' conversion between protobuf messages and JSON, its class-name lookups, and
 * message generation by Randoms, GpbGenerator and CloudUtilsModuleBase. JSON round trips use
 * descriptor.proto messages, whose nested, repeated, enum and bytes fields cover the converter's
 * cases. Malformed JSON must be refused with an IllegalArgumentException or an IOException.
 */
package com.avast.cloudutils.gpb

import java.io.IOException

import com.avast.CloudUtilsModuleBase
import com.avast.cloudutils.randoms.Randoms
import com.avast.test.GpbGenerator
import com.google.protobuf.ByteString
import com.google.protobuf.DescriptorProtos.UninterpretedOption.NamePart
import com.google.protobuf.DescriptorProtos.{DescriptorProto, FieldDescriptorProto, FileDescriptorProto, FileOptions, SourceCodeInfo, UninterpretedOption}
import org.junit.Assert._
import org.junit.Test

class GPBUtilsTest {

  @Test
  def messageToJsonAndBackIsEqual(): Unit = {
    // A repeated string, a nested message with its own field, an enum and a nested options message
    // all go through the JSON round trip.
    val field = FieldDescriptorProto.newBuilder().setName("id").setNumber(1)
      .setType(FieldDescriptorProto.Type.TYPE_INT64).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
    val msg = FileDescriptorProto.newBuilder().setName("a.proto").addDependency("b.proto").addDependency("c.proto")
      .addMessageType(DescriptorProto.newBuilder().setName("A").addField(field))
      .setOptions(FileOptions.newBuilder().setOptimizeFor(FileOptions.OptimizeMode.LITE_RUNTIME).setJavaPackage("x"))
      .build()
    val json = GPBUtils.gpbToJSON(msg)
    assertEquals(msg, GPBUtils.createGPBFromJSON(json, FileDescriptorProto.getDefaultInstance))
  }

  @Test
  def bytesAreHexAndRulesOfTheJsonAreEnforced(): Unit = {
    // Bytes become lowercase hex: 10 becomes 0a and -1 becomes ff.
    val option = UninterpretedOption.newBuilder().setStringValue(ByteString.copyFrom(Array[Byte](10, -1))).setDoubleValue(1.5).build()
    val json = GPBUtils.gpbToJSON(option)
    assertTrue(json, json.contains("\"string_value\":\"0aff\""))
    assertEquals(option, GPBUtils.createGPBFromJSON(json, UninterpretedOption.getDefaultInstance))

    // Returns the exception parsing threw, or null if it succeeded.
    def refused(json: String, msg: com.google.protobuf.Message): Exception =
      try { GPBUtils.createGPBFromJSON(json, msg); null } catch { case e: IllegalArgumentException => e; case e: IOException => e }
    // NamePart requires name_part as well as is_extension, so the error must name the missing
    // field.
    assertTrue(refused("{\"is_extension\":true}", NamePart.getDefaultInstance).getMessage.contains("name_part"))
    // dependency is repeated, so a lone string in its place is refused.
    assertNotNull(refused("{\"dependency\":\"b.proto\"}", FileDescriptorProto.getDefaultInstance))
    // 0g is not hex, which must surface as an IOException.
    assertTrue(refused("{\"string_value\":\"0g\"}", UninterpretedOption.getDefaultInstance).isInstanceOf[IOException])
  }

  @Test
  def messagesAreFoundByClassName(): Unit = {
    val name = classOf[NamePart].getName
    assertSame(NamePart.getDefaultInstance, GPBUtils.getDefaultInstanceOfMessage(name))
    assertEquals(NamePart.getDescriptor, GPBUtils.getBuilderForClass(name).getDescriptorForType)
    // An unknown class name gives null rather than an exception.
    assertNull(GPBUtils.getDefaultInstanceOfMessage("no.such.Message"))
  }

  @Test
  def randomMessagesHaveEveryFieldWhenAsked(): Unit = {
    // A fixed seed makes the message the same on every run; with the last flag true every field of
    // the descriptor is set, and the message survives a binary round trip.
    val randoms = new Randoms(1L)
    val msg = randoms.randomGPBMessage(FieldDescriptorProto.getDescriptor, 3, 1, 5, true)
    assertEquals(FieldDescriptorProto.getDescriptor.getFields.size, msg.getAllFields.size)
    assertEquals(msg, com.google.protobuf.DynamicMessage.parseFrom(FieldDescriptorProto.getDescriptor, msg.toByteArray))
  }

  @Test
  def generatorFillsAMessageThroughItsBuilder(): Unit = {
    // The generated message has all required fields, and its name_part is not empty.
    val part = GpbGenerator.genGpb(classOf[NamePart])
    assertTrue(part.isInitialized)
    assertFalse(part.getNamePart.isEmpty)
    // The function given to genGpb receives the generated message, and its result is what genGpb
    // returns.
    val custom = GpbGenerator.genGpb(classOf[NamePart])((p: NamePart) => p.toBuilder.setNamePart("fixed").build())
    assertEquals("fixed", custom.getNamePart)
    // A generated repeated field holds exactly one element.
    assertEquals(1, GpbGenerator.genGpb(classOf[SourceCodeInfo.Location]).getPathCount)
    assertTrue(GpbGenerator.genGpb(classOf[UninterpretedOption]).hasDoubleValue)
    import GpbGenerator.Implicits._
    val bytes: ByteString = "abc"
    assertEquals(ByteString.copyFromUtf8("abc"), bytes)
  }

  @Test
  def moduleConvertsStringsWithTheCharsetInScope(): Unit = {
    // Importing the module's members brings its String to ByteString conversion into scope; é
    // comes out as two bytes as in UTF-8, and an implicit charset String in scope switches to
    // ISO-8859-1, giving one byte.
    object Module extends CloudUtilsModuleBase
    import Module._
    def utf: ByteString = "é"
    assertEquals(2, utf.size())
    def latin = {
      implicit val charset: String = "ISO-8859-1"
      convertStringToByteString("é")
    }
    assertEquals(1, latin.size())
  }
}
