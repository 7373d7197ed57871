package geometry;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

/**
 * Rings of vertices for swept shapes (tubes along curves).
 */
public class ShapeBuilder {

	/** vertices of a circle around the origin, in the plane normal to the given direction */
	public static ArrayList<Vector3> getCircleVertices(Vector3 normal, float radius, int segments) {
		segments = Math.max(segments, 3);
		Vector3 n = normal.cpy().nor();
		Vector3 u = Math.abs(n.y) < 0.99f ? Vector3.Y.cpy().crs(n).nor() : Vector3.X.cpy().crs(n).nor();
		Vector3 v = n.cpy().crs(u).nor();
		ArrayList<Vector3> ring = new ArrayList<>(segments);
		for (int i = 0; i < segments; i++) {
			float a = MathUtils.PI2 * i / segments;
			ring.add(u.cpy().scl(radius * MathUtils.cos(a)).mulAdd(v, radius * MathUtils.sin(a)));
		}
		return ring;
	}

	/** copies of a ring (centred on the origin) turned so that its plane is normal to the new direction */
	public static ArrayList<Vector3> rotateCircleVertices(ArrayList<Vector3> ring, Vector3 normal) {
		ArrayList<Vector3> rotated = new ArrayList<>(ring.size());
		Vector3 ringNormal = ring.get(0).cpy().crs(ring.get(ring.size() / 4)).nor();
		Quaternion q = new Quaternion().setFromCross(ringNormal, normal.cpy().nor());
		for (Vector3 vertex : ring) {
			rotated.add(q.transform(vertex.cpy()));
		}
		return rotated;
	}
}
