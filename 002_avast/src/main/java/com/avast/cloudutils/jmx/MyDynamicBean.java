/*
 * Builds JMX metadata for an object by reflection. The constructor walks the class and its
 * superclasses, merging annotated fields and methods into named Attr entries and collecting
 * operations. The DynamicMBean methods then read, write or invoke through those entries.
 * Registration goes through exposeAndRegisterSilently, which keeps the ObjectName that unregister
 * later uses.
 */
package com.avast.cloudutils.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamicMBean over any object: its {@link JMXProperty} fields and methods become attributes, named by
 * the annotation or else by the member itself; {@link JMXPropertyGetter} and {@link JMXPropertySetter}
 * methods read and write the attribute they name; {@link JMXOperation} methods become operations.
 */
public class MyDynamicBean implements DynamicMBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(MyDynamicBean.class);

	/**
	 * One attribute, possibly assembled from a field, a getter and a setter annotated under the
	 * same name; a getter or setter takes precedence over the field and its flags.
	 */
	private static class Attr {
		Field field;
		Method getter;
		Method setter;
		boolean readable = true;
		boolean setable;
		String description = "";
		/**
		 * Set once, from the member that first created the name, and reported as the attribute
		 * type.
		 */
		Class<?> type;
	}

	private final Object target;

	/**
	 * Insertion order keeps getMBeanInfo listing attributes in the order they were discovered.
	 */
	private final Map<String, Attr> attributes = new LinkedHashMap<String, Attr>();

	private final Map<String, Method> operations = new LinkedHashMap<String, Method>();

	private ObjectName objectName;

	public MyDynamicBean(Object target) {
		this.target = target;
		// Starts at the object's own class and climbs to just below Object; members met later,
		// including superclass ones, replace the field, getter or setter already stored under a
		// name.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				JMXProperty p = f.getAnnotation(JMXProperty.class);
				if (p != null) {
					Attr a = attr(p.name().isEmpty() ? f.getName() : p.name(), f, f.getType());
					a.field = f;
					a.readable = p.readeable();
					a.setable = p.setable();
					a.description = p.description();
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				JMXProperty p = m.getAnnotation(JMXProperty.class);
				if (p != null) {
					// A JMXProperty on a method makes it the getter but leaves the readable and
					// setable flags at their current values.
					Attr a = attr(p.name().isEmpty() ? m.getName() : p.name(), m, m.getReturnType());
					a.getter = m;
					a.description = p.description();
				}
				JMXPropertyGetter g = m.getAnnotation(JMXPropertyGetter.class);
				if (g != null) {
					attr(g.name().isEmpty() ? m.getName() : g.name(), m, m.getReturnType()).getter = m;
				}
				JMXPropertySetter s = m.getAnnotation(JMXPropertySetter.class);
				if (s != null) {
					attr(s.name().isEmpty() ? m.getName() : s.name(), m, m.getParameterTypes()[0]).setter = m;
				}
				if (m.isAnnotationPresent(JMXOperation.class)) {
					m.setAccessible(true);
					// Keyed by method name alone, so among overloads only the last one found is
					// kept.
					operations.put(m.getName(), m);
				}
			}
		}
	}

	private Attr attr(String name, AccessibleObject member, Class<?> type) {
		// Private members become callable by reflection here, before any read or write.
		member.setAccessible(true);
		Attr a = attributes.get(name);
		if (a == null) {
			a = new Attr();
			a.type = type;
			attributes.put(name, a);
		}
		return a;
	}

	/**
	 * Exposes the object under the given name on the platform MBeanServer; failures are logged, not thrown.
	 */
	public static MyDynamicBean exposeAndRegisterSilently(String objectName, Object o) {
		// Stays null if building the bean throws; if only registration fails, the unregistered
		// bean is still returned.
		MyDynamicBean bean = null;
		try {
			bean = new MyDynamicBean(o);
			bean.objectName = new ObjectName(objectName);
			ManagementFactory.getPlatformMBeanServer().registerMBean(bean, bean.objectName);
		} catch (Exception e) {
			LOGGER.error("Unable to register MBean " + objectName, e);
		}
		return bean;
	}

	public void unregister() throws InstanceNotFoundException, MBeanRegistrationException {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Attr a = attributes.get(name);
		// Readable when a getter exists or the field's readeable flag is on; otherwise the
		// attribute is reported as missing.
		if (a == null || (a.getter == null && !a.readable)) {
			throw new AttributeNotFoundException(name);
		}
		try {
			return a.getter != null ? a.getter.invoke(target) : a.field.get(target);
		} catch (InvocationTargetException e) {
			// Exceptions thrown by the target's own method are wrapped in MBeanException; access
			// failures become ReflectionException.
			throw new MBeanException(e);
		} catch (IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Attr a = attributes.get(attribute.getName());
		if (a == null || (a.setter == null && !a.setable)) {
			throw new AttributeNotFoundException(attribute.getName() + " is not settable");
		}
		try {
			if (a.setter != null) {
				a.setter.invoke(target, attribute.getValue());
			} else {
				a.field.set(target, attribute.getValue());
			}
		} catch (InvocationTargetException e) {
			throw new MBeanException(e);
		} catch (IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			try {
				// Failed reads are only logged at debug level, so the list can be shorter than
				// names.
				list.add(new Attribute(name, getAttribute(name)));
			} catch (Exception e) {
				LOGGER.debug("Attribute " + name + " not read", e);
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList set = new AttributeList();
		for (Attribute attribute : attributes.asList()) {
			try {
				setAttribute(attribute);
				// Only attributes that were set are returned, letting the caller see which ones
				// failed.
				set.add(attribute);
			} catch (Exception e) {
				LOGGER.debug("Attribute " + attribute.getName() + " not set", e);
			}
		}
		return set;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		Method m = operations.get(actionName);
		if (m == null) {
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
		try {
			// The signature is not consulted; params are passed as they are to the method found by
			// name.
			return m.invoke(target, params);
		} catch (InvocationTargetException e) {
			throw new MBeanException(e);
		} catch (IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
		for (Map.Entry<String, Attr> e : attributes.entrySet()) {
			Attr a = e.getValue();
			attrs.add(new MBeanAttributeInfo(e.getKey(), a.type.getName(), a.description, a.getter != null || a.readable,
					a.setter != null || a.setable, false));
		}
		List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
		for (Method m : operations.values()) {
			// The operation's signature and return type are taken from the Method itself.
			ops.add(new MBeanOperationInfo(m.getAnnotation(JMXOperation.class).description(), m));
		}
		// No constructors or notifications are described.
		return new MBeanInfo(target.getClass().getName(), null, attrs.toArray(new MBeanAttributeInfo[0]), null,
				ops.toArray(new MBeanOperationInfo[0]), null);
	}
}
