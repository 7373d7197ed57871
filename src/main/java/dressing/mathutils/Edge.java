package dressing.mathutils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import geometry.Shape;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A segment from v0 to v1. The end points are kept as given (shared with the polygon they come from).
 */
public class Edge implements Shape {
	private Vector2 v0;
	private Vector2 v1;
	private boolean selected;
	private int winding = 1;

	public Edge() {
		this(new Vector2(), new Vector2());
	}

	public Edge(Vector2 v0, Vector2 v1) {
		this.v0 = v0;
		this.v1 = v1;
	}

	public Vector2 getV0() {
		return v0;
	}

	public void setV0(Vector2 v0) {
		this.v0 = v0;
	}

	public Vector2 getV1() {
		return v1;
	}

	public void setV1(Vector2 v1) {
		this.v1 = v1;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** v1 - v0 */
	public Vector2 getDirector() {
		return v1.cpy().sub(v0);
	}

	public float getLength() {
		return v0.dst(v1);
	}

	public Vector2 getMiddle() {
		return v0.cpy().add(v1).scl(0.5f);
	}

	/** the unit vector at the left of the direction (counter-clockwise) */
	public Vector2 getNormal() {
		return getDirector().rotate90(1).nor();
	}

	/** the angle of the direction, in degrees */
	public float getRotation() {
		return getDirector().angle();
	}

	/** the perpendicular bisector: from the middle, along the normal */
	public Edge getMedian() {
		Vector2 middle = getMiddle();
		return new Edge(middle, middle.cpy().add(getNormal()));
	}

	public boolean hasVertex(Vector2 point) {
		return v0.epsilonEquals(point, 0.01f) || v1.epsilonEquals(point, 0.01f);
	}

	/** whether the point is on the segment: its distances to both ends add up to the length, within precision */
	public boolean contains(Vector2 point, float precision) {
		return Math.abs(point.dst(v0) + point.dst(v1) - getLength()) < precision;
	}

	/** whether both segments cross; the crossing point is put in intersection */
	public boolean intersects(Edge other, Vector2 intersection) {
		return Intersector.intersectSegments(v0, v1, other.v0, other.v1, intersection);
	}

	/**
	 * @param oriented when false, the same segment run the other way is equal too
	 */
	public boolean epsilonEquals(Edge other, float epsilon, boolean oriented) {
		if (v0.epsilonEquals(other.v0, epsilon) && v1.epsilonEquals(other.v1, epsilon)) {
			return true;
		}
		return !oriented && v0.epsilonEquals(other.v1, epsilon) && v1.epsilonEquals(other.v0, epsilon);
	}

	public boolean equals(Edge other, float epsilon, boolean oriented) {
		return epsilonEquals(other, epsilon, oriented);
	}

	@Override
	public void draw(ShapeRenderer renderer, Color color) {
		boolean begun = !renderer.isDrawing();
		if (begun) {
			renderer.begin(ShapeRenderer.ShapeType.Filled);
		}
		renderer.setColor(selected ? Color.ORANGE : color);
		renderer.rectLine(v0, v1, 5);
		renderer.setColor(Color.BLACK);
		if (begun) {
			renderer.end();
		}
	}

	@Override
	public ArrayList<Vector2> getVertices() {
		return new ArrayList<>(Arrays.asList(v0, v1));
	}

	@Override
	public Vector2 getlastVertex() {
		return v1;
	}

	@Override
	public void scale(Vector2 scale) {
		v0.scl(scale);
		v1.scl(scale);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Edge cpy() {
		Edge edge = new Edge(v0.cpy(), v1.cpy());
		edge.selected = selected;
		return edge;
	}

	@Override
	public float distanceTo(Vector2 p) {
		return p.dst(projectPoint(p));
	}

	/** the nearest point of the segment */
	@Override
	public Vector2 projectPoint(Vector2 p) {
		Vector2 d = getDirector();
		float t = d.len2() == 0 ? 0 : MathUtils.clamp(p.cpy().sub(v0).dot(d) / d.len2(), 0, 1);
		return v0.cpy().mulAdd(d, t);
	}

	/** the end point near (10) the point, else this edge if it is near, else null */
	@Override
	public Object select(Vector2 point) {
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

	/** the opposite winding runs the edge the other way */
	@Override
	public void setWinding(int winding) {
		if (winding * this.winding < 0) {
			Vector2 tmp = v0;
			v0 = v1;
			v1 = tmp;
			this.winding = winding > 0 ? 1 : -1;
		}
	}

	@Override
	public void translate(Vector2 translation) {
		v0.add(translation);
		v1.add(translation);
	}

	@Override
	public void transform(Matrix4 transform) {
		Vector3 tmp = new Vector3();
		for (Vector2 p : new Vector2[] { v0, v1 }) {
			tmp.set(p, 0).mul(transform);
			p.set(tmp.x, tmp.y);
		}
	}

	@Override
	public String toString() {
		return "Edge[" + v0 + " -> " + v1 + "]";
	}
}
