/*
 * Turns the delete keys into a removal request for the world object behind the selected 2D actor,
 * and ESCAPE into a VOID_CLICK event, both sent through the event driver.
 */
package melrorio.screens.wall;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;

import dressing.events.Event;
import dressing.events.EventDriver;

import melrorio.object3d.Object2D;
import melrorio.scenes.SceneEvent;

/** keyboard actions of the wall view: delete removes the selected object, escape ends the selection */
public class WallActionController extends InputAdapter {

	private final SurfaceController controller;

	public WallActionController(SurfaceController controller) {
		this.controller = controller;
	}

	@Override
	public boolean keyDown(int keycode) {
		Object2D selected = controller.getSelectedActor();
		switch (keycode) {
		case Input.Keys.FORWARD_DEL:
		case Input.Keys.DEL:
			// Returning false when nothing is selected lets other input processors still handle
			// the key.
			if (selected == null)
				return false;
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.REMOVE_OBJECT_REQUEST.name(), selected.getWorldObject()));
			return true;
		case Input.Keys.ESCAPE:
			// ESCAPE is consumed even when nothing is selected.
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.VOID_CLICK.name(), null));
			return true;
		default:
			return false;
		}
	}
}
