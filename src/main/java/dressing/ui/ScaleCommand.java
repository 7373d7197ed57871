/*
 * Undoable resize of one scene object between two Vector4 dimensions. execute applies the new size
 * only while the object still has the old one, judged by epsilonEquals with EPSILON. Otherwise it
 * records the size the object ended at as the new size. Redo and undo set a dimension and then
 * notify the views.
 */
package dressing.ui;

import dressing.mathutils.Vector4;

import melrorio.object3d.WorldObject;

public class ScaleCommand extends WorldObjectCommand {
	private Vector4 oldDimension;
	private Vector4 newDimension;

	public ScaleCommand(String id, String description, Vector4 oldDimension, Vector4 newDimension, WorldObject target) {
		super(id, description, target);
		this.oldDimension = oldDimension.cpy();
		this.newDimension = newDimension.cpy();
	}

	/** Resizes the object, or when it was resized already, keeps the size it ended at. */
	@Override
	public void execute() {
		if (target.getRealWorldDimension().epsilonEquals(oldDimension, EPSILON)) {
			redo();
		} else {
			newDimension = target.getRealWorldDimension().cpy();
		}
	}

	@Override
	public void redo() {
		target.setRealWorldDimension(newDimension.cpy());
		changed();
	}

	@Override
	public void undo() {
		target.setRealWorldDimension(oldDimension.cpy());
		changed();
	}

	public Vector4 getOldDimension() {
		return oldDimension;
	}

	public void setNewDimension(Vector4 newDimension) {
		this.newDimension = newDimension.cpy();
	}
}
