/*
 * Holds a 3D segment by its two end points. The constructor stores the given vectors without
 * copying them, so changing them afterwards moves the segment; the derived values are new vectors.
 */
package org.frs.svg;

import com.badlogic.gdx.math.Vector3;

/** a segment of space from v0 to v1 */
public class LineSegment {
	private final Vector3 v0;
	private final Vector3 v1;

	public LineSegment(Vector3 v0, Vector3 v1) {
		this.v0 = v0;
		this.v1 = v1;
	}

	public Vector3 getV0() {
		return v0;
	}

	public Vector3 getV1() {
		return v1;
	}

	/** v1 - v0, of length one when normalized */
	public Vector3 getDir(boolean normalized) {
		Vector3 dir = v1.cpy().sub(v0);
		return normalized ? dir.nor() : dir;
	}

	public Vector3 getCenter() {
		return v0.cpy().add(v1).scl(0.5f);
	}

	public float len() {
		return v0.dst(v1);
	}

	/**
	 * Squared length, cheaper than len when only comparing lengths.
	 */
	public float getLen2() {
		return v0.dst2(v1);
	}

	/**
	 * epsilonEquals compares each coordinate separately, so an end matches when x, y and z each
	 * differ from the point by at most epsilon.
	 */
	public boolean startOrEndWith(Vector3 point, float epsilon) {
		return v0.epsilonEquals(point, epsilon) || v1.epsilonEquals(point, epsilon);
	}
}
