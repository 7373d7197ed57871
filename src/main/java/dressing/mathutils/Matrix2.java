package dressing.mathutils;

import com.badlogic.gdx.math.Vector2;

/** a 2x2 matrix, values in row order: (a b; c d) */
public class Matrix2 {
	private final float[] val = new float[4];

	public Matrix2(float[] values) {
		System.arraycopy(values, 0, val, 0, 4);
	}

	public Matrix2 cpy() {
		return new Matrix2(val);
	}

	public float det() {
		return val[0] * val[3] - val[1] * val[2];
	}

	/** inverts this matrix; a singular one (parallel lines) gets non-finite values, which no segment contains */
	public Matrix2 inv() {
		float det = det();
		float a = val[0];
		val[0] = val[3] / det;
		val[1] = -val[1] / det;
		val[2] = -val[2] / det;
		val[3] = a / det;
		return this;
	}

	/** the product of this matrix by the column vector, as a new vector */
	public Vector2 mul(Vector2 v) {
		return new Vector2(val[0] * v.x + val[1] * v.y, val[2] * v.x + val[3] * v.y);
	}
}
