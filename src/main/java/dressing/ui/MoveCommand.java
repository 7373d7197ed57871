/*
 * Undoable move of one scene object between two positions, kept as copies. execute either applies
 * the move or, when the object has already left its old position, records where it is now as the
 * new position. Redo and undo set the position from copies and then notify the views.
 */
package dressing.ui;

import com.badlogic.gdx.math.Vector3;

import melrorio.object3d.WorldObject;

public class MoveCommand extends WorldObjectCommand {
	private Vector3 oldPosition;
	private Vector3 newPosition;

	public MoveCommand(String id, String description, Vector3 oldPosition, Vector3 newPosition, WorldObject target) {
		super(id, description, target);
		this.oldPosition = oldPosition.cpy();
		this.newPosition = newPosition.cpy();
	}

	/** Moves the object, or when it was moved already (e.g. dragged, then aligned), keeps where it ended. */
	@Override
	public void execute() {
		// Example: old (0,0,0) and new (10,0,0). If a drag and then an alignment left the object
		// at (12,0,0), execute records (12,0,0) and redo returns it there.
		if (target.getRealWorldPosition().epsilonEquals(oldPosition, EPSILON)) {
			redo();
		} else {
			newPosition = target.getRealWorldPosition().cpy();
		}
	}

	@Override
	public void redo() {
		target.setRealWorldPosition(newPosition.cpy());
		changed();
	}

	@Override
	public void undo() {
		target.setRealWorldPosition(oldPosition.cpy());
		changed();
	}

	public Vector3 getOldPosition() {
		return oldPosition;
	}

	public void setNewPosition(Vector3 newPosition) {
		this.newPosition = newPosition.cpy();
	}
}
