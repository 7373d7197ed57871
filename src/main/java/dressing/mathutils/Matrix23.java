package dressing.mathutils;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/** a 2x3 matrix (a projection from space to a plane), values in row order */
public class Matrix23 {
	private final float[] val = new float[6];

	public Matrix23(float[] values) {
		System.arraycopy(values, 0, val, 0, 6);
	}

	public Vector2 mult(Vector3 v) {
		return new Vector2(val[0] * v.x + val[1] * v.y + val[2] * v.z, val[3] * v.x + val[4] * v.y + val[5] * v.z);
	}
}
