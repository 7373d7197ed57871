/*
 * Orbit-style camera controller that switches between the injected perspective camera and its own
 * orthographic camera. A SIDE_PROJECTION event carrying a SIDE value places the orthographic
 * camera 10 units from the orbit center along one axis and makes it current. Any touch switches
 * back to the perspective camera. Right-button drags are passed to orbit, scrolling to advance,
 * and each actual camera switch is broadcast as TARGET_CAMERA_CHANGED.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;

import gdx.app.camera.PerspectiveCameraController;

import melrorio.scenes.SceneEvent;

/**
 * A camera which allows changing projection and using perspective or
 * orthographic based on selected view
 */
public class TargetCamera extends PerspectiveCameraController implements InputProcessor, EventHandler {
	private final Vector2 tmp = new Vector2();
	private final Vector2 lastClick = new Vector2();
	private OrthographicCamera orthoCam;
	private Camera currentCamera;
	boolean dragEnabled;

	public TargetCamera(Camera camera, Vector3 target) {
		this.camera = camera;
		// Copied so later changes to the caller's vector do not move the orbit center.
		this.orbitCenter = target.cpy();
		orthoCam = new OrthographicCamera(10, 10);
		// Near 2 and far 20 bracket the fixed 10-unit distance setToOrtho uses, so the target
		// stays inside the clipping range.
		orthoCam.near = 2.0f;
		orthoCam.far = 20f;
		orthoCam.up.set(0, 1, 0);
		orthoCam.update();
		currentCamera = camera;
		subscribe(SceneEvent.SIDE_PROJECTION.name());
	}

	private void setToOrtho(Event event) {
		// Events whose data is not a SIDE, including null data, are ignored and leave the current
		// camera unchanged.
		if (!(event.getData() instanceof SIDE)) return;
		SIDE side = (SIDE) event.getData();

		Vector3 position = orbitCenter.cpy();
		switch (side) {
			case FACE:
				position.add(0, 0, 10);
				orthoCam.up.set(0, 1, 0);
				break;
			case BACK:
				position.add(0, 0, -10);
				orthoCam.up.set(0, 1, 0);
				break;
			case TOP:
				position.add(0, 10, 0f);
				// Top and bottom views look along Y, so Y cannot serve as up; Z is used instead.
				orthoCam.up.set(0, 0, 1);
				break;
			case LEFT:
				position.add(-10, 0, 0);
				orthoCam.up.set(0, 1, 0);
				break;
			case RIGHT:
				position.add(10, 0, 0);
				orthoCam.up.set(0, 1, 0);
				break;

			case BOTTOM:
			default:
				position.add(0, -10, 0);
				orthoCam.up.set(0, 0, 1);
				break;
		}

		orthoCam.position.set(position);
		orthoCam.lookAt(orbitCenter);
		orthoCam.update();
		setCurrentCamera(orthoCam);
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.CLEAR_KEYBOARD_FOCUS.name(), null));
		setCurrentCamera(camera);

		if (button == Input.Buttons.RIGHT) {
			// Y is flipped to a bottom-left origin so the delta in touchDragged uses the same
			// convention.
			lastClick.set(screenX, Gdx.graphics.getHeight() - screenY);
			dragEnabled = true;
			return true;
		} else {
			dragEnabled = false;
			return false;
		}
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (dragEnabled) {
			// Dragging the full window width gives 10 and the full height gives 5; on an
			// 800-pixel-wide window, an 80-pixel move gives mvt.x = 1.
			Vector2 mvt = new Vector2(screenX, Gdx.graphics.getHeight() - screenY).sub(lastClick).scl(10f / Gdx.graphics.getWidth(), 5f / Gdx.graphics.getHeight());
			orbit(mvt.x, mvt.y);
			// Resetting the anchor makes each drag event orbit by its own increment rather than
			// the distance from the press.
			lastClick.set(screenX, Gdx.graphics.getHeight() - screenY);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		tmp.set(screenX, Gdx.graphics.getHeight() - screenY);
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		advance(-amount);
		return true;
	}

	@Override
	public void handle(Event event) {
		// valueOf throws if the topic is not a SceneEvent name; the constructor subscribes only to
		// SIDE_PROJECTION.
		SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
		switch (sceneEvent) {
			case SIDE_PROJECTION:
				setToOrtho(event);
				break;
		}
	}

	public Camera getCurrentCamera() {
		return currentCamera;
	}

	public void setCurrentCamera(Camera camera) {
		// Reference comparison, so re-selecting the same camera on every click sends no event.
		boolean changed = this.currentCamera != camera;
		this.currentCamera = camera;
		if (changed) EventDriver.getDriver().deliverEvent(new Event(SceneEvent.TARGET_CAMERA_CHANGED.name(), currentCamera));
	}

	public enum SIDE {
		FACE, BACK, TOP, BOTTOM, LEFT, RIGHT
	}
}
