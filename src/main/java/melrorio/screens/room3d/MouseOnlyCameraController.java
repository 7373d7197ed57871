/*
 * Drives a 3D room view from mouse and keyboard by switching between the inherited perspective
 * camera and an orthographic camera that this controller owns. Numpad keys animate the perspective
 * camera toward one side of the scene bounds, and when that move ends a callback fits the
 * orthographic camera to the bounds and makes it current. Drags pan, orbit or tilt, and scrolling
 * zooms toward the hovered world point or moves forward. ISOLATE_OBJECT events frame the
 * bounding-box side of an object that faces the camera, and a middle double-click returns to
 * perspective. Methods decide the mode by comparing currentCamera by identity, and camera switches
 * are announced through EventDriver.
 */
package melrorio.screens.room3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.config.UserPreference;
import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.mathutils.MathUtilities;

import gdx.app.camera.PerspectiveCameraController;

import melrorio.animation.AnimationManager;
import melrorio.animation.CameraAnimator;
import melrorio.animation.ICallable;
import melrorio.fabs3d.Quad;
import melrorio.object3d.Animation;
import melrorio.object3d.Object3D;
import melrorio.object3d.RotatedBoundingBox;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.ScreenUtilities;

import java.util.HashMap;

/**
 * This camera controller is specifically engineered for controlling the 3d view
 * using a mouse
 *
 */
public class MouseOnlyCameraController extends PerspectiveCameraController implements InputProcessor, EventHandler {

    /**
     * Reset to its default framing each time the perspective camera becomes current through
     * setCurrentCamera.
     */
    private OrthographicCamera orthoCamera;
    /**
     * Holds either camera or orthoCamera; identity checks on it decide how clicks, scrolls and
     * cursor projection behave.
     */
    private Camera currentCamera;
    /**
     * Last pointer position with y flipped to point up, set on press and after each drag step so
     * drag deltas are incremental.
     */
    private Vector2 tmpLocation = new Vector2();
    private Vector2 tmpDrag = new Vector2();
    private Vector3 tmpTarget = new Vector3();
    /**
     * World point under the cursor from the last mouseMoved, used as the anchor of orthographic
     * scroll zoom.
     */
    private Vector3 realWorldPoint = new Vector3();
    /**
     * Time in milliseconds of the previous middle-button press, compared against a 400 ms
     * double-click window.
     */
    private long lastClickDate;
    private boolean doubleClick;
    /**
     * Last object framed by setToProjectionAgainst, sent along with right-click events in
     * orthographic mode.
     */
    private Object3D isolatedObject;

    public MouseOnlyCameraController(Camera camera) {
	subscribe(SceneEvent.ISOLATE_OBJECT.name());
	this.camera = camera;
	// Width is 12 units and height follows the screen aspect, so a 1920x1080 window gives a 12 by
	// 6.75 viewport.
	orthoCamera = new OrthographicCamera(12, 12f * Gdx.graphics.getHeight() / Gdx.graphics.getWidth());
	resetOrthographicCamera();
	currentCamera = camera;
    }

    /**
     * Uses +Z as up and looks from orbitCenter along orbitCenter with y zeroed; for orbitCenter
     * (2,1,3) the target is (4,1,6).
     */
    public void resetOrthographicCamera() {
	orthoCamera.viewportWidth = 12; // 12 meters
	orthoCamera.viewportHeight = 12f * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();

	orthoCamera.near = 0;
	orthoCamera.far = 50;
	orthoCamera.up.set(0, 0, 1);
	orthoCamera.position.set(orbitCenter);
	orthoCamera.lookAt(orthoCamera.position.cpy().add(orbitCenter.cpy().scl(1, 0, 1)));
	orthoCamera.update();
    }

    @Override
    public void handleKeyEvents() {
	// Called each frame to poll held keys, unlike keyDown which fires once per press.
	keyPressed();
    }

