/*
 * Fills Property fields from a source, either given per call or fixed beforehand, using convertors
 * that can be added or removed.
 */
package com.avast.cloudutils.injection;

public interface PropertyInjector<T> {
	T inject(T prop, PropertyInjectorSource source) throws IllegalArgumentException, IllegalAccessException;

	T inject(T prop) throws IllegalArgumentException, IllegalAccessException;

	void addConvertor(InjectorConvertor convertor);

	InjectorConvertor removeConvertor(InjectorConvertor convertor);
}
