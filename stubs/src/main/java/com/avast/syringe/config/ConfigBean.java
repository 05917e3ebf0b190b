/*
 * Stand-in for the Syringe DI framework's ConfigBean annotation, which is not served by any
 * registry. Marks a class whose properties are configured by a builder.
 */
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigBean {
}