    private void setToOrtho(Vector3 side) {
	// Set directly rather than through setCurrentCamera, so no reset or camera-carrying event
	// happens here and the perspective view stays in use until the callback switches to ortho.
	currentCamera = camera;
	float transaltionTime = 1.0f;
	float rotationTime = 1.0f;

	Vector3 targetPosition = orbitCenter.cpy();
	ICallable postAnimation = null;
	Vector3 dir = new Vector3();
	Vector3 up = new Vector3();
	if (side.epsilonEquals(Vector3.Z.cpy().scl(-1))) // Front
	{
	    postAnimation = this.setToFront(targetPosition);
	    dir.set(0, 0, -1);
	    up.set(0, 1, 0);
	} else if (side.epsilonEquals(new Vector3(0, -1, 0))) // Top
	{
	    postAnimation = this.setToTop(targetPosition);
	    dir.set(0, -1, 0);
	    up.set(0, 0, -1);
	} else if (side.epsilonEquals(Vector3.X)) // Right
	{
	    postAnimation = this.setToRight(targetPosition);
	    dir.set(1, 0, 0);
	    up.set(0, 1, 0);
	} else if (side.epsilonEquals(Vector3.X.cpy().scl(-1))) // Left
	{
	    postAnimation = this.setToLeft(targetPosition);
	    dir.set(-1, 0, 0);
	    up.set(0, 1, 0);
	}

	// Only the translation carries the callback, so the switch to orthographic happens when the
	// move finishes; both animations last one second.
	Animation translation = CameraAnimator.getInstance().moveTo(targetPosition, transaltionTime);
	translation.setPostAnimationCallable(postAnimation);

	// The right axis is up crossed with dir; for Front, (0,1,0) x (0,0,-1) gives (-1,0,0).
	Quaternion orientation = MathUtilities.getQuaterionFromBasis(up.cpy().crs(dir), up, dir);
	Animation rotation = CameraAnimator.getInstance().turnTo(orientation, rotationTime);

	AnimationManager.getInstance().submitAnimations(translation, rotation);
	EventDriver.getDriver().deliverEvent(new Event(SceneEvent.CAMERA_MODE_CHANGED.name(), null));
    }

    /**
     * Fits the scene's z-y extent to the screen: when the screen is narrower than the scene, half
     * the z size sets the width and the horizontal FOV gives the distance, otherwise half the y
     * size sets the height with the vertical FOV. Example: z 4, y 2, 16:9 screen gives width 2,
     * height about 1.125, and with a 90 degree horizontal FOV a depth of 2.
     */
    private ICallable setToLeft(Vector3 targetPosition) {
	Vector3 size = sceneBounds[1].cpy().sub(sceneBounds[0]);
	Vector3 center = sceneBounds[0].cpy().add(sceneBounds[1]).scl(0.5f);

	float graphicsAR = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
	float sceneAR = size.z / size.y;

	float width, height, depth;
	if (graphicsAR < sceneAR) {
	    width = size.z / 2f;
	    height = width / graphicsAR;
	    float fov = (float) Math.toRadians(getHFoV() / 2);
	    depth = (float) (width / Math.tan(fov));
	} else {
	    height = size.y / 2;
	    width = height * graphicsAR;
	    float fov = ((PerspectiveCamera) camera).fieldOfView / 2; // Vertical
	    depth = (float) (height / Math.tan(Math.toRadians(fov)));
	}

	// The camera sits at the minimum x plus the fitting depth, level with the scene center in y
	// and z.
	targetPosition.set(center.cpy().scl(0, 1, 1).add(sceneBounds[0].x + depth, 0, 0));
	// Runs once the translation ends and gives the orthographic camera the full extents (twice the
	// half sizes) with zoom reset to 1.
	return () -> {
	    orthoCamera.up.set(0, 1, 0);
	    orthoCamera.viewportWidth = width * 2f;
	    orthoCamera.viewportHeight = height * 2f;
	    orthoCamera.zoom = 1;
	    orthoCamera.position.set(targetPosition);
	    orthoCamera.lookAt(targetPosition.cpy().add(-1, 0, 0));
	    orthoCamera.update();
	    currentCamera = orthoCamera;
	};
    }

