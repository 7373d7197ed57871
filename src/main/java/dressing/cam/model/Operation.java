package dressing.cam.model;

import dressing.model.Usinage;

/**
 * Une operation d'usinage : l'usinage et sa forme sur la face ou il s'execute.
 */
public class Operation {
	private final Usinage usin;
	private final CamShape shape;

	public Operation(Usinage usin, CamShape shape) {
		this.usin = usin;
		this.shape = shape;
	}

	public Usinage getUsin() {
		return usin;
	}

	public CamShape getShape() {
		return shape;
	}
}
