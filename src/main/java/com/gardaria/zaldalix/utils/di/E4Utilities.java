/*
 * Lets code outside dependency injection reach the e4 context. The container creates one
 * singleton, which stores itself in a static field after injection. Its methods then inject,
 * create or invoke objects against the injected context.
 */
package com.gardaria.zaldalix.utils.di;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class E4Utilities {

	@Inject
	private IEclipseContext context;

	/**
	 * Stays null until the container has built the singleton, so getInstance returns null before
	 * that.
	 */
	private static E4Utilities instance;
	
	@PostConstruct
	public void init() {
		instance = this;
	}

	public void inject(final Object object) {
		// An instance made with new instead of by the container has no context, so each method
		// fails fast here.
		if (this.context == null) {
			throw new IllegalStateException("E4Utilities context not initialized by e4 DI.");
		}
		ContextInjectionFactory.inject(object, this.context);
	}

	public <T> T make(final Class<T> clazz) {
		if (this.context == null) {
			throw new IllegalStateException("E4Utilities context not initialized by e4 DI.");
		}
		return ContextInjectionFactory.make(clazz, this.context);
	}
	
	public Object invoke(final Object methodHolder, Class<?> extendedDataClass) {
		if (this.context == null) {
			throw new IllegalStateException("E4Utilities context not initialized by e4 DI.");
		}
		// asSubclass throws ClassCastException when the given class is not an annotation type.
		return ContextInjectionFactory.invoke(methodHolder, extendedDataClass.asSubclass(java.lang.annotation.Annotation.class), this.context);
	}

	public static E4Utilities getInstance() {
		return instance;
	}
}
