package gdx.app.camera;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/** moves a camera around an orbit center: orbit, tilt, move along its axes, zoom, field of view */
public abstract class PerspectiveCameraController implements InputProcessor {

	protected Camera camera;
	protected Vector3 orbitCenter = new Vector3();
	/** lower and upper corners of the scene */
	protected Vector3[] sceneBounds = { new Vector3(-2, 0, -2), new Vector3(2, 2.6f, 2) };

	public Camera getCamera() {
		return camera;
	}

	public void setOrbitCenter(Vector3 orbitCenter) {
		this.orbitCenter = orbitCenter.cpy();
	}

	public void setSceneBounds(Vector3[] sceneBounds) {
		if (sceneBounds != null && sceneBounds.length == 2 && sceneBounds[0] != null && sceneBounds[1] != null)
			this.sceneBounds = sceneBounds;
	}

	/** looks down at the orbit center from above the front of the scene, high enough that no wall hides what stands inside */
	public void reset() {
		Vector3 size = sceneBounds[1].cpy().sub(sceneBounds[0]);
		float span = Math.max(Math.max(size.x, size.z), 2f);
		camera.up.set(Vector3.Y);
		camera.position.set(orbitCenter).add(0, span * 0.9f, span * 0.6f);
		camera.lookAt(orbitCenter);
		camera.update();
	}

	/** turns around the vertical axis through the orbit center (degrees) */
	public void orbit(float angle) {
		camera.rotateAround(orbitCenter, Vector3.Y, angle);
		camera.up.set(Vector3.Y);
		camera.lookAt(orbitCenter);
		camera.update();
	}

	/** turns around the orbit center: horizontally then vertically (degrees) */
	public void orbit(float horizontal, float vertical) {
		orbit(horizontal);
		tild(vertical);
	}

	/** tilts up or down around the orbit center (degrees), never over the vertical */
	public void tild(float angle) {
		Vector3 toCamera = camera.position.cpy().sub(orbitCenter);
		float elevation = (float) Math.toDegrees(Math.asin(toCamera.cpy().nor().y));
		float clamped = Math.max(-85f, Math.min(85f, elevation + angle)) - elevation;
		Vector3 axis = camera.direction.cpy().crs(Vector3.Y).nor();
		if (axis.isZero())
			return;
		camera.rotateAround(orbitCenter, axis, -clamped);
		camera.up.set(Vector3.Y);
		camera.lookAt(orbitCenter);
		camera.update();
	}

	public void moveForward(float distance) {
		Vector3 step = camera.direction.cpy().nor().scl(distance);
		camera.position.add(step);
		orbitCenter.add(step);
		camera.update();
	}

	public void moveLaterally(float distance) {
		Vector3 step = camera.direction.cpy().crs(camera.up).nor().scl(distance);
		camera.position.add(step);
		orbitCenter.add(step);
		camera.update();
	}

	public void moveVertically(float distance) {
		Vector3 step = camera.up.cpy().nor().scl(distance);
		camera.position.add(step);
		orbitCenter.add(step);
		camera.update();
	}

	/** moves toward the orbit center, without passing it */
	public void advance(float distance) {
		Vector3 toCenter = orbitCenter.cpy().sub(camera.position);
		float length = toCenter.len();
		float step = Math.min(distance, length - 0.1f);
		camera.position.add(toCenter.nor().scl(step));
		camera.update();
	}

	/** multiplies the vertical field of view, kept between 10 and 120 degrees */
	public void adjustFiledOfView(float factor) {
		if (camera instanceof PerspectiveCamera perspective) {
			perspective.fieldOfView = Math.max(10f, Math.min(120f, perspective.fieldOfView * factor));
			perspective.update();
		}
	}

	/** the horizontal field of view in degrees */
	public float getHFoV() {
		float vertical = camera instanceof PerspectiveCamera perspective ? perspective.fieldOfView : 67f;
		float aspect = camera.viewportWidth / Math.max(camera.viewportHeight, 1f);
		return (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(vertical / 2)) * aspect));
	}

	/** called every frame: a controller moving the camera while keys are held down does it here */
	public void handleKeyEvents() {
	}

	/** the wheel: one notch up or down */
	public abstract boolean scrolled(int amount);

	/** the wheel as newer libGDX versions report it */
	public boolean scrolled(float amountX, float amountY) {
		return scrolled((int) Math.signum(amountY));
	}

	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return false;
	}
}
