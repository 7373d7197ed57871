/*
 * The circle a Trou leaves on a machining face: its centre is placed by Util for that face, its
 * radius is half the diameter, and its depth is kept.
 */
package dressing.cam.model;

import com.badlogic.gdx.math.Vector2;

import dressing.model.Trou;

/**
 * Un trou vu sur une face : centre, diametre et profondeur.
 */
public class Cercle2D extends CamShape {
	private double raduis;
	private double depth;

	/**
	 * Leaves position, radius and depth at 0 and the plan null.
	 */
	public Cercle2D() {
	}

	public Cercle2D(Trou trou, PlanUsinage plan) {
		this.plan = plan;
		this.xPos = Util.getXcenter(trou, plan);
		this.yPos = Util.getYcenter(trou, plan);
		// getDiameter doubles the stored radius back, so a diameter of 8 is kept as raduis 4.
		this.raduis = trou.getDiameter() / 2;
		this.depth = trou.getDepth();
	}

	public void setRaduis(double raduis) {
		this.raduis = raduis;
	}

	public double getDiameter() {
		return raduis * 2;
	}

	public double getDepth() {
		return depth;
	}

	public Vector2 getCenter() {
		return new Vector2((float) xPos, (float) yPos);
	}
}
