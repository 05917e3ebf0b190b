/*
 * Stand-in for the Syringe DI framework's module, builder and JMX registry types, which are not
 * served by any registry. Written from the generated modules that use them: a builder records
 * named property values and, on build, creates the class by its no-arg constructor, sets each
 * property on the field of that name (superclasses included) and calls its @PostConstruct methods.
 */
package com.avast.syringe.config.perspective

import java.lang.reflect.{Field, Modifier}
import javax.annotation.PostConstruct

import com.avast.syringe.Provider

import scala.collection.mutable.ListBuffer

trait Builder[+T] {
  def build(): T
}

/** Marks a builder whose product may be exposed over JMX; it adds nothing to the build here. */
trait JMXRegistry[T]

trait SyringeModule {

  /** Module-level memo hook of the generated code: hands back what it is given. */
  def __sm__[B](b: => B): B = b

  class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {

    private val injections = ListBuffer[(String, Option[() => Any], () => Any)]()

    def initialize(): this.type = this

    def inject[V](name: String, value: => V): this.type = {
      injections += ((name, None, () => value))
      this
    }

    /** A Map property: puts the value under the key. */
    def inject(name: String, key: => Any, value: => Any): this.type = {
      injections += ((name, Some(() => key), () => value))
      this
    }

    def build(): T = {
      val constructor = instanceClass.getDeclaredConstructor()
      constructor.setAccessible(true)
      val instance = constructor.newInstance().asInstanceOf[AnyRef]
      for ((name, key, value) <- injections) {
        val field = findField(instanceClass, name)
        field.setAccessible(true)
        if (classOf[java.util.List[_]].isAssignableFrom(field.getType)) {
          if (field.get(instance) == null) field.set(instance, new java.util.ArrayList[Any]())
          field.get(instance).asInstanceOf[java.util.List[Any]].add(resolve(value(), classOf[Object]))
        } else if (classOf[java.util.Map[_, _]].isAssignableFrom(field.getType)) {
          if (field.get(instance) == null) field.set(instance, new java.util.HashMap[Any, Any]())
          field.get(instance).asInstanceOf[java.util.Map[Any, Any]].put(key.map(_ ()).orNull, resolve(value(), classOf[Object]))
        } else {
          field.set(instance, resolve(value(), field.getType))
        }
      }
      postConstruct(instance, instance.getClass)
      instance.asInstanceOf[T]
    }

    private def resolve(value: Any, target: Class[_]): AnyRef = value match {
      case builder: Builder[_] => resolve(builder.build(), target)
      case provider: Provider[_] if !target.isInstance(provider) => provider.getInstance().asInstanceOf[AnyRef]
      case other => other.asInstanceOf[AnyRef]
    }

    private def findField(cls: Class[_], name: String): Field =
      if (cls == null) throw new IllegalArgumentException("No property " + name + " on " + instanceClass.getName)
      else cls.getDeclaredFields.find(f => f.getName == name && !Modifier.isStatic(f.getModifiers))
        .getOrElse(findField(cls.getSuperclass, name))

    private def postConstruct(instance: AnyRef, cls: Class[_]): Unit = if (cls != null) {
      postConstruct(instance, cls.getSuperclass)
      for (m <- cls.getDeclaredMethods if m.isAnnotationPresent(classOf[PostConstruct])) {
        m.setAccessible(true)
        m.invoke(instance)
      }
    }
  }

}
