/*
 * Runtime-retained annotation for fields or methods that carries a name, a description and two
 * flags; unless set, readeable is true and setable is false.
 */
package com.avast.cloudutils.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXProperty {
	
	public String name() default "";
	
	public boolean readeable() default true;

	public boolean setable() default false;
	
	public String description() default "";
	
}
