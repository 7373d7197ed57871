/*
 * Builds a single Guice injector on the first call and returns that same instance afterwards;
 * synchronization keeps two threads from building two. The module makes ResourceLoader a singleton
 * and provides one EditingDomain, built on a command stack, the registered adapter factories and a
 * resource set whose new resources all track modifications.
 */
package org.frs.dressing.parameters.ui;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.parsley.resource.ResourceLoader;

/**
 * The injector of the library editing: one EMF editing domain (its resource set holds the library) and the
 * resource loader.
 */
public class UiInjectorProvider {
	private static Injector injector;

	private UiInjectorProvider() {
	}

	public static synchronized Injector getInjector() {
		if (injector == null) {
			injector = Guice.createInjector(new AbstractModule() {
				@Override
				protected void configure() {
					bind(ResourceLoader.class).in(Singleton.class);
				}

				@Provides
				@Singleton
				EditingDomain editingDomain() {
					// the resources track their changes: ResourceManagers.saveLibraryResource saves the modified ones
					ResourceSetImpl resourceSet = new ResourceSetImpl() {
						@Override
						public Resource createResource(URI uri, String contentType) {
							Resource resource = super.createResource(uri, contentType);
							// EMF returns null when no resource factory matches the URI, so
							// tracking is switched on only for resources actually created.
							if (resource != null)
								resource.setTrackingModification(true);
							return resource;
						}
					};
					AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(
							new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE),
							new BasicCommandStack(), resourceSet);
					// Registers the param package in this resource set's own registry so files
					// using its namespace resolve to it when loaded here.
					domain.getResourceSet().getPackageRegistry().put(param.ParamPackage.eNS_URI, param.ParamPackage.eINSTANCE);
					return domain;
				}
			});
		}
		return injector;
	}
}
