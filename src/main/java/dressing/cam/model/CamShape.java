package dressing.cam.model;

/**
 * Forme 2D d'un usinage vue sur une face de la piece.
 */
public abstract class CamShape {
	protected double xPos;
	protected double yPos;
	protected PlanUsinage plan;

	public double getxPos() {
		return xPos;
	}

	public void setxPos(double xPos) {
		this.xPos = xPos;
	}

	public double getyPos() {
		return yPos;
	}

	public void setyPos(double yPos) {
		this.yPos = yPos;
	}

	public PlanUsinage getPlan() {
		return plan;
	}
}
