package com.avast.cloudutils.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this for annotation of injectable properties.
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	/**
	 * Key under which the value is looked up in the injector source
	 */
	String name();

	/**
	 * Description illustrating what the value is for
	 */
	String desc() default "";

	/**
	 * Marks the property as optional
	 */
	boolean optional() default false;
}