    /**
     * Same fit as setToLeft, but the camera is placed at the maximum x minus the depth and looks
     * toward +X.
     */
    private ICallable setToRight(Vector3 targetPosition) {
	Vector3 size = sceneBounds[1].cpy().sub(sceneBounds[0]);
	Vector3 center = sceneBounds[0].cpy().add(sceneBounds[1]).scl(0.5f);

	float graphicsAR = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
	float sceneAR = size.z / size.y;

	float width, height;
	if (graphicsAR < sceneAR) {
	    width = size.z / 2f;
	    height = width / graphicsAR;
	    float fov = (float) Math.toRadians(getHFoV() / 2);
	    float depth = (float) (width / Math.tan(fov));
	    targetPosition.set(center.cpy().scl(0, 1, 1).add(sceneBounds[1].x - depth, 0, 0));
	} else {
	    height = size.y / 2;
	    width = height * graphicsAR;
	    float fov = ((PerspectiveCamera) camera).fieldOfView / 2; // Vertical
	    float depth = (float) (height / Math.tan(Math.toRadians(fov)));
	    targetPosition.set(center.cpy().scl(0, 1, 1).add(sceneBounds[1].x - depth, 0, 0));
	}
	return () -> {
	    orthoCamera.up.set(0, 1, 0);
	    orthoCamera.viewportWidth = width * 2f;
	    orthoCamera.viewportHeight = height * 2f;
	    orthoCamera.zoom = 1;
	    orthoCamera.position.set(targetPosition);
	    orthoCamera.lookAt(targetPosition.cpy().add(1, 0, 0));
	    orthoCamera.update();
	    currentCamera = orthoCamera;
	};
    }

    /**
     * Fits the x-z extent, placing the camera above the scene center at the minimum y plus the
     * depth, with -Z as up in the resulting orthographic view.
     */
    private ICallable setToTop(Vector3 targetPosition) {
	Vector3 size = sceneBounds[1].cpy().sub(sceneBounds[0]);
	Vector3 center = sceneBounds[0].cpy().add(sceneBounds[1]).scl(0.5f);

	float graphicsAR = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
	float sceneAR = size.x / size.z;

	float width, height;
	if (graphicsAR < sceneAR) {
	    width = size.x / 2f;
	    height = width / graphicsAR;
	    float fov = (float) Math.toRadians(getHFoV() / 2);
	    float depth = (float) (width / Math.tan(fov));
	    targetPosition.set(center.cpy().scl(1, 0, 1).add(0, sceneBounds[0].y + depth, 0));
	} else {
	    height = size.z / 2;
	    width = height * graphicsAR;
	    float fov = ((PerspectiveCamera) camera).fieldOfView / 2; // Vertical
	    float depth = (float) (height / Math.tan(Math.toRadians(fov)));
	    targetPosition.set(center.cpy().scl(1, 0, 1).add(0, sceneBounds[0].y + depth, 0));
	}
	return () -> {
	    orthoCamera.up.set(0, 0, -1);
	    orthoCamera.viewportWidth = width * 2f;
	    orthoCamera.viewportHeight = height * 2f;
	    orthoCamera.zoom = 1;
	    orthoCamera.position.set(targetPosition);
	    orthoCamera.lookAt(orbitCenter.x, 0, orbitCenter.z);
	    orthoCamera.update();
	    currentCamera = orthoCamera;
	};

    }

