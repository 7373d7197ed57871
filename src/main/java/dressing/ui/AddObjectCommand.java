package dressing.ui;

import dressing.model.Kitchen;

import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;

/** An object put in a kitchen's scene (a drop on the view): undo takes it out of the scene and the kitchen. */
public class AddObjectCommand extends WorldObjectCommand {
	private Scene scene;
	private Kitchen kitchen;

	public AddObjectCommand(String id, String description, WorldObject target, Scene scene, Kitchen kitchen) {
		super(id, description, target);
		this.scene = scene;
		this.kitchen = kitchen;
	}

	@Override
	public void execute() {
		scene.addActor(target, true);
	}

	@Override
	public void undo() {
		scene.removeWorldObject(target);
	}

	@Override
	public void redo() {
		execute();
	}

	@Override
	public void verify() {
		super.verify();
		if (scene == null || kitchen == null || scene.getKitchen() != kitchen) {
			throw new IllegalStateException(getDescription() + ": the scene is not the kitchen's");
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		scene = null;
		kitchen = null;
	}
}
