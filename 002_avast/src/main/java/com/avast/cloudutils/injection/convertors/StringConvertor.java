/*
 * Passes text through unchanged for targets of type String; getInstance returns a new instance on
 * every call, like the other convertors.
 */
package com.avast.cloudutils.injection.convertors;

import com.avast.cloudutils.injection.InjectorConvertor;

/**
 * String convertor
 *
 */
public class StringConvertor implements InjectorConvertor<String> {

	private StringConvertor() {
		// no instance creation
	}

	public static StringConvertor getInstance() {
		return new StringConvertor();
	}

	public String convert(String str) {
		return str;
	}

	public Class converts() {
		return String.class;
	}

}