    /**
     * Fits only the x extent with the horizontal FOV; the height comes from the screen aspect, so
     * tall scenes can fall outside the view. Example: x size 6 and a 60 degree FOV give half width
     * 3 and depth about 5.2.
     */
    private ICallable setToFront(Vector3 targetPosition) {
	Vector3 size = sceneBounds[1].cpy().sub(sceneBounds[0]);
	Vector3 center = sceneBounds[0].cpy().add(sceneBounds[1]).scl(0.5f);

	float width = size.x / 2f;
	float fov = (float) Math.toRadians(getHFoV() / 2);
	float depth = (float) (width / Math.tan(fov));

	targetPosition.set(center.cpy().scl(1, 1, 0).add(0, 0, sceneBounds[0].z + depth));
	return () -> {
	    orthoCamera.viewportWidth = width * 2f;
	    orthoCamera.viewportHeight = ((float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth()) * orthoCamera
		    .viewportWidth;
	    orthoCamera.zoom = 1;
	    orthoCamera.up.set(0, 1, 0);
	    orthoCamera.position.set(targetPosition);
	    orthoCamera.lookAt(targetPosition.cpy().add(0, 0, -1));
	    orthoCamera.update();
	    currentCamera = orthoCamera;
	};
    }

    /**
     * @return the currentCamera
     */
    public Camera getCurrentCamera() {
	return currentCamera;
    }

    /**
     * @param currentCamera the currentCamera to set
     */
    public void setCurrentCamera(Camera currentCamera) {
	// Passing the camera already in use does nothing and sends no event.
	if (currentCamera != this.currentCamera) {
	    this.currentCamera = currentCamera;
	    if (currentCamera != orthoCamera) // Perspective camera is set
	    {
		// Returning to perspective restores the orthographic defaults so the next switch starts
		// from a known framing.
		resetOrthographicCamera();
	    }
	    EventDriver.getDriver().deliverEvent(new Event(SceneEvent.CAMERA_MODE_CHANGED.name(), currentCamera));
	}
    }

    /**
     * Held opposing keys cancel out; each call moves 1 unit vertically or laterally and 0.5
     * forward.
     */
    public void keyPressed() {
	if (Gdx.input.isKeyPressed(Input.Keys.UP)) {
	    moveVertically(1);
	}
	if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
	    moveVertically(-1);
	}

	if (Gdx.input.isKeyPressed(Input.Keys.Q)) {
	    moveLaterally(1);
	}
	if (Gdx.input.isKeyPressed(Input.Keys.D)) {
	    moveLaterally(-1);
	}

	if (Gdx.input.isKeyPressed(Input.Keys.Z)) {
	    moveForward(.5f);
	}
	if (Gdx.input.isKeyPressed(Input.Keys.S)) {
	    moveForward(-0.5f);
	}

    }

    @Override
    public boolean keyDown(int keycode) {
	// Camera control shortcuts

	if (keycode == Input.Keys.MINUS) {
	    // Minus widens the field of view by 10 percent and plus narrows it by 10 percent.
	    adjustFiledOfView(1.1f);
	}
	if (keycode == Input.Keys.PLUS) {
	    adjustFiledOfView(0.9f);
	}

	// Numpad 8, 4, 6 and 5 select front, left, right and top; returning true consumes every
	// key-down.
	if (keycode == Input.Keys.NUMPAD_8) {
	    this.setToOrtho(Vector3.Z.cpy().scl(-1));
	}
	if (keycode == Input.Keys.NUMPAD_4) {
	    this.setToOrtho(Vector3.X.cpy().scl(-1));
	}
	if (keycode == Input.Keys.NUMPAD_6) {
	    this.setToOrtho(Vector3.X.cpy());
	}
	if (keycode == Input.Keys.NUMPAD_5) {
	    this.setToOrtho(Vector3.Y.cpy().scl(-1));
	}
	return true;

    }

    @Override
    public boolean keyUp(int keycode) {
	return true;
    }

