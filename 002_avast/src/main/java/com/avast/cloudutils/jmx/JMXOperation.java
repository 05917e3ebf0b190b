/*
 * Runtime-retained marker for methods, carrying an optional description that reflection can read
 * at run time.
 */
package com.avast.cloudutils.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXOperation {
	public String description() default "";
}
