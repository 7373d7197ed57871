/*
 * Two values, AVEC_POIGNEE and SANS_POIGNEE, with no behaviour of their own.
 */
package dressing.model.types;

public enum PoigneeType {
	AVEC_POIGNEE, SANS_POIGNEE
}
