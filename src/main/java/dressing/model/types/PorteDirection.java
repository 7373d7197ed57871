/*
 * Two directions, LEFT and RIGHT, with no behaviour of their own.
 */
package dressing.model.types;

public enum PorteDirection {
	LEFT, RIGHT
}
