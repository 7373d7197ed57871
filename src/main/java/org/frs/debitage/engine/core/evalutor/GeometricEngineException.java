/*
 * Checked error raised for equation failures, carrying a message and optionally the exception that
 * caused it.
 */
package org.frs.debitage.engine.core.evalutor;

public class GeometricEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeometricEngineException(String message) {
		super(message);
	}

	public GeometricEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
