package melrorio.animation;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.MathUtilities;

import melrorio.object3d.Animation;

/**
 * Makes the animations of the 3D camera: a move to a position, a turn to an orientation (whose y axis is the
 * camera's up and z axis its direction). Each starts from where the camera is when it first runs.
 */
public class CameraAnimator {
	private static CameraAnimator instance;
	private Camera target;

	public static synchronized CameraAnimator getInstance() {
		if (instance == null) {
			instance = new CameraAnimator();
		}
		return instance;
	}

	public void setTarget(Camera camera) {
		this.target = camera;
	}

	public Animation moveTo(Vector3 position, float time) {
		final Camera camera = target;
		final Vector3 end = position.cpy();
		return new Animation(time) {
			private Vector3 start;

			@Override
			protected void apply(float progress) {
				if (camera == null) {
					return;
				}
				if (start == null) {
					start = camera.position.cpy();
				}
				camera.position.set(start).lerp(end, progress);
				camera.update();
			}
		};
	}

	public Animation turnTo(Quaternion orientation, float time) {
		final Camera camera = target;
		final Quaternion end = orientation.cpy().nor();
		return new Animation(time) {
			private Quaternion start;

			@Override
			protected void apply(float progress) {
				if (camera == null) {
					return;
				}
				if (start == null) {
					Vector3 up = camera.up.cpy().nor();
					Vector3 dir = camera.direction.cpy().nor();
					start = MathUtilities.getQuaterionFromBasis(up.cpy().crs(dir).nor(), up, dir).nor();
				}
				Quaternion q = start.cpy().slerp(end, progress);
				camera.direction.set(Vector3.Z).mul(q).nor();
				camera.up.set(Vector3.Y).mul(q).nor();
				camera.update();
			}
		};
	}
}
