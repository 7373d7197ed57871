package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Sens d'un percage selon les axes de la piece.
 */
public enum Direction {
	XPLUS(1, 0, 0), XMINUS(-1, 0, 0), YPLUS(0, 1, 0), YMINUS(0, -1, 0), ZPLUS(0, 0, 1), ZMINUS(0, 0, -1);

	private final int x;
	private final int y;
	private final int z;

	Direction(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3 toVector() {
		return new Vector3(x, y, z);
	}

	/**
	 * La direction la plus proche du vecteur donne (sa composante dominante).
	 */
	public static Direction fromVector(Vector3 v) {
		float ax = Math.abs(v.x);
		float ay = Math.abs(v.y);
		float az = Math.abs(v.z);
		if (ax >= ay && ax >= az) {
			return v.x >= 0 ? XPLUS : XMINUS;
		}
		if (ay >= az) {
			return v.y >= 0 ? YPLUS : YMINUS;
		}
		return v.z >= 0 ? ZPLUS : ZMINUS;
	}
}
