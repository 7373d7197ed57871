/*
 * Enumerates four caisson types, with no behaviour of their own.
 */
package dressing.model.types;

public enum CaissonType {
	MONO_CAISSON, EXTREME_GAUCHE, EXTREME_DROITE, MILIEU
}
