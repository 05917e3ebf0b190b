/*
 * Parses decimal text into an int for targets of primitive int type (Integer.TYPE); text that is
 * not an int throws NumberFormatException.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Integer convertor
 *
 */
public class IntConvertor implements InjectorConvertor<Integer> {

	private IntConvertor() {
		// no instance creation
	}

	public static IntConvertor getInstance() {
		return new IntConvertor();
	}

	public Integer convert(String str) {
		return Integer.parseInt(str);
	}

	public Class converts() {
		return Integer.TYPE;
	}
}
