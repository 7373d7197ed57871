package org.frs.svg;

import com.badlogic.gdx.math.Vector3;

/** a triangle of space */
public class Triangle {
	private static final float EPSILON = 1e-5f;

	private final Vector3[] vertices;

	public Triangle(Vector3 v0, Vector3 v1, Vector3 v2) {
		vertices = new Vector3[] { v0, v1, v2 };
	}

	public Vector3[] getVertices() {
		return vertices;
	}

	/**
	 * Whether the point, taken in the plane of the triangle, is inside it.
	 *
	 * @param strict the edges do not count as inside
	 */
	public boolean contains(Vector3 point, boolean strict) {
		Vector3 a = vertices[1].cpy().sub(vertices[0]);
		Vector3 b = vertices[2].cpy().sub(vertices[0]);
		Vector3 n = a.cpy().crs(b);
		// The squared length of the normal is (2 × area)². Below EPSILON² the triangle is taken as
		// flat and contains nothing.
		float denominator = n.len2();
		if (denominator < EPSILON * EPSILON) {
			return false;
		}
		Vector3 p = point.cpy().sub(vertices[0]);
		// u and v are the weights of the second and third vertex. The second vertex itself gives u
		// = 1, v = 0.
		float u = p.cpy().crs(b).dot(n) / denominator;
		float v = a.cpy().crs(p).dot(n) / denominator;
		// Strict makes the margin negative, so points within EPSILON of an edge count as outside.
		float margin = strict ? -EPSILON : EPSILON;
		return u >= -margin && v >= -margin && u + v <= 1 + margin;
	}

	/** whether both triangles share a point: an edge of one crosses the other */
	public boolean intersect(Triangle other) {
		// Tested both ways, since in some layouts only the other triangle's edges reach this one.
		return crossedBy(other) || other.crossedBy(this);
	}

	private boolean crossedBy(Triangle other) {
		Plane plane = new Plane(vertices[0], vertices[1], vertices[2]);
		for (int i = 0; i < 3; i++) {
			Vector3 p = other.vertices[i], q = other.vertices[(i + 1) % 3];
			float dp = plane.distance(p), dq = plane.distance(q);
			if (Math.abs(dp) < EPSILON && Math.abs(dq) < EPSILON) {
				// edge in the plane: one of its points inside, or it crosses an edge of this triangle
				if (contains(p, false) || contains(q, false) || crossesEdges(p, q)) {
					return true;
				}
			} else if (dp * dq <= 0) {
				Vector3 hit = p.cpy().lerp(q, dp / (dp - dq));
				if (contains(hit, false)) {
					return true;
				}
			}
		}
		return false;
	}

	/** for a segment in the plane of the triangle: whether it crosses one of its edges */
	private boolean crossesEdges(Vector3 p, Vector3 q) {
		Vector3 n = vertices[1].cpy().sub(vertices[0]).crs(vertices[2].cpy().sub(vertices[0]));
		for (int i = 0; i < 3; i++) {
			Vector3 a = vertices[i], b = vertices[(i + 1) % 3];
			Vector3 ab = b.cpy().sub(a);
			float s1 = ab.cpy().crs(p.cpy().sub(a)).dot(n), s2 = ab.cpy().crs(q.cpy().sub(a)).dot(n);
			// The tolerance grows with the edge and the normal lengths, so it stays relative to
			// the triangle's size.
			float scale = EPSILON * n.len() * ab.len();
			if (Math.abs(s1) < scale && Math.abs(s2) < scale) {
				// segment on the line of the edge: they cross only if they overlap
				float tp = p.cpy().sub(a).dot(ab), tq = q.cpy().sub(a).dot(ab);
				// The projections are scaled by the edge length, so the edge runs from 0 to
				// ab.len2().
				if (Math.max(tp, tq) >= 0 && Math.min(tp, tq) <= ab.len2()) {
					return true;
				}
				continue;
			}
			Vector3 pq = q.cpy().sub(p);
			float s3 = pq.cpy().crs(a.cpy().sub(p)).dot(n), s4 = pq.cpy().crs(b.cpy().sub(p)).dot(n);
			// Each segment has its ends on both sides of the other, or touching it.
			if (s1 * s2 <= 0 && s3 * s4 <= 0) {
				return true;
			}
		}
		return false;
	}
}
