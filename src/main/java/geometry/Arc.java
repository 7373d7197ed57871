/*
 * Represents an arc by its center, its two end points and a winding sign. calculateVertices
 * rebuilds the cached polyline of segments + 1 points, taking the radius from v0 and pulling v1
 * onto that circle. Drawing, projection and selection all read that cache. Every mutator in the
 * class recalculates, but code that moves v0 or v1 through the returned references must call
 * calculateVertices itself; draw always does.
 */
package geometry;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

/**
 * An arc of circle from v0 to v1 around a center; a full circle when v0 and v1 coincide.
 * The end points are the arc's joints: moving them changes the arc on the next calculateVertices().
 */
public class Arc implements Shape {
	private final Vector2 center = new Vector2();
	private final Vector2 v0 = new Vector2();
	private final Vector2 v1 = new Vector2();
	/**
	 * The radius is worked out again on each recalculation as the distance from v0 to the center,
	 * so setting it directly lasts only until the next calculateVertices.
	 */
	private float radius;
	/**
	 * The sign of the winding picks the direction of the sweep: positive sweeps toward increasing
	 * angles.
	 */
	private int winding = 1;
	/**
	 * 32 segments give 33 vertices, and the first and last lie on v0 and v1.
	 */
	private int segments = 32;
	private final ArrayList<Vector2> vertices = new ArrayList<>();

	public Arc(Vector2 center, float radius) {
		this.center.set(center);
		this.radius = radius;
		// A new arc starts as a full circle whose two end points both sit at angle 0.
		v0.set(center.x + radius, center.y);
		v1.set(v0);
		calculateVertices();
	}

	/** start angle in radians */
	private float startAngle() {
		return MathUtils.atan2(v0.y - center.y, v0.x - center.x);
	}

	/** swept angle in radians, signed by the winding */
	private float sweep() {
		// End points that coincide within 1e-4 mean a full turn rather than an empty arc.
		if (v0.epsilonEquals(v1, 1e-4f)) {
			return winding * MathUtils.PI2;
		}
		float a = MathUtils.atan2(v1.y - center.y, v1.x - center.x) - startAngle();
		// The difference is brought into (0, 2π] for positive winding or [-2π, 0) for negative
		// winding. For example, a start at 0 and an end at -π/2 with winding 1 gives 3π/2, three
		// quarters of a turn.
		if (winding > 0) {
			while (a <= 0) a += MathUtils.PI2;
		} else {
			while (a >= 0) a -= MathUtils.PI2;
		}
		return a;
	}

	public void calculateVertices() {
		radius = v0.dst(center);
		// keep v1 on the circle
		if (!v1.epsilonEquals(center, 1e-6f)) {
			// v1 is moved along its own direction from the center, so dragging v0 outward moves v1
			// out by the same radius. This is skipped when v1 sits on the center, where no
			// direction exists.
			v1.sub(center).nor().scl(radius).add(center);
		}
		vertices.clear();
		float start = startAngle();
		float sweep = sweep();
		for (int i = 0; i <= segments; i++) {
			float a = start + sweep * i / segments;
			vertices.add(new Vector2(center.x + radius * MathUtils.cos(a), center.y + radius * MathUtils.sin(a)));
		}
	}

	public Vector2 getV0() {
		return v0;
	}

	public Vector2 getV1() {
		return v1;
	}

	public Vector2 getCenter() {
		return center;
	}

	@Override
	public void draw(ShapeRenderer renderer, Color color) {
		calculateVertices();
		// The renderer is only begun and ended here when no batch is open, so the arc can also
		// draw inside a caller's batch.
		boolean begun = !renderer.isDrawing();
		if (begun) {
			renderer.begin(ShapeRenderer.ShapeType.Filled);
		}
		renderer.setColor(color);
		for (int i = 0; i < vertices.size() - 1; i++) {
			renderer.rectLine(vertices.get(i), vertices.get(i + 1), 5);
		}
		// The colour is left black afterwards, whatever colour the arc was drawn in.
		renderer.setColor(Color.BLACK);
		if (begun) {
			renderer.end();
		}
	}

	/** the whole circle, as a thin outline */
	public void drawCircle(ShapeRenderer renderer) {
		boolean begun = !renderer.isDrawing();
		if (begun) {
			renderer.begin(ShapeRenderer.ShapeType.Line);
		}
		renderer.circle(center.x, center.y, radius, 64);
		if (begun) {
			renderer.end();
		}
	}

	@Override
	public ArrayList<Vector2> getVertices() {
		// The cache is only empty before the first calculation, so this fills it lazily.
		if (vertices.isEmpty()) {
			calculateVertices();
		}
		return vertices;
	}

	@Override
	public Vector2 getlastVertex() {
		ArrayList<Vector2> v = getVertices();
		// The last vertex is the v1 end of the sweep.
		return v.get(v.size() - 1);
	}

	@Override
	public void scale(Vector2 scale) {
		center.scl(scale);
		v0.scl(scale);
		v1.scl(scale);
		calculateVertices();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Arc cpy() {
		// The constructor computes vertices from its default end points, which the copied v0, v1
		// and winding then replace before the final recalculation.
		Arc arc = new Arc(center, radius);
		arc.v0.set(v0);
		arc.v1.set(v1);
		arc.winding = winding;
		arc.calculateVertices();
		return arc;
	}

	@Override
	public float distanceTo(Vector2 p) {
		return p.dst(projectPoint(p));
	}

	@Override
	public Vector2 projectPoint(Vector2 p) {
		Vector2 nearest = null;
		ArrayList<Vector2> v = getVertices();
		for (int i = 0; i < v.size() - 1; i++) {
			Vector2 a = v.get(i), b = v.get(i + 1);
			Vector2 ab = b.cpy().sub(a);
			// The projection is clamped to the segment, and a zero-length segment projects to its
			// start.
			float t = ab.len2() == 0 ? 0 : MathUtils.clamp(p.cpy().sub(a).dot(ab) / ab.len2(), 0, 1);
			Vector2 q = a.cpy().mulAdd(ab, t);
			if (nearest == null || q.dst2(p) < nearest.dst2(p)) {
				nearest = q;
			}
		}
		// The result is the closest point over all segments.
		return nearest;
	}

	@Override
	public Object select(Vector2 point) {
		// The end points are tested before the curve, each within 10 units, and v0 wins when both
		// are that close.
		if (v0.dst(point) < 10) {
			return v0;
		}
		if (v1.dst(point) < 10) {
			return v1;
		}
		return distanceTo(point) < 10 ? this : null;
	}

	@Override
	public int getWinding() {
		return winding;
	}

	@Override
	public void setWinding(int winding) {
		// Only a change of sign acts, and 0 never does. Swapping the end points while reversing
		// the direction keeps the same points: from v1 to v0 one way covers what v0 to v1 covered
		// the other way.
		if (winding * this.winding < 0) {
			// same points, run the other way
			Vector2 tmp = v0.cpy();
			v0.set(v1);
			v1.set(tmp);
			this.winding = winding > 0 ? 1 : -1;
			calculateVertices();
		}
	}

	@Override
	public void translate(Vector2 translation) {
		center.add(translation);
		v0.add(translation);
		v1.add(translation);
		calculateVertices();
	}

	@Override
	public void transform(Matrix4 transform) {
		Vector3 tmp = new Vector3();
		for (Vector2 p : new Vector2[] { center, v0, v1 }) {
			// The point is lifted to z = 0 so the whole 4×4 matrix applies, translation included,
			// and then only x and y are kept.
			tmp.set(p, 0).mul(transform);
			p.set(tmp.x, tmp.y);
		}
		calculateVertices();
	}
}
