/*
 * Stand-in for the Syringe DI framework's ConfigProperty annotation, which is not served by any
 * registry. Marks a field that a builder sets by name.
 */
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigProperty {

    boolean optional() default false;
}
