package geometry;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

/**
 * A box given by its center, its dimensions and a rotation around its center.
 * Corner ijk is at the minimum (0) or maximum (1) of the local x, y and z axes.
 */
public class Box {
	private final Vector3 center = new Vector3();
	private final Vector3 dimensions = new Vector3();
	private final Quaternion rotation = new Quaternion();

	public Box(Vector3 center, Vector3 dimensions) {
		this.center.set(center);
		this.dimensions.set(dimensions);
	}

	public Vector3 getCenter() {
		return center.cpy();
	}

	public Vector3 getDimensions() {
		return dimensions.cpy();
	}

	public void setRotation(Quaternion rotation) {
		this.rotation.set(rotation);
	}

	private Vector3 corner(int i, int j, int k) {
		Vector3 local = new Vector3((i - 0.5f) * dimensions.x, (j - 0.5f) * dimensions.y, (k - 0.5f) * dimensions.z);
		return rotation.transform(local).add(center);
	}

	public Vector3 getCorner000() {
		return corner(0, 0, 0);
	}

	public Vector3 getCorner001() {
		return corner(0, 0, 1);
	}

	public Vector3 getCorner010() {
		return corner(0, 1, 0);
	}

	public Vector3 getCorner011() {
		return corner(0, 1, 1);
	}

	public Vector3 getCorner100() {
		return corner(1, 0, 0);
	}

	public Vector3 getCorner101() {
		return corner(1, 0, 1);
	}

	public Vector3 getCorner110() {
		return corner(1, 1, 0);
	}

	public Vector3 getCorner111() {
		return corner(1, 1, 1);
	}

	/**
	 * The boxes that fill this box once the inner box is taken out (both in the same frame):
	 * two slabs along x, then two along y between them, then two along z in the middle.
	 */
	public ArrayList<Box> extract(Box inner) {
		Vector3 min = center.cpy().mulAdd(dimensions, -0.5f), max = center.cpy().mulAdd(dimensions, 0.5f);
		Vector3 imin = inner.center.cpy().mulAdd(inner.dimensions, -0.5f), imax = inner.center.cpy().mulAdd(inner.dimensions, 0.5f);
		imin.set(Math.max(imin.x, min.x), Math.max(imin.y, min.y), Math.max(imin.z, min.z));
		imax.set(Math.min(imax.x, max.x), Math.min(imax.y, max.y), Math.min(imax.z, max.z));
		ArrayList<Box> boxes = new ArrayList<>();
		add(boxes, new Vector3(min.x, min.y, min.z), new Vector3(imin.x, max.y, max.z));
		add(boxes, new Vector3(imax.x, min.y, min.z), new Vector3(max.x, max.y, max.z));
		add(boxes, new Vector3(imin.x, min.y, min.z), new Vector3(imax.x, imin.y, max.z));
		add(boxes, new Vector3(imin.x, imax.y, min.z), new Vector3(imax.x, max.y, max.z));
		add(boxes, new Vector3(imin.x, imin.y, min.z), new Vector3(imax.x, imax.y, imin.z));
		add(boxes, new Vector3(imin.x, imin.y, imax.z), new Vector3(imax.x, imax.y, max.z));
		return boxes;
	}

	private void add(ArrayList<Box> boxes, Vector3 min, Vector3 max) {
		Vector3 dims = max.cpy().sub(min);
		if (dims.x > 1e-6f && dims.y > 1e-6f && dims.z > 1e-6f) {
			Box box = new Box(min.cpy().add(max).scl(0.5f), dims);
			box.setRotation(rotation);
			boxes.add(box);
		}
	}
}
