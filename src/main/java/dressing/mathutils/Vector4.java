package dressing.mathutils;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/** a homogeneous vector: w = 0 for a direction, 1 for a point */
public class Vector4 {
	public float x, y, z, w;

	public Vector4() {
	}

	public Vector4(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public Vector4(Vector3 v, float w) {
		set(v.x, v.y, v.z, w);
	}

	public Vector4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Vector4 cpy() {
		return new Vector4(x, y, z, w);
	}

	public Vector4 scl(float sx, float sy, float sz, float sw) {
		return set(x * sx, y * sy, z * sz, w * sw);
	}

	public Vector3 xyz() {
		return new Vector3(x, y, z);
	}

	/** the x, y, z of the matrix times this vector (a direction is not moved by the translation) */
	public Vector3 mul(Matrix4 matrix) {
		float[] m = matrix.val;
		return new Vector3(m[Matrix4.M00] * x + m[Matrix4.M01] * y + m[Matrix4.M02] * z + m[Matrix4.M03] * w,
				m[Matrix4.M10] * x + m[Matrix4.M11] * y + m[Matrix4.M12] * z + m[Matrix4.M13] * w,
				m[Matrix4.M20] * x + m[Matrix4.M21] * y + m[Matrix4.M22] * z + m[Matrix4.M23] * w);
	}

	public boolean epsilonEquals(Vector4 other, float epsilon) {
		return other != null && Math.abs(x - other.x) <= epsilon && Math.abs(y - other.y) <= epsilon
				&& Math.abs(z - other.z) <= epsilon && Math.abs(w - other.w) <= epsilon;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + "," + w + ")";
	}
}
