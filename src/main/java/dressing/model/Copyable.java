/*
 * Declares one operation that returns a copy of the object.
 */
package dressing.model;

public interface Copyable {
	Object copy();
}
