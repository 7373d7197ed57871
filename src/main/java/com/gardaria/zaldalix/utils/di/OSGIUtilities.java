package com.gardaria.zaldalix.utils.di;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Fills fields of objects that OSGi declarative services do not make (windows, model objects) with the OSGi service
 * of the field's type.
 */
public class OSGIUtilities {
	private static final OSGIUtilities instance = new OSGIUtilities();

	private OSGIUtilities() {
	}

	public static OSGIUtilities getInstance() {
		return instance;
	}

	/** sets the named field of the target (declared in its class or a superclass) */
	public boolean injetcService(Object target, String fieldName) {
		Field field = findField(target.getClass(), fieldName);
		return field != null && injetcService(target, field, field.getType());
	}

	/** sets the named static field of the class */
	public boolean injetcService(Class<?> target, String fieldName) {
		Field field = findField(target, fieldName);
		if (field != null && !Modifier.isStatic(field.getModifiers())) {
			System.err.println("OSGIUtilities: " + fieldName + " of " + target.getName() + " is not static");
			return false;
		}
		return field != null && injetcService(null, field, field.getType());
	}

	/**
	 * Sets the field of the target (null for a static field) to the service registered under serviceType.
	 *
	 * @return false, the field left as it was, when there is no OSGi framework or no such service
	 */
	public boolean injetcService(Object target, Field field, Class<?> serviceType) {
		Object service = getService(serviceType);
		if (service == null) {
			System.err.println("OSGIUtilities: no service " + serviceType.getName() + " for " + field.getName());
			return false;
		}
		try {
			field.setAccessible(true);
			field.set(target, service);
			return true;
		} catch (IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** the service, or null without a running framework or without such service */
	public <S> S getService(Class<S> serviceType) {
		Bundle bundle = FrameworkUtil.getBundle(OSGIUtilities.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<S> reference = context.getServiceReference(serviceType);
		return reference == null ? null : context.getService(reference);
	}

	private static Field findField(Class<?> type, String fieldName) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// looks in the superclass
			}
		}
		System.err.println("OSGIUtilities: no field " + fieldName + " in " + type.getName());
		return null;
	}
}
