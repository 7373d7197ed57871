/*
 * Three relation values: INTERSECTION, TANGENT and NOT_RELATED, with no behaviour.
 */
package dressing.model.types;

public enum IntersectionType {
	INTERSECTION, TANGENT, NOT_RELATED
}
