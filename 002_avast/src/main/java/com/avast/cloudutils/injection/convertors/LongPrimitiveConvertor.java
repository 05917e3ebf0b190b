/*
 * Parses decimal text into a long for targets of primitive long type (Long.TYPE); text that is not
 * a long throws NumberFormatException.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Long convertor
 *
 */
public class LongPrimitiveConvertor implements InjectorConvertor<Long> {

	
	private LongPrimitiveConvertor() {
		// no instance creation
	}

	public static LongPrimitiveConvertor getInstance() {
		return new LongPrimitiveConvertor();
	}

	public Long convert(String str) {
		return Long.parseLong(str);
	}

	public Class converts() {
		return Long.TYPE;
	}
}
