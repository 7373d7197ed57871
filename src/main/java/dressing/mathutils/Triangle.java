/*
 * Models a triangle as a scene2d Actor holding three mutable 2D vertices, with geometry built on
 * them: winding, interior angles, bisectors, inscribed and circumscribed circles, point and edge
 * containment, overlap and order-free comparison. Vertices come either from the 2D constructor,
 * which keeps the given vectors, or from stored 3D world coordinates that calculatePlaneCoords
 * projects through a matrix into the plane. Edges are built at construction, while angles,
 * bisectors and the two circles are filled only when their calculate methods run, each calling the
 * step it depends on. Setters and transform write into the vertex vectors rather than replacing
 * them.
 */
package dressing.mathutils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import geometry.Arc;
import geometry.Ray;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Triangle extends Actor {
	/**
	 * Setters and transform write into these objects with set, so anything else holding the same
	 * vectors sees the change.
	 */
	private final Vector2[] vertices = new Vector2[3];
	private Matrix4 worldTransform;
	private final float[] angles = new float[3];
	private final Ray[] bisectors = new Ray[3];
	private Edge[] edges = new Edge[3];
	private Arc circumscribedCircle, incircle;
	/**
	 * Filled only by the Vector3 constructor; stays null for triangles built from Vector2 points.
	 */
	private Vector3[] worldCoords = new Vector3[3];

	/**
	 * Stores the caller's vectors themselves, not copies.
	 */
	public Triangle(final Vector2 v0, final Vector2 v1, final Vector2 v2) {
		vertices[0] = v0;
		vertices[1] = v1;
		vertices[2] = v2;
		calculateEdges();
	}

	public Triangle(final Vector3 v0, final Vector3 v1, final Vector3 v2) {
		worldCoords[0] = v0;
		worldCoords[1] = v1;
		worldCoords[2] = v2;
		// Placeholders at the origin until calculatePlaneCoords writes projected positions into
		// them; the edges below are built from these placeholders.
		vertices[0] = new Vector2();
		vertices[1] = new Vector2();
		vertices[2] = new Vector2();
		calculateEdges();
	}

	/**
	 * It assumes the two edges share a common vertex, if this is not the case it
	 * won't work.
	 * 
	 * @param edge
	 * @param otherEdge
	 * @return a new edge that complements the other two in a triangle
	 */
	public static Edge complement(Edge edge, Edge otherEdge) {
		// Traced on ab and ac: ac's first vertex a matches a vertex of ab, so the else branch
		// takes c as the third vertex and a as the shared one; the loop then keeps b and c, giving
		// edge bc.
		Vector2[] vertices = new Vector2[3];

		vertices[0] = edge.getV0();
		vertices[1] = edge.getV1();

		Vector2 communVertex = null;
		// If otherEdge's first vertex is on neither end of edge, it is the outer vertex and its
		// second vertex is the shared one.
		if (!vertices[0].epsilonEquals(otherEdge.getV0()) && !vertices[1].epsilonEquals(otherEdge.getV0())) {
			vertices[2] = otherEdge.getV0();
			communVertex = otherEdge.getV1();
		} else {
			vertices[2] = otherEdge.getV1();
			communVertex = otherEdge.getV0();
		}

		Vector2[] edgeV = new Vector2[2];
		int counter = 0;

		// Keeps, in vertex order, the two vertices other than the shared one.
		for (int i = 0; i < 3; i++) {
			if (!vertices[i].epsilonEquals(communVertex)) {
				edgeV[counter] = vertices[i];
				counter++;
			}
		}

		return new Edge(edgeV[0], edgeV[1]);
	}

	/**
	 * Swaps v1 and v2 when the sign of the angle from v0→v1 to v0→v2 disagrees with the request:
	 * ccw wants a positive angle, otherwise a negative one; a zero angle leaves the order
	 * unchanged.
	 */
	public void wind(boolean ccw) {
		Vector2 v10 = getV1().cpy().sub(getV0()), v20 = getV2().cpy().sub(getV0());
		float angle = MathUtilities.signedAngle(v10, v20);

		if (ccw && (angle < 0) || (!ccw && (angle > 0))) {
			// A copy is needed because setV1 overwrites the v1 object in place, which would also
			// change an uncopied reference.
			Vector2 bucket = new Vector2(getV1());
			this.setV1(this.getV2());
			this.setV2(bucket);
		}
	}

	public void setV0(Vector2 v) {
		vertices[0].set(v);
	}

	public void setV1(Vector2 v) {
		vertices[1].set(v);
	}

	public void setV2(Vector2 v) {
		vertices[2].set(v);
	}

	/*
	 * the convention is that angle_i is the angle opposite to the i-th edge
	 */
	public void calculateAngles() {
		Vector2 u = getV1().cpy().sub(getV0());
		Vector2 v = getV2().cpy().sub(getV0());
		angles[0] = MathUtilities.calculateUnsignedAngle(u, v);

		u = getV2().cpy().sub(getV1());
		v = getV0().cpy().sub(getV1());
		angles[1] = MathUtilities.calculateUnsignedAngle(u, v);

		u = getV0().cpy().sub(getV2());
		v = getV1().cpy().sub(getV2());
		angles[2] = MathUtilities.calculateUnsignedAngle(u, v);
	}

	/**
	 * The direction at vertex i is the unit vector toward the next vertex, rotated by half the
	 * angle at i; calculateAngles runs first so the half angles match the current vertices.
	 */
	public void calculateBissectors() {
		calculateAngles();
		Vector2 bisectorDir;

		// from vertex 0

		bisectorDir = MathUtilities.rotate(new Vector2(getV1()).sub(getV0()).nor(), angles[0] / 2);
		bisectors[0] = new Ray(getV0(), bisectorDir.cpy());

		// from vertex 1

		bisectorDir = MathUtilities.rotate(new Vector2(getV2()).sub(getV1()).nor(), angles[1] / 2);
		bisectors[1] = new Ray(getV1(), bisectorDir.cpy());

		// from vertex 2

		bisectorDir = MathUtilities.rotate(new Vector2(getV0()).sub(getV2()).nor(), angles[2] / 2);
		bisectors[2] = new Ray(getV2(), bisectorDir.cpy());
	}

	/**
	 * The center is where the bisectors from vertices 0 and 1 meet; the radius is its distance to
	 * its projection onto the line through v0 and v1.
	 */
	public void calculateIncircle() {
		calculateBissectors();

		Vector2 incircleCenter = MathUtilities.getIntersectionPoint(bisectors[0].getUnitaryEdge(),
				bisectors[1].getUnitaryEdge()),

				projected = MathUtilities.projectPoint(incircleCenter, getV0(), getV1());

		incircle = new Arc(incircleCenter, projected.dst(incircleCenter));
	}

	/**
	 * Intersects the lines returned by getMedian for edges v1v2 and v0v2; the radius is the
	 * distance from that point to v1.
	 */
	public void calculateCircumscribedCircle() {
		Edge edge_0 = new Edge(getV1(), getV2()), edge_1 = new Edge(getV0(), getV2());

		Edge m1 = edge_0.getMedian(), m2 = edge_1.getMedian();

		Vector2 circumCenter = MathUtilities.getIntersectionPoint(
				// intersect the medians
				m1, m2);
		circumscribedCircle = new Arc(circumCenter, getV1().cpy().sub(circumCenter).len());
	}

	/**
	 * Angle-sum test: seen from the point, the three edges subtend angles adding to a full turn
	 * when the point is inside, and to less when outside. Example: at the centroid of an
	 * equilateral triangle each angle is 120°, the sum is 360° and the difference 0. Precision is
	 * in the unit of the sum, radians.
	 */
	public boolean contains(Vector2 point, float precision) {
		// vertices moved to have point as origin
		Vector2 p0 = getV0().cpy().sub(point), p1 = getV1().cpy().sub(point), p2 = getV2().cpy().sub(point);
		float a2 = MathUtilities.calculateUnsignedAngle(p0, p1), a1 = MathUtilities.calculateUnsignedAngle(p0, p2),
				a0 = MathUtilities.calculateUnsignedAngle(p2, p1);

		double difference = Math.abs((a0 + a1 + a2) - Math.toRadians(360));

		if (difference > precision)
			return false;
		return true;
	}

	public boolean contains(Vector2 point) {
		return contains(point, 0.001f);
	}

	/**
	 * Compares edge with each of the three edges at a tolerance of 0.0001.
	 */
	public boolean contains(Edge edge) {

		for (Edge edgeX : this.getEdges()) {
			if (edgeX.equals(edge, 0.0001f, false)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Both circles are computed on first draw and cached; the outline is drawn in blue, and the
	 * circumscribed circle only while the C key is held.
	 */
	public void draw(ShapeRenderer shapeRenderer) {
		if (circumscribedCircle == null) {
			this.calculateCircumscribedCircle();
		}
		if (incircle == null) {
			this.calculateIncircle();
		}

		shapeRenderer.setColor(Color.BLUE);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.triangle(getV0().x, getV0().y, getV1().x, getV1().y, getV2().x, getV2().y);
		shapeRenderer.end();

		if (Gdx.input.isKeyPressed(Input.Keys.C)) {
			circumscribedCircle.drawCircle(shapeRenderer);
		}

	}

	/**
	 * Fill colour shows winding: green for a positive signed angle from v0→v1 to v0→v2, red for
	 * negative or zero.
	 */
	public void drawFilled(ShapeRenderer shapeRenderer) {
		Vector2 v10 = getV1().cpy().sub(getV0()), v20 = getV2().cpy().sub(getV0());

		float angle = MathUtilities.signedAngle(v10, v20);
		Color winding = (angle > 0) ? Color.GREEN : Color.RED;
		shapeRenderer.setColor(winding);

		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.triangle(getV0().x, getV0().y, getV1().x, getV1().y, getV2().x, getV2().y);
		shapeRenderer.end();
	}

	/**
	 * Vertex containment in either direction catches nesting and corner overlaps; the edge pass
	 * catches crossings where no vertex lies inside the other triangle.
	 */
	public boolean overlap(Triangle triangleX) {
		for (int i = 0; i < 3; i++) {
			if (triangleX.contains(vertices[i]) || this.contains(triangleX.getVertices()[i])) {
				return true;
			}
		}

		/*
		 * if this returns false in edges don't intersect, so they are either one
		 * inside the other or distinct
		 */
		for (Edge edge : this.getEdges()) {
			for (Edge edgeX : triangleX.getEdges()) {
				// Receives the intersection point, which is not used afterwards.
				Vector2 tmp = new Vector2();

				if (edge.intersects(edgeX, tmp)) {
					return true;
				}
			}
		}

		return false;
	}

	private Vector2[] getVertices() {
		return vertices;
	}

	/**
	 * Once computed, the circle is returned as cached; vertex changes made later reach it only
	 * through another call to calculateCircumscribedCircle.
	 */
	public Arc getCircumscribedCircle() {
		if (circumscribedCircle == null) {
			this.calculateCircumscribedCircle();
		}

		return circumscribedCircle;
	}

	public void calculateEdges() {
		edges[0] = new Edge(getV1(), getV2()); // edge 0 is the edge opposite to vertex 0
		edges[1] = new Edge(getV2(), getV0());
		edges[2] = new Edge(getV0(), getV1());
	}

	/**
	 * Lifts each vertex to z = depth and multiplies by view, returning new vectors and leaving the
	 * triangle unchanged.
	 */
	public Vector3[] getSpaceCoords(Matrix4 view, float depth) {
		Vector3[] vertices = new Vector3[3];

		vertices[0] = new Vector3(getV0(), depth).mul(view);
		vertices[1] = new Vector3(getV1(), depth).mul(view);
		vertices[2] = new Vector3(getV2(), depth).mul(view);

		return vertices;

	}

	/**
	 * Needs worldCoords, so only triangles made with the Vector3 constructor can use it; each
	 * world point is copied before multiplying, so the stored points stay unchanged, and the z of
	 * each result is dropped.
	 */
	public void calculatePlaneCoords(Matrix4 transform) {
		final Vector3 v = worldCoords[0].cpy().mul(transform);
		getV0().set(v.x, v.y);

		v.set(worldCoords[1].cpy().mul(transform));
		getV1().set(v.x, v.y);

		v.set(worldCoords[2].cpy().mul(transform));
		getV2().set(v.x, v.y);

	}

	public Vector2 getV0() {
		return vertices[0];
	}

	public Vector2 getV1() {
		return vertices[1];
	}

	public Vector2 getV2() {
		return vertices[2];
	}

	public Vector3[] getWorldCoords() {
		return worldCoords;
	}

	public Edge[] getEdges() {
		if (edges == null) {
			this.calculateEdges();
		}

		return edges;
	}

	@Override
	public String toString() {
		return "triangle: " + getV0().toString() + "|" + getV1().toString() + "|" + getV2().toString();
	}

	/**
	 * Builds the triangle in all six vertex orders, itself included; the new triangles share this
	 * triangle's vertex objects. Exactly coinciding vertices can make orders equal, so the set may
	 * hold fewer than six.
	 */
	public Set<Triangle> images() {
		Set<Triangle> images = new HashSet<Triangle>();

		images.add(this);

		Triangle traingle021 = new Triangle(getV0(), getV2(), getV1());
		Triangle traingle102 = new Triangle(getV1(), getV0(), getV2());
		Triangle traingle120 = new Triangle(getV1(), getV2(), getV0());
		Triangle traingle201 = new Triangle(getV2(), getV0(), getV1());
		Triangle traingle210 = new Triangle(getV2(), getV1(), getV0());

		images.add(traingle021);
		images.add(traingle102);
		images.add(traingle120);
		images.add(traingle201);
		images.add(traingle210);

		return images;
	}

	/**
	 * True when other has the same three vertices in any order, each matched by epsilonEquals.
	 */
	public boolean equivalentTo(Triangle other) {
		for (Triangle image : this.images()) {
			if (image.equals(other)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getV0(), getV1(), getV2());
	}

	@Override
	public boolean equals(Object o) {
		// Vertices are compared by index, so abc and bac differ; equivalentTo gives the order-free
		// comparison.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Triangle triangle = (Triangle) o;

		if (getV0().epsilonEquals(triangle.getV0()) && getV1().epsilonEquals(triangle.getV1())
				&& getV2().epsilonEquals(triangle.getV2()))
			return true;
		else
			return false;
	}

	/**
	 * Treats each vertex as a point at z = 0, applies the matrix and keeps x and y, changing the
	 * vertex vectors in place.
	 */
	public void transform(Matrix4 transform) {
		Vector3 tmp = new Vector3();

		for (Vector2 vertex : vertices) {
			tmp.set(vertex, 0).mul(transform);
			vertex.set(tmp.x, tmp.y);
		}

	}

	public static void main(String[] args) {
		// cprime scales (3.5, 1) by 2 to (7, 2), the same point as c, so bac.equals(bacp) prints
		// true; abc.equals(bac) prints false because the order differs, while equivalentTo prints
		// true.
		Vector2 a = new Vector2(2, 0), b = new Vector2(5, 3), c = new Vector2(7, 2),
				cprime = new Vector2(3.5f, 1).scl(2);

		Triangle abc = new Triangle(a, b, c), bac = new Triangle(b, a, c), bacp = new Triangle(b, a, cprime);

		System.out.println("abc equals bca: " + abc.equals(bac));
		System.out.println("abc equals bca: " + abc.equivalentTo(bac));
		System.out.println("bca equals bcap: " + bac.equals(bacp));

		System.out.println("c equals cprime: " + c.epsilonEquals(c));

		Edge ab = new Edge(a, b), ac = new Edge(a, c);

		Edge edge = complement(ab, ac);

		System.out.println(edge.toString());

		System.out.println("1");
	}
}
