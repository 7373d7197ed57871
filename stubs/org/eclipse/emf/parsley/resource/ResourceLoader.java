/*
 * Stand-in for org.eclipse.emf.parsley.resource.ResourceLoader of EMF Parsley (not served by Maven Central).
 * Only what the program calls: getResource(EditingDomain, URI) loads a resource into the domain's ResourceSet and
 * reports a load failure instead of throwing it.
 */
package org.eclipse.emf.parsley.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ResourceLoader {

	public ResourceLoaderResult getResource(EditingDomain editingDomain, URI resourceURI) {
		ResourceSet resourceSet = editingDomain.getResourceSet();
		ResourceLoaderResult result = new ResourceLoaderResult();
		try {
			result.setResource(resourceSet.getResource(resourceURI, true));
		} catch (RuntimeException e) {
			// the resource stays in the set, partly loaded or empty
			Resource resource = resourceSet.getResource(resourceURI, false);
			if (resource == null) {
				resource = resourceSet.createResource(resourceURI);
			}
			result.setResource(resource);
			result.setException(e);
		}
		return result;
	}
}
