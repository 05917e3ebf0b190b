/*
 * Parses decimal text into a Long for targets of the boxed Long class; text that is not a long
 * throws NumberFormatException.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Long convertor
 *
 */
public class LongConvertor implements InjectorConvertor<Long> {

	private LongConvertor() {
		// no instance creation
	}

	public static LongConvertor getInstance() {
		return new LongConvertor();
	}

	public Long convert(String str) {
		return Long.parseLong(str);
	}

	public Class converts() {
		return Long.class;
	}
}
