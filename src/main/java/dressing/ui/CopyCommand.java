/*
 * Gives the copy action a command ID and a fixed description.
 */
package dressing.ui;

import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

public class CopyCommand implements ChangeCommand {
	/**
	 * The ID is taken from the enum constant's name, so it always matches SceneEvent.COPY by name.
	 */
	private static final String ID = SceneEvent.COPY.name();
	private static final String description = "copy command";
	private WorldObject source;

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void redo() {
	}

	@Override
	public void verify() {
	}

	@Override
	public void undo() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void execute() {
	}

}
