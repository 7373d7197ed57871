package dressing.ui;

import dressing.events.Event;
import dressing.events.EventDriver;

import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

/** Base of the commands that change one object of the scene: id, description and the refresh of the object. */
abstract class WorldObjectCommand implements ChangeCommand {
	protected static final float EPSILON = 0.00001f;
	private final String id;
	private final String description;
	protected WorldObject target;

	protected WorldObjectCommand(String id, String description, WorldObject target) {
		this.id = id;
		this.description = description;
		this.target = target;
	}

	public WorldObject getTarget() {
		return target;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void verify() {
		if (target == null) {
			throw new IllegalStateException(description + ": no object");
		}
	}

	@Override
	public void dispose() {
		target = null;
	}

	/** Tells the views that the object changed. */
	protected void changed() {
		target.setRequireRefrech(true);
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), target));
	}
}
