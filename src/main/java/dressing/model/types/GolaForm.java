/*
 * Enumerates five gola forms: GOLA_L, GOLA_U and three GOLA_VERTICAL variants.
 */
package dressing.model.types;

public enum GolaForm {
	GOLA_L, GOLA_U, GOLA_VERTICAL_DROITE, GOLA_VERTICAL_GAUCHE, GOLA_VERTICAL_DOUBLE
}
