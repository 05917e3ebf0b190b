/*
 * Parses text into a Boolean for targets of the boxed Boolean class; only "true", in any case,
 * gives true and null gives false.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Boolean convertor
 *
 */
public class BooleanConvertor implements InjectorConvertor<Boolean> {

	private BooleanConvertor() {
		// no instance creation
	}

	public static BooleanConvertor getInstance() {
		return new BooleanConvertor();
	}

	public Boolean convert(String str) {
		return Boolean.parseBoolean(str);
	}

	public Class converts() {
		return Boolean.class;
	}
}
