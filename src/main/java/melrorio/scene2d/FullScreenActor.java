package melrorio.scene2d;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.scenes.SceneEvent;

/**
 * An actor covering the whole visible part of its stage, so that a tool receives every pointer event;
 * it follows the stage camera when it moves or zooms.
 */
public class FullScreenActor extends Actor implements EventHandler {
	protected OrthographicCamera camera;

	public FullScreenActor() {
		subscribe(SceneEvent.STAGE_CAMERA_CHANGED.name());
	}

	@Override
	public void handle(Event event) {
		if (SceneEvent.STAGE_CAMERA_CHANGED.name().equals(event.getTopic())) {
			if (event.getData() instanceof OrthographicCamera) {
				camera = (OrthographicCamera) event.getData();
			}
			onCameraChanged();
		}
	}

	/** takes the camera of the stage it joins */
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		onCameraChanged();
	}

	/** spans the actor over the camera's view */
	public void onCameraChanged() {
		if (camera == null && getStage() != null && getStage().getCamera() instanceof OrthographicCamera) {
			camera = (OrthographicCamera) getStage().getCamera();
		}
		if (camera == null) {
			return;
		}
		float width = camera.viewportWidth * camera.zoom;
		float height = camera.viewportHeight * camera.zoom;
		setBounds(camera.position.x - width / 2, camera.position.y - height / 2, width, height);
	}

	public OrthographicCamera getCamera() {
		if (camera == null && getStage() != null && getStage().getCamera() instanceof OrthographicCamera) {
			camera = (OrthographicCamera) getStage().getCamera();
		}
		return camera;
	}

	/** the size of one screen pixel in stage units */
	public float getPixelWidth() {
		if (getStage() == null) {
			return camera == null ? 1f : camera.zoom;
		}
		return getStage().getCamera().unproject(new Vector3(1, 0, 0)).sub(getStage().getCamera().unproject(new Vector3())).len();
	}
}
