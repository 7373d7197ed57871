package dressing.ui;

import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;

/** An object taken out of its scene (and its kitchen); undo puts it back. */
public class RemoveObjectCommand extends WorldObjectCommand {
	private final Scene scene;

	public RemoveObjectCommand(WorldObject target) {
		this(SceneEvent.DELETE_OBJECT.name(), "delete " + target.getName(), target);
	}

	public RemoveObjectCommand(String id, String description, WorldObject target) {
		super(id, description, target);
		this.scene = target.getScene();
	}

	@Override
	public void execute() {
		scene.removeWorldObject(target);
	}

	@Override
	public void undo() {
		scene.addActor(target, true);
	}

	@Override
	public void redo() {
		execute();
	}
}
