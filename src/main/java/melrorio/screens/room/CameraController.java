/*
 * Pans and zooms an orthographic camera from the keyboard and mouse wheel, publishing
 * STAGE_CAMERA_CHANGED after each change. keyDown records the key and runs a pan step, which posts
 * itself again each frame until the key is released. mouseMoved keeps the pointer's world
 * position, which scrolled zooms toward.
 */
package melrorio.screens.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;

import melrorio.scenes.SceneEvent;

public class CameraController implements InputProcessor {
	private static final float CAMERA_ZOOM_FACTOR = 0.1f;
	private static final float CAMERA_ZOOM_MIN = 0.1f;
	private static final float CAMERA_ZOOM_MAX = 100f;

	private final OrthographicCamera camera;
	private Vector3 mousePosition;
	/**
	 * -1 means no pan key. Any keyUp resets it, even for a key other than the one being held.
	 */
	private int keyPressed=-1;

	public CameraController(OrthographicCamera camera) {
		this.camera = camera;
	}

	/**
	 * Controle du clavier pour la camera
	 */
	private boolean keyPressed() {
		// The chain of reposted steps ends here once the key is up or keyUp has cleared it.
		if (keyPressed<0 || !Gdx.input.isKeyPressed(keyPressed)) return false;
		// deplacement d'un centieme de la largeur visible
		 Vector3 vec3=camera.unproject(new Vector3 (camera.viewportWidth,0,0)).sub(camera.unproject(new Vector3 ()));
		// The step is one hundredth of the world distance covered by viewportWidth screen pixels,
		// so 800 units at that width gives steps of 8.
		float delta=vec3.len()/100f;
		// Z pans up, Q left, S down and D right; any other key returns false and is not reposted.
		if (keyPressed==Keys.Z) {
			camera.position.add(0, delta, 0);
		} else if (keyPressed==Keys.Q) {
			camera.position.add(-delta, 0, 0);
		} else if (keyPressed==Keys.S) {
			camera.position.add(0, -delta, 0);
		} else if (keyPressed==Keys.D) {
			camera.position.add(delta, 0, 0);
		} else {
			return false;
		}
		camera.update();
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.STAGE_CAMERA_CHANGED.name(),camera));
		// repete tant que la touche reste enfoncee
		Gdx.app.postRunnable(()->{keyPressed();});
		return true;
	}



	@Override
	public boolean keyDown(int keycode) {
		keyPressed=keycode;		
		return keyPressed();
	}

	@Override
	public boolean keyUp(int keycode) {
		keyPressed=-1;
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
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		mousePosition = camera.unproject(new Vector3(screenX, screenY, 0));
		return false;
	}

	@Override
	public boolean scrolled(int amout) {
		// Holding left Shift disables wheel zoom and leaves the event to other processors.
		if (Gdx.input.isKeyPressed(Keys.SHIFT_LEFT)) {
			return false;
		}

		if (mousePosition == null) {
			return false;
		}
		// Only the sign of the amount counts: positive multiplies zoom by 1.1, negative by 0.9 and
		// zero by 1. The result is clamped to the range 0.1 to 100, so zoom 1.0 becomes 1.1.
		final float scrollDelta = 1 + CAMERA_ZOOM_FACTOR * Math.signum(amout);
		float zoom = camera.zoom *= scrollDelta;
		zoom = Math.min(Math.max(CAMERA_ZOOM_MIN, zoom), CAMERA_ZOOM_MAX);
		camera.zoom = zoom;

		// deplace la camera vers la souris
		final Vector3 vector = mousePosition.cpy().sub(camera.position);
		
		// The camera moves a tenth of the way toward the last mouse world position, with z
		// unchanged, so a pointer 50 units to the right shifts it by 5.
		camera.position.add(vector.scl(CAMERA_ZOOM_FACTOR, CAMERA_ZOOM_FACTOR, 0));
		camera.update();
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.STAGE_CAMERA_CHANGED.name(),camera));

		return true;
	}
}
