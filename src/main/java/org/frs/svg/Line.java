package org.frs.svg;

import com.badlogic.gdx.math.Vector3;

/**
 * An infinite line of space: a point and a direction. Two lines are equal when they are the same line of space.
 */
public class Line {
	private static final float EPSILON = 1e-3f;

	private final Vector3 origin;
	private final Vector3 direction;

	public Line(Vector3 origin, Vector3 direction) {
		this.origin = origin.cpy();
		this.direction = direction.cpy().nor();
	}

	public Vector3 getOrigin() {
		return origin;
	}

	public Vector3 getDirection() {
		return direction;
	}

	/**
	 * The shortest distance between both lines; joints receive the nearest point of this line (0) and of the other
	 * (1).
	 */
	public float dst(Line other, Vector3[] joints) {
		Vector3 w = origin.cpy().sub(other.origin);
		float b = direction.dot(other.direction);
		float d = direction.dot(w), e = other.direction.dot(w);
		float denominator = 1 - b * b;
		float s, t;
		if (denominator < EPSILON * EPSILON) {
			// parallel: any point of this line
			s = 0;
			t = e;
		} else {
			s = (b * e - d) / denominator;
			t = (e - b * d) / denominator;
		}
		Vector3 p0 = origin.cpy().mulAdd(direction, s);
		Vector3 p1 = other.origin.cpy().mulAdd(other.direction, t);
		if (joints != null) {
			joints[0] = p0;
			joints[1] = p1;
		}
		return p0.dst(p1);
	}

	public boolean contains(Vector3 point) {
		return point.cpy().sub(origin).crs(direction).len() < EPSILON;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Line)) {
			return false;
		}
		Line other = (Line) obj;
		return direction.isCollinear(other.direction, EPSILON) || direction.isCollinearOpposite(other.direction, EPSILON)
				? contains(other.origin)
				: false;
	}

	/** equal lines may be given by different points: they all share one hash */
	@Override
	public int hashCode() {
		return 0;
	}
}
