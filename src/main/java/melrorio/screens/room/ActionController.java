/*
 * Turns key and mouse-button releases into editor commands and scene events. When exactly one
 * object is group-selected, keyUp first looks up its 2D actor through the RoomController
 * singleton, so the Shift shortcuts can act on it. The other keys toggle display flags on the
 * shared ActionProcessor, clear the selection in polygon drawing mode, or reset the stage camera.
 * touchUp publishes a right-click or void-click event through the EventDriver.
 */
package melrorio.screens.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.controller.tools.ToolController;
import dressing.events.EventDriver;
import dressing.mathutils.Edge;

import melrorio.Commun.ActionProcessor;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.ScreenController;
import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Controlleur des actions utilisateurs
 *
 */
public class ActionController implements InputProcessor {
	private static final String TAG = ActionController.class.getName();

	/**
	 * Screen controller that turns selected world objects into their 2D actors in getSelection and
	 * supplies the stage used to convert click coordinates.
	 */
	private ScreenController<Object2D> controller;

	/**
	 * Actors correspondant aux objets de la selection principale
	 */
	ArrayList<Object2D> selection = new ArrayList<Object2D>();

	private Object2D selectedActor = null;
	private ArrayList<Vector3> points = new ArrayList<Vector3>();

	/**
	 * Prends les objets selectionnés dans la scene et les ajoutes dans le
	 * controller
	 */
	public void getSelection() {
		// The list is rebuilt from scratch on each call, with one entry per object currently in
		// the group selection.
		selection.clear();
		GroupSelection.getInstance().getSelection().forEach((s) -> {
			selection.add(controller.getObject(s));
		});

	}

	public ActionController(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;

	}

	public static Edge measurement=null;
	Vector2 temporaryVertice;
	ArrayList<Vector2> vertices;

	@Override
	public boolean keyUp(int keycode) {
		Object2D actor = null;
		// Only a selection of exactly one object sets selectedActor; if that lookup throws,
		// selectedActor is cleared so the Shift shortcuts below do nothing.
		try {
			HashSet<WorldObject> selection = GroupSelection.getInstance().getSelection();
			if (selection.size() == 1) {
				actor = RoomController.getInstance().getObject(selection.stream().findFirst().get());
				selectedActor = actor;
			}
		} catch (Exception e) {
			selectedActor = null;

		}
		// Shift+R and Shift+P are consumed only when an actor is known; otherwise R and P fall
		// through to the checks below and return false.
		if (selectedActor != null && (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
				|| Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT))) {

			if (keycode == Keys.R) {
				selectedActor.adjustRotation();
				return true;
			}
			if (keycode == Keys.P) {
				selectedActor.adjustPosition();
				return true;
			}

		}
		// Left Ctrl is consumed only in room-polygon drawing mode, where it empties the group
		// selection; in other modes it returns false.
		if (keycode == Keys.CONTROL_LEFT) { // mode dessin 2D
			if (ToolController.getInstance().isDRAW_ROOM_POLYGONE()) {
				if (GroupSelection.getInstance().getSelection() != null) {
					GroupSelection.getInstance().clearSelection();
				}

				return true;
			}
		} else if (keycode == Keys.F1) {
			// F1, F2, F3, F12 and F11 each flip one display flag of the ActionProcessor and
			// consume the key.
			ActionProcessor.getProcessor().setShowTop(!ActionProcessor.getProcessor().isShowTop());
			return true;
		} else if (keycode == Keys.F2) {
			ActionProcessor.getProcessor().setShowBottom(!ActionProcessor.getProcessor().isShowBottom());
			return true;
		} else if (keycode == Keys.F3) {
			ActionProcessor.getProcessor().setShowColonne(!ActionProcessor.getProcessor().isShowColonne());
			return true;
		}  else if (keycode == Keys.F12) {
			ActionProcessor.getProcessor().setShowInnerQuotations(!ActionProcessor.isShowInnerQuotations());
			return true;
		}else if (keycode == Keys.F11) {
			ActionProcessor.getProcessor().setShowOuterQuotations(!ActionProcessor.isShowOuterQuotations());
			return true;
		}else if (keycode == Keys.D) {
			// D is not consumed, so other input processors still receive it.
			RoomController.getInstance().setDebugEdges(false);
		} else if (keycode == Keys.F7) {
			// F7 sets zoom back to 1 and resizes the stage camera to the window with y pointing
			// up, which also recenters it; the key is not consumed.
			OrthographicCamera camera=(OrthographicCamera) RoomController.getInstance().stage.getCamera();
			camera.zoom=1;
			camera.setToOrtho(false);
		}

		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// Releasing the right button publishes OBJECT_RIGHT_CLICK with the stage position as a
		// Vector3 at z 0 and a null source, then consumes the release.
		if (button == Buttons.RIGHT) {
			{ // clic droit
				HashMap<String, Object> eventData = new HashMap<String, Object>();

				Vector2 location = controller.getStage().screenToStageCoordinates(new Vector2(screenX, screenY));
				eventData.put("location", new Vector3(location,0)); // coordonnées dans la scene
				eventData.put("source", null);

				dressing.events.Event event = new dressing.events.Event(SceneEvent.OBJECT_RIGHT_CLICK.name(), eventData);
				EventDriver.getDriver().deliverEvent(event);
				return true;
			}
			
		} else {
				// Any other button publishes VOID_CLICK with empty-string data and returns false,
				// so later processors still see the release.
				dressing.events.Event event = new dressing.events.Event(SceneEvent.VOID_CLICK.name(),"");
				EventDriver.getDriver().deliverEvent(event);

		}
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

}
