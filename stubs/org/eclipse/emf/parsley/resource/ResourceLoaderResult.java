/*
 * Stand-in for org.eclipse.emf.parsley.resource.ResourceLoaderResult of EMF Parsley (not served by Maven Central):
 * the resource that ResourceLoader loaded and the exception of a failed load.
 */
package org.eclipse.emf.parsley.resource;

import org.eclipse.emf.ecore.resource.Resource;

public class ResourceLoaderResult {
	private Resource resource;
	private Exception exception;

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