    @Override
    public boolean keyTyped(char character) {
	return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {

	// Any button press takes keyboard focus away from other widgets.
	EventDriver.getDriver().deliverEvent(new Event(SceneEvent.CLEAR_KEYBOARD_FOCUS.name(), null));

	if (button == Input.Buttons.MIDDLE) {
	    long instant = System.currentTimeMillis();
	    doubleClick = false;
	    // Presses at 1000 and 1300 ms are 300 ms apart, under 400, so they count as a double
	    // click.
	    if (instant - lastClickDate < 400) {
		doubleClick = true;
	    }
	    lastClickDate = instant;
	    if (currentCamera == orthoCamera && doubleClick) {
		// A middle double-click only acts in orthographic mode, going back to perspective and
		// unhiding everything.
		this.setCurrentCamera(camera);
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.UNHIDE_ALL.name(), null));
	    }
	} else if (button == Input.Buttons.RIGHT && (currentCamera == orthoCamera)) {
	    HashMap<String, Object> eventInfo = new HashMap<>();
	    // Location is sent with y measured from the bottom of the screen, matching tmpLocation.
	    eventInfo.put("location", new Vector2(screenX, Gdx.graphics.getHeight() - screenY));
	    eventInfo.put("object", isolatedObject);
	    eventInfo.put("content", 0);
	    EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_RIGHT_CLICK.name(), eventInfo));
	}

	tmpLocation.set(screenX, Gdx.graphics.getHeight() - screenY);
	// Returning false lets other input processors see the press as well.
	return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
	return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
	tmpDrag.set(screenX, Gdx.graphics.getHeight() - screenY);
	// Previous minus current, so the view moves against the drag direction.
	Vector2 mvm = tmpLocation.cpy().sub(tmpDrag);
	float coef = UserPreference.getPreference().getScenePreferences().getCameraSensitivity() / 50f;
	// A sensitivity of 50 gives coef 1, a horizontal speed of 10 and a vertical speed of 1.
	Vector2 speed = new Vector2(coef * 10f, coef);
	// Only the dominant axis acts: for a delta of (-5,2) the right button pans by -5 and the
	// middle button orbits by -50.
	if (Math.abs(mvm.x) > Math.abs(mvm.y)) {
	    if (Gdx.input.isButtonPressed(Input.Buttons.RIGHT)) {
		moveLaterally(speed.x * mvm.x * 0.1f);
	    }
	    if (Gdx.input.isButtonPressed(Input.Buttons.MIDDLE)) {
		orbit(speed.x * mvm.x);
	    }
	} else {
	    if (Gdx.input.isButtonPressed(Input.Buttons.RIGHT)) {
		moveVertically(speed.y * mvm.y * 0.1f);
	    }
	    if (Gdx.input.isButtonPressed(Input.Buttons.MIDDLE)) {
		tild(speed.y * mvm.y);
	    }
	}
	tmpLocation.set(tmpDrag);
	return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
	// Cached so scrolled can zoom toward the cursor; the coordinates are also posted as a status
	// message.
	realWorldPoint.set(ScreenUtilities.getRealWorldPoint(screenX, screenY, currentCamera));
	EventDriver.getDriver().deliverEvent(SceneEvent.MSG,
		String.format("X: %.3f, Y: %.3f, Z: %.3f", realWorldPoint.x, realWorldPoint.y, realWorldPoint.z));
	return false;
    }

    @Override
    public boolean scrolled(int amount) {
	// With left shift held the scroll is passed on unhandled.
	if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)) {
	    return false;
	}
	if (currentCamera == orthoCamera) {
	    // Each notch scales zoom by 1.1 or 0.9 by the sign of amount, clamped to 0.01..100; zoom 1
	    // and amount 1 give 1.1.
	    float newZoom = orthoCamera.zoom *= (1f + (0.1f * Math.signum(amount)));
	    newZoom = Math.min(Math.max(0.01f, newZoom), 100);
	    orthoCamera.zoom = newZoom;
	    Vector3 translation = realWorldPoint.cpy().sub(orthoCamera.position);

	    // Removing the component along the view direction keeps the camera on its viewing plane
	    // while it shifts 10 percent toward the cursor point.
	    float d = translation.dot(orthoCamera.direction);
	    translation.sub(orthoCamera.direction.cpy().scl(d));
	    orthoCamera.position.add(translation.scl(0.1f, 0.1f, 0.1f));
	    orthoCamera.update();
	    EventDriver.getDriver().deliverEvent(new Event(SceneEvent.CAMERA_CHANGED.name(), null));
	} else {
	    // In perspective mode scrolling moves along the view direction instead of zooming.
	    moveForward(-amount);
	}
	return true;
    }

    @Override
    public void handle(Event event) {
	// Enum valueOf throws IllegalArgumentException for a topic with no SceneEvent constant.
	SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
	switch (sceneEvent) {
	case ISOLATE_OBJECT:
	    setToProjectionAgainst(event.getData(), false);
	    break;
	default:
	    break;
	}
    }

    public void setToProjectionAgainst(Object data, boolean offScreenMode) {
	if (data instanceof Object3D) {
	    isolatedObject = (Object3D) data;
	    RotatedBoundingBox bbox = isolatedObject.getRotatedBoundingBox();
	    Quad mostFacing = null;
	    float maxDot = 0;
	    // Picks the side whose outward normal has the largest positive dot with the unit vector
	    // toward the camera; if no side faces the camera, the method returns with only
	    // isolatedObject changed.
	    for (Quad quad : bbox.getSides()) { // Most facing quad to the camera
		Vector3 quadToCamera = this.getCurrentCamera().position.cpy().sub(quad.getCenter()).nor();
		float dot = quad.getNormal().dot(quadToCamera);
		if (dot > 0 && dot > maxDot) {
		    mostFacing = quad;
		    maxDot = dot;
		}
	    }
	    if (mostFacing == null) {
		return;
	    }
	    Vector3[] faceCorner = mostFacing.getVertices();
	    // Edges from the first vertex give the face's width and height.
	    Vector3 T = faceCorner[1].cpy().sub(faceCorner[0]);
	    Vector3 B = faceCorner[2].cpy().sub(faceCorner[0]);

	    float width = T.len();
	    float height = B.len();

	    float viewportWidth = width * 1.5f;

	    // Only off-screen mode resizes the viewport, to 1.5 times the face width with the face's
	    // aspect; a 2 by 1 face gives 3 by 1.5.
	    if (offScreenMode) {
		orthoCamera.viewportWidth = viewportWidth;
		orthoCamera.viewportHeight = (viewportWidth * height) / width;
	    }

	    // Set the camera anywhere on the vector starting from center of the face and in
	    // the direction of normal
	    Vector3 cameraPosition = mostFacing.getCenter().cpy().add(mostFacing.getNormal().cpy().scl(2));
	    // An upward-facing side would make +Y parallel to the view direction, so -Z is used as up
	    // instead.
	    if (mostFacing.getNormal().epsilonEquals(Vector3.Y, 0.001f)) {
		orthoCamera.up.set(0, 0, -1);
	    } else {
		orthoCamera.up.set(0, 1, 0);
	    }
	    orthoCamera.position.set(cameraPosition);
	    orthoCamera.lookAt(isolatedObject.getPosition().cpy());
	    orthoCamera.update();
	    // The switch and its event come only after the orthographic camera is positioned, then the
	    // chosen face is isolated in the room.
	    this.setCurrentCamera(orthoCamera);
	    Room3DController.getInstance().isolateObject(mostFacing);
	}

    }

    /**
     * @return the orthoCamera
     */
    public OrthographicCamera getOrthoCamera() {
	return orthoCamera;
    }

    public boolean isOrtho() {
	// Identity test, so a different orthographic camera passed to setCurrentCamera reports false.
	if (currentCamera == orthoCamera) {
	    return true;
	}
	return false;
    }

}
