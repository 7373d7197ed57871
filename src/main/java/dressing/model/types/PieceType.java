package dressing.model.types;

/**
 * Type d'une piece (panneau) d'un caisson.
 */
public enum PieceType {
	GENERIC,
	COTE_GAUCHE, COTE_DROITE,
	HAUT_CUISSON, BAS_CUISSON, GAUCHE_CUISSON, DROITE_CUISSON,
	DOS_INTERIEUR, DOS_EXTERIRUR,
	PORTE, PORTE_GAUCHE, PORTE_DROITE, PORTE_HAUT, PORTE_BAS, FACADE, FAUSSE_FACADE, VITRE,
	ETAGERE_FIXE, ETAGERE_MOBILE,
	COTE_GAUCHE_TIROIR, COTE_DROITE_TIROIR, BAS_TIROIR, FACADE_INTERIEUR_TIROIR, FACADE_EXTERIEUR_TIROIR,
	GOLA, LED, OBSTACLE, ACCESOIRE;

	public boolean isFacade() {
		switch (this) {
		case PORTE:
		case PORTE_GAUCHE:
		case PORTE_DROITE:
		case PORTE_HAUT:
		case PORTE_BAS:
		case FACADE:
		case FAUSSE_FACADE:
		case FACADE_EXTERIEUR_TIROIR:
			return true;
		default:
			return false;
		}
	}

	/** tablettes fixes du caisson : haut, bas et etageres fixes */
	public boolean isShelf() {
		return this == HAUT_CUISSON || this == BAS_CUISSON || this == ETAGERE_FIXE;
	}

	/** piece posee au sol, qui recoit les pieds */
	public boolean isBase() {
		return this == BAS_CUISSON;
	}

	public boolean isLed() {
		return this == LED;
	}
}
