/*
 * Parses text into a boolean for targets whose type is the primitive boolean (Boolean.TYPE); only
 * "true", in any case, gives true.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * Boolean primitive convertor
 *
 */
public class BoolConvertor implements InjectorConvertor<Boolean> {

	private BoolConvertor() {
		// no instance creation
	}

	public static BoolConvertor getInstance() {
		return new BoolConvertor();
	}

	public Boolean convert(String str) {
		return Boolean.parseBoolean(str);
	}

	public Class converts() {
		return Boolean.TYPE;
	}
}
