/*
 * Undoable rotation of one scene object between two angles. execute applies the new angle only
 * while the object still has the old one. Otherwise it records the angle the object ended at as
 * the new angle. Redo and undo set an angle and then notify the views.
 */
package dressing.ui;

import melrorio.object3d.WorldObject;

public class RotateCommand extends WorldObjectCommand {
	private float oldRotation;
	private float newRotation;

	public RotateCommand(String id, String description, WorldObject target, float oldRotation, float newRotation) {
		super(id, description, target);
		this.oldRotation = oldRotation;
		this.newRotation = newRotation;
	}

	/** Turns the object, or when it was turned already, keeps the angle it ended at. */
	@Override
	public void execute() {
		// Old angle means a difference under EPSILON, that is 0.00001.
		if (Math.abs(target.getRotation() - oldRotation) < EPSILON) {
			redo();
		} else {
			newRotation = target.getRotation();
		}
	}

	@Override
	public void redo() {
		target.setRotation(newRotation);
		changed();
	}

	@Override
	public void undo() {
		target.setRotation(oldRotation);
		changed();
	}

	public float getOldRotation() {
		return oldRotation;
	}

	public void setNewRotation(float newRotation) {
		this.newRotation = newRotation;
	}
}
