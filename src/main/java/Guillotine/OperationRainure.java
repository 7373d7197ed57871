/*
 * An OperationTree node that stores five mutable doubles (epaisseur, longeur, profondeur, xpos,
 * ypos) behind plain getters and setters. Nothing checks their ranges, so zero or negative values
 * pass through unchanged.
 */
package Guillotine;

public class OperationRainure extends OperationTree {
	private double epaisseur;
	private double longeur;
	private double profondeur;
	/**
	 * Like the other fields, xpos and ypos read 0 until their setters are called.
	 */
	private double xpos;
	private double ypos;

	public double getEpaisseur() {
		return epaisseur;
	}

	public void setEpaisseur(double epaisseur) {
		this.epaisseur = epaisseur;
	}

	public double getLongeur() {
		return longeur;
	}

	public void setLongeur(double longeur) {
		this.longeur = longeur;
	}

	public double getProfondeur() {
		return profondeur;
	}

	public void setProfondeur(double profondeur) {
		this.profondeur = profondeur;
	}

	public double getXpos() {
		return xpos;
	}

	public void setXpos(double xpos) {
		this.xpos = xpos;
	}

	public double getYpos() {
		return ypos;
	}

	public void setYpos(double ypos) {
		this.ypos = ypos;
	}
}
