package com.avast.cloudutils.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods that are used for setting values of JMXProperty.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXPropertySetter {

	/**
	 * Empty by default; retained at runtime for reflective lookup.
	 */
	public String name() default "";

}
