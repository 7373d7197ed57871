package dressing.model;

/**
 * Rainure : usinage long et etroit le long d'une piece.
 */
public class Rainure extends Usinage {

	public double getRainureLength() {
		return Math.max(Math.max(getLongeurext(), getHauteurext()), getProfondeurext());
	}
}
