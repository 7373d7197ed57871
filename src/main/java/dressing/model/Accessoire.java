package dressing.model;

/**
 * Accessoire pose sur une piece.
 */
public class Accessoire extends DesignObject3D {

	@Override
	public boolean canHold(DesignObject3D child) {
		return false;
	}
}
