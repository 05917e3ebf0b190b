package com.avast.cloudutils.gpb

import com.google.protobuf.ByteString
import com.google.protobuf.DescriptorProtos.{DescriptorProto, FieldDescriptorProto, FileDescriptorProto, FileOptions}
import org.junit.Assert._
import org.junit.Test

class GPBUtilsTest {

  @Test
  def messageToJsonAndBackIsEqual(): Unit = {
    val field = FieldDescriptorProto.newBuilder().setName("id").setNumber(1)
      .setType(FieldDescriptorProto.Type.TYPE_INT64).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
    val msg = FileDescriptorProto.newBuilder().setName("a.proto").addDependency("b.proto").addDependency("c.proto")
      .addMessageType(DescriptorProto.newBuilder().setName("A").addField(field))
      .setOptions(FileOptions.newBuilder().setOptimizeFor(FileOptions.OptimizeMode.LITE_RUNTIME).setJavaPackage("x"))
      .build()
    val json = GPBUtils.gpbToJSON(msg)
    assertEquals(msg, GPBUtils.createGPBFromJSON(json, FileDescriptorProto.getDefaultInstance))
  }
}
