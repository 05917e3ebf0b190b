/*
 * Converts a String into the class that converts() reports.
 */
package com.avast.cloudutils.injection;

public interface InjectorConvertor<OUTPUT> {
	OUTPUT convert(String value);
	Class converts();
}
