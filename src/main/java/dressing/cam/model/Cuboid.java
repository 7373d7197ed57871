/*
 * Projects a machining onto a face as a rectangle with a position, width, height and positive
 * depth, and keeps the source Usinage.
 */
package dressing.cam.model;

import dressing.model.Rainure;
import dressing.model.Usinage;

/**
 * Une rainure ou une cavite vue sur une face : rectangle et profondeur.
 */
public class Cuboid extends CamShape {
	private double longeur;
	private double hauteur;
	private double depth;
	private Usinage usin;

	public Cuboid(Usinage usin, PlanUsinage plan) {
		this.usin = usin;
		this.plan = plan;
		// A Rainure goes straight to Util's groove helpers. Any other Usinage is first copied into
		// a temporary Rainure with the same parent design, position and size, so the same helpers
		// can place it.
		if (usin instanceof Rainure) {
			this.xPos = Util.getRainureXpos((Rainure) usin, plan);
			this.yPos = Util.getRainureYpos((Rainure) usin, plan);
			// Math.abs keeps the depth positive whatever sign Util gives for this face.
			this.depth = Math.abs(Util.getDepth((Rainure) usin, plan));
		} else {
			Rainure box = new Rainure();
			box.setParentdesign(usin.getParentdesign());
			box.setPosition(usin.getPosition());
			box.setSize(usin.getSize());
			this.xPos = Util.getRainureXpos(box, plan);
			this.yPos = Util.getRainureYpos(box, plan);
			this.depth = Math.abs(Util.getDepth(box, plan));
		}
		// Width and height come from the original usinage, not from the temporary copy.
		this.longeur = Util.getDesignWidth(usin, plan);
		this.hauteur = Util.getDesignHeight(usin, plan);
	}

	public double getLongeur() {
		return longeur;
	}

	public void setLongeur(double longeur) {
		this.longeur = longeur;
	}

	public double getHauteur() {
		return hauteur;
	}

	public void setHauteur(double hauteur) {
		this.hauteur = hauteur;
	}

	public double getDepth() {
		return depth;
	}

	public Usinage getUsin() {
		return usin;
	}
}
