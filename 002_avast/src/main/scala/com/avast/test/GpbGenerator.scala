/*
 * Builds protobuf messages filled with random values by reflecting on the Builder class generated
 * for the requested message type. genGpb derives the builder's class name and gen loads it.
 * processClass then creates a builder through its no-argument constructor, fills each remaining
 * declared field via processField and builds the message. processField chooses a value by field
 * type: enums get a random constant, nested messages recurse through processClass, repeated fields
 * get one element added, and anything else comes from generateValue. The finished message then
 * passes through the caller's customize function.
 */
package com.avast.test

import com.google.protobuf.{ByteString, MessageLite}

import scala.util.Random

object GpbGenerator {

  /**
   * String.matches tests the whole field name, so names such as bitField0_ or bitField12_ are
   * excluded.
   */
  private val excludedFields = "bitField\\d+_"

  /**
   * clazz is the message class, not its builder. customize runs on the built message and defaults
   * to identity unless an implicit T => T is in scope.
   */
  def genGpb[T <: MessageLite](clazz: Class[T])(implicit customize: T => T = identity[T] _): T = {
    val generator = new GpbGenerator()
    generator.gen(generator.builderClass(clazz))(customize)
  }

  object Implicits {

    /**
     * Importing Implicits lets string literals stand where a ByteString is expected, encoded as
     * UTF-8.
     */
    implicit def string2ByteString(str: String): ByteString = ByteString.copyFromUtf8(str)
  }

}

/**
  * Fills protobuf messages with random values through their builders, using reflection.
  */
class GpbGenerator {

  import GpbGenerator._

  /**
   * genGpb creates a new generator for each call, so each call gets its own Random.
   */
  private val random: Random = new Random()

  /**
   * For example, a message class Foo gives Foo$Builder, the binary name of its nested Builder
   * class.
   */
  private def builderClass[T](implicit clazz: Class[T]) = clazz.getName + "$Builder"

  private def gen[T](clazz: String)(customize: T => T): T = customize(processClass(Class.forName(clazz).asInstanceOf[Class[MessageLite]]).asInstanceOf[T])

  private def processClass[T <: MessageLite](clazz: Class[T]): MessageLite = {
    // bitField0_, bitField1_, ... and nested "...Builder_" fields have no matching setter, so
    // reflecting on them would fail.
    val fields = clazz.getDeclaredFields.filterNot(_.getName.matches(excludedFields)).filterNot(_.getName.endsWith("Builder_"))
    val constructor = clazz.getDeclaredConstructor()
    // The builder's constructor is not public, so it must be made accessible before newInstance.
    constructor.setAccessible(true)
    val instance = constructor.newInstance().asInstanceOf[MessageLite.Builder]
    fields.foreach(field => processField(clazz, field, instance))
    instance.build()
  }

  private def processField[T <: MessageLite](clazz: Class[T], field: java.lang.reflect.Field, instance: com.google.protobuf.MessageLite.Builder): Unit = {
    // The List case matches only the exact name java.util.List. A LazyStringList field falls
    // through to the default case, where its indexed getter yields String, and set still adds to
    // it.
    field.getType.getName match {
      case "java.util.List" =>
        val parameterizedList = field.getGenericType.asInstanceOf[java.lang.reflect.ParameterizedType]
        val typeParameterClass = parameterizedList.getActualTypeArguments.apply(0).asInstanceOf[Class[_]]
        val value = if (typeParameterClass.isEnum) {
          randomEnum(typeParameterClass.getEnumConstants)
        } else if (classOf[MessageLite].isAssignableFrom(typeParameterClass)) {
          processClass(Class.forName(builderClass(typeParameterClass)).asInstanceOf[Class[MessageLite]])
        } else {
          generateValue(getType(clazz, field))
        }
        // Exactly one element is added to each repeated field.
        set(clazz, field, instance, value.asInstanceOf[AnyRef])
      case _ if field.getType.isEnum =>
        val value = randomEnum(field.getType.getEnumConstants)
        set(clazz, field, instance, value)
      // A nested message, from any package, is built recursively.
      case _ if classOf[MessageLite].isAssignableFrom(field.getType) =>
        val value = processClass(Class.forName(builderClass(field.getType)).asInstanceOf[Class[MessageLite]])
        set(clazz, field, instance, value)
      case _ =>
        val value = generateValue(getType(clazz, field))
        set(clazz, field, instance, value.asInstanceOf[AnyRef])
    }
  }

  private def getType[T](clazz: Class[T], field: java.lang.reflect.Field): Class[T] = {
    // For example, a field named name_ gives the getter getName.
    val nameOfGetter = "get" + field.getName.stripSuffix("_").capitalize
    // The getter of a repeated field takes an int index, so its return type is the element type,
    // which set uses as the parameter type of the add method.
    val getter = if (field.getType.getName == "java.util.List" || field.getType.getName == "com.google.protobuf.LazyStringList")
      clazz.getDeclaredMethod(nameOfGetter, classOf[Int])
    else clazz.getDeclaredMethod(nameOfGetter)
    getter.getReturnType.asInstanceOf[Class[T]]
  }

  /**
   * Repeated fields are appended to with addX, and all other fields are replaced with setX, both
   * found by the stripped, capitalised field name.
   */
  private def set[T](clazz: Class[T], field: java.lang.reflect.Field, instance: com.google.protobuf.MessageLite.Builder, value: AnyRef): Unit =
    if (field.getType.getName == "java.util.List" || field.getType.getName == "com.google.protobuf.LazyStringList") {
      clazz.getDeclaredMethod("add" + field.getName.stripSuffix("_").capitalize, getType(clazz, field)).invoke(instance, value)
    } else {
      clazz.getDeclaredMethod("set" + field.getName.stripSuffix("_").capitalize, getType(clazz, field)).invoke(instance, value)
    }

  private def generateValue(typeOfValue: Class[_]): Any = {
    // Class names of primitive types are the bare keywords such as int and long, which is why
    // those are matched here. Types that are not listed fall back to a plain Object.
    typeOfValue.getName match {
      // nextInt(50) + 1 gives a length from 1 to 50, which meets the require in randomString.
      case "java.lang.String" => randomString(random.nextInt(50) + 1)
      case "boolean" => random.nextBoolean()
      case "int" => random.nextInt()
      case "long" => random.nextLong()
      case "double" => random.nextDouble()
      case "float" => random.nextFloat()
      case "com.google.protobuf.ByteString" => ByteString.copyFromUtf8(randomString(random.nextInt(50) + 1))
      case "java.util.List" | "com.google.protobuf.LazyStringList" => new java.util.ArrayList()
      case _ => new Object()
    }
  }

  // Random alphanumeric string of the given length
  private def randomString(length: Int = 50): String = {
    require(length > 0)
    val chars = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')
    def gen(limit: Int, acc: String, chars: IndexedSeq[Char]): String =
      // Each step appends one random character, so a length of 3 recurses three times and then
      // returns the accumulated string.
      if (limit == 0) acc else gen(limit - 1, acc + chars(random.nextInt(chars.length)), chars)
    gen(length, "", chars)
  }

  /**
   * Picks a constant uniformly at random. An empty array would make nextInt(0) throw.
   */
  private def randomEnum(enumConstants: Array[_]): Object = enumConstants(random.nextInt(enumConstants.length)).asInstanceOf[Object]
}
