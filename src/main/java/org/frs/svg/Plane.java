package org.frs.svg;

import com.badlogic.gdx.math.Vector3;

/** the plane through three points */
public class Plane {
	private final Vector3 point;
	private final Vector3 normal;

	public Plane(Vector3 a, Vector3 b, Vector3 c) {
		this.point = a.cpy();
		this.normal = b.cpy().sub(a).crs(c.cpy().sub(a)).nor();
	}

	public Vector3 getNormal() {
		return normal;
	}

	/** signed distance, positive on the side of the normal */
	public float distance(Vector3 p) {
		return p.cpy().sub(point).dot(normal);
	}
}
