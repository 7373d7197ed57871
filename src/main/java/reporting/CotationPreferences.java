package reporting;

/**
 * Distances de présentation des cotations (mm).
 */
public class CotationPreferences {
	/** Écart entre deux lignes de cotation alignées */
	public float ALIGN_DST = 25f;
	/** Longueur de la partie diagonale d'une cotation de diamètre */
	public float DIAMETER_DIAG_LEN = 20f;
	/** Longueur de la partie horizontale d'une cotation de diamètre */
	public float DIAMETER_HOR_LEN = 25f;
}
