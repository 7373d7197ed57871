/*
 * Three values, HORIZONTAL, VERTICAL and PROUFOUND, with no behaviour of their own.
 */
package dressing.model.types;

public enum Orientation {
	HORIZONTAL, VERTICAL, PROUFOUND
}
