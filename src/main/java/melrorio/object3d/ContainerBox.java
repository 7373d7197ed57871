package melrorio.object3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Surface;

/** the box around a world object (its position, size and rotation about the vertical axis), with its four sides */
public class ContainerBox {

	private final WorldObject object;
	private final Vector3[] corners = new Vector3[8];
	private Surface face, back, left, right;

	public ContainerBox(WorldObject object) {
		this.object = object;
		for (int i = 0; i < 8; i++)
			corners[i] = new Vector3();
	}

	/** recomputes the corners from the object: corner index bits are x (1), y (2), z (4) */
	public void update() {
		Vector3 dim = object.getRealWorldDimension().xyz();
		Vector3 center = object.getRealWorldPosition();
		Matrix4 transform = new Matrix4().setToTranslation(center).rotate(Vector3.Y, object.getRotation());
		for (int i = 0; i < 8; i++) {
			corners[i].set((i & 1) == 0 ? -dim.x / 2 : dim.x / 2, (i & 2) == 0 ? -dim.y / 2 : dim.y / 2,
					(i & 4) == 0 ? -dim.z / 2 : dim.z / 2).mul(transform);
		}
		face = new Surface(c(4), c(6), c(7), c(5));
		back = new Surface(c(1), c(3), c(2), c(0));
		left = new Surface(c(0), c(2), c(6), c(4));
		right = new Surface(c(5), c(7), c(3), c(1));
	}

	private Vector3 c(int i) {
		return corners[i].cpy();
	}

	public Vector3[] getCorners() {
		return corners;
	}

	public Surface getFace() {
		return face;
	}

	public Surface getBack() {
		return back;
	}

	public Surface getLeft() {
		return left;
	}

	public Surface getRight() {
		return right;
	}
}
