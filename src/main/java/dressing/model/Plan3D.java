/*
 * Builds axis-aligned boxes from a design object's absolute position and outer sizes, then
 * intersects or compares them axis by axis through Intervale. An empty result is a box whose three
 * intervals are all null, so callers must check getXinter before using it.
 */
package dressing.model;

/**
 * Boite alignee sur les axes, donnee par ses trois intervalles en coordonnees absolues.
 */
public class Plan3D {
	private Intervale xinter;
	private Intervale yinter;
	private Intervale zinter;

	public Plan3D(Intervale xinter, Intervale yinter, Intervale zinter) {
		this.xinter = xinter;
		this.yinter = yinter;
		this.zinter = zinter;
	}

	public Plan3D(DesignObject3D design) {
		// Each axis runs from the absolute position to that position plus the outer size, with
		// both ends included; for example, x 100 with longueur 600 gives [100, 700].
		this(new Intervale(design.getXPosABS(), true, design.getXPosABS() + design.getLongeurext(), true),
				new Intervale(design.getYPosABS(), true, design.getYPosABS() + design.getHauteurext(), true),
				new Intervale(design.getZPosABS(), true, design.getZPosABS() + design.getProfondeurext(), true));
	}

	/**
	 * L'intersection des deux boites ; ses intervalles sont null sur un axe ou elles sont disjointes.
	 */
	public Plan3D getIntersection(Plan3D other) {
		Intervale x = xinter != null ? xinter.getintersection(other.xinter) : null;
		Intervale y = yinter != null ? yinter.getintersection(other.yinter) : null;
		Intervale z = zinter != null ? zinter.getintersection(other.zinter) : null;
		// A single disjoint axis makes the whole intersection empty, so all three axes are nulled
		// together.
		if (x == null || y == null || z == null) {
			return new Plan3D(null, null, null);
		}
		return new Plan3D(x, y, z);
	}

	public boolean contains(Plan3D other) {
		return other != null && xinter != null && other.xinter != null && xinter.contains(other.xinter)
				&& yinter.contains(other.yinter) && zinter.contains(other.zinter);
	}

	public Intervale getXinter() {
		return xinter;
	}

	public Intervale getYinter() {
		return yinter;
	}

	public Intervale getZinter() {
		return zinter;
	}

	@Override
	protected void finalize() throws Throwable {
		xinter = null;
		yinter = null;
		zinter = null;
	}
}
