/*
 * Parses decimal text into an Integer for targets of the boxed Integer class; text that is not an
 * int throws NumberFormatException.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Integer convertor
 *
 */
public class IntegerConvertor implements InjectorConvertor<Integer> {

	private IntegerConvertor() {
		// no instance creation
	}

	public static IntegerConvertor getInstance() {
		return new IntegerConvertor();
	}

	public Integer convert(String str) {
		return Integer.parseInt(str);
	}

	public Class converts() {
		return Integer.class;
	}
}
