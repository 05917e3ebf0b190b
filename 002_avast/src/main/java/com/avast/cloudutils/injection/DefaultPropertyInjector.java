/*
 * Fills fields marked with Property on an object using values from a PropertyInjectorSource. The
 * public inject looks up each field's annotation name in the source, and the private inject
 * converts the String value to the field's type with the convertor registered for that class. A
 * List field has each element converted to the list's type argument. The source comes either from
 * the constructor or from each call.
 */
package com.avast.cloudutils.injection;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultPropertyInjector<T> implements PropertyInjector<T> {

	/**
	 * Keyed by the class each convertor reports from converts(); adding a convertor for an
	 * existing class replaces the old one.
	 */
	private Map<Class, InjectorConvertor> convertors = new HashMap<Class, InjectorConvertor>();
	private PropertyInjectorSource source = null;

	/**
	 * @param source Source of values for injection
	 */
	public DefaultPropertyInjector(PropertyInjectorSource source) {
		this.source = source;
	}

	/**
	 * Creates empty injector which allows running exclusively injection with different providers. Convertors must be added independently
	 */
	public DefaultPropertyInjector() {
	}

	public DefaultPropertyInjector(Collection<InjectorConvertor> convertors, PropertyInjectorSource source) {
		this(convertors);
		this.source = source;
	}

	public DefaultPropertyInjector(InjectorConvertorFactory factory, PropertyInjectorSource source) {
		this(factory);
		this.source = source;
	}

	public DefaultPropertyInjector(Collection<InjectorConvertor> convertors) {
		for (InjectorConvertor ic : convertors) {
			this.convertors.put(ic.converts(), ic);
		}
	}

	public DefaultPropertyInjector(InjectorConvertorFactory factory) {
		for (InjectorConvertor ic : factory.getAvailableConvertors()) {
			this.convertors.put(ic.converts(), ic);
		}
	}

	@Override
	public void addConvertor(InjectorConvertor convertor) {
		this.convertors.put(convertor.converts(), convertor);
	}

	@Override
	public InjectorConvertor removeConvertor(InjectorConvertor convertor) {
		return this.convertors.remove(convertor.converts());
	}

	@Override
	public T inject(T prop, PropertyInjectorSource source) throws IllegalArgumentException, IllegalAccessException {
		Class clz = prop.getClass();
		List<Field> fields = new ArrayList<Field>();
		// getFields adds public fields, including inherited ones, and getDeclaredFields adds all
		// fields of this class. A public field declared here appears twice and is injected twice,
		// while non-public inherited fields are never reached.
		fields.addAll(Arrays.asList(clz.getFields()));
		fields.addAll(Arrays.asList(clz.getDeclaredFields()));

		for (Field f : fields) {
			if (f.isAnnotationPresent(Property.class)) {
				Property annotation = f.getAnnotation(Property.class);
				String propName = annotation.name();
				// optional and desc are not read here. A null value leaves a scalar field
				// unchanged and sets a List field to an empty list.
				Object propVal = source.getPropertyValue(propName);
				f.setAccessible(true);
				inject(propVal, f, prop);
			}
		}

		return prop;
	}

	@Override
	public T inject(T prop) throws IllegalArgumentException, IllegalAccessException {
		if (source == null) {
			// Thrown when the injector was built without a source.
			throw new NullPointerException("PropertyInjectorSource is null - not set in constructor. Either set or use inject(T,PropertyInjectorSource)");
		}
		return inject(prop, this.source);
	}

	private void inject(Object val, Field f, T prop) throws IllegalArgumentException, IllegalAccessException {
		Class fieldCls = getClassOfField(f);
		// A single value for a List field is wrapped in a one-element list, so "5" becomes ["5"]
		// before conversion. A null value becomes [null], whose element is then dropped.
		if (isList(f) && !(val instanceof List)) {
			List v = new ArrayList();
			v.add(val);
			val = v;
		}

		if (isList(f)) {
			List lv = (List) val;
			List newList = new ArrayList();
			for (Object o : lv) {
				Object converted = convert(o, fieldCls);
				if (converted != null) {
					newList.add(converted);
				}
			}

			// The List field is always replaced with a new list, even when it is empty.
			f.set(prop, newList);
		} else if (!isList(f)) {
			Object converted = convert(val, fieldCls);
			if (converted != null) {
				f.set(prop, converted);
			}
		}

	}

	private Object convert(Object valToConvert, Class fieldCls) {
		if (valToConvert == null) {
			return null;
		}
		// Only Strings can be converted; any other value, including a non-String list element,
		// throws.
		if (!(valToConvert instanceof String)) {
			throw new IllegalArgumentException("Expecting String as val");
		}
		String sVal = (String) valToConvert;
		// The lookup is by exact class, so int.class and Integer.class need separate convertors.
		InjectorConvertor convertor = this.convertors.get(fieldCls);
		if (convertor == null) {
			throw new IllegalArgumentException("Unsupported class for injection! Supported: " + this.convertors.keySet());
		}

		return convertor.convert(sVal);
	}

	private Class getClassOfField(Field f) {
		Class clz = f.getType();
		if (clz == List.class) {
			ParameterizedType type = (ParameterizedType) f.getGenericType();
			// Needs a List declared with a concrete class argument; a raw List or a wildcard makes
			// one of these casts throw ClassCastException.
			clz = (Class<?>) type.getActualTypeArguments()[0];
		}
		return clz;
	}

	private boolean isList(Field f) {
		Class clz = f.getType();
		// Only fields declared exactly as List count; an ArrayList field is treated as a single
		// value.
		return clz == List.class;
	}

}
