/*
 * Returns the raw value stored under a Property name, or null.
 */
package com.avast.cloudutils.injection;

public interface PropertyInjectorSource {
	public Object getPropertyValue(String propertyName);
}
