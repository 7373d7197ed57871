/*
 * Two reference values, BAS and HAUT, with no behaviour of their own.
 */
package dressing.model.types;

public enum PositionReferenceType {
	BAS, HAUT
}
