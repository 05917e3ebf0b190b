/*
 * Supplies the built-in convertor set by collecting seven convertors, each from its class's
 * getInstance. DefaultPropertyInjector keys them by converts(), so if two report the same class,
 * the later one in this list wins.
 */
package com.avast.cloudutils.injection;

import com.avast.cloudutils.injection.convertors.BoolConvertor;
import com.avast.cloudutils.injection.convertors.BooleanConvertor;
import com.avast.cloudutils.injection.convertors.IntConvertor;
import com.avast.cloudutils.injection.convertors.IntegerConvertor;
import com.avast.cloudutils.injection.convertors.LongConvertor;
import com.avast.cloudutils.injection.convertors.LongPrimitiveConvertor;
import com.avast.cloudutils.injection.convertors.StringConvertor;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultInjectorConvertorFactory implements InjectorConvertorFactory {

	@Override
	public Collection<InjectorConvertor> getAvailableConvertors() {
		// A new list is built on each call, so callers may change it without affecting other
		// callers.
		Collection<InjectorConvertor> list = new ArrayList<InjectorConvertor>();
		list.add(BoolConvertor.getInstance());
		list.add(BooleanConvertor.getInstance());
		list.add(IntConvertor.getInstance());
		list.add(IntegerConvertor.getInstance());
		list.add(LongConvertor.getInstance());
		list.add(LongPrimitiveConvertor.getInstance());
		list.add(StringConvertor.getInstance());
		return list;
	}

	/**
	 * Returns a new factory each time; the factory holds no state.
	 */
	public static DefaultInjectorConvertorFactory getInstance(){
		return new DefaultInjectorConvertorFactory();
	}

}
