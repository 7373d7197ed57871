/*
 * Checked exception with a message, thrown when a design cannot be evaluated.
 */
package dressing.model;

public class DesignException extends Exception {

	private static final long serialVersionUID = 1L;

	public DesignException(String message) {
		super(message);
	}
}
