/*
 * An oriented box. The inherited min and max stay in local coordinates, and every world query maps
 * them through the transform field. normalize folds the local center and size into the transform,
 * so position, rotation and scale live in one matrix. From the overridden getters the class builds
 * corners, edges and faces, and tests containment and overlap. It also gives a signed distance and
 * draws its outline with one ShapeRenderer shared by all boxes, which needs a GL context.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import melrorio.fabs3d.Quad;

import java.util.ArrayList;
import java.util.List;

import org.frs.svg.LineSegment;

/**
 * a bounding box placed in the world by a transform: min/max are local coordinates, every corner, center and
 * dimension returned is in world coordinates. After normalize() the local box is the unit cube centered on 0 and
 * the transform carries its position, orientation and size.
 */
public class RotatedBoundingBox extends BoundingBox {

	/**
	 * Final, so setTransform copies into it and never keeps the caller's matrix.
	 */
	private final Matrix4 transform = new Matrix4();
	/**
	 * Shared by every box and created on the first draw.
	 */
	private static ShapeRenderer shapeRenderer;

	public RotatedBoundingBox() {
		// Starts as the unit cube with an identity transform, the same state normalize leaves.
		super(new Vector3(-0.5f, -0.5f, -0.5f), new Vector3(0.5f, 0.5f, 0.5f));
	}

	@Override
	public BoundingBox clr() {
		// The transform is reset too, so points added after clearing are read as world
		// coordinates.
		transform.idt();
		return super.clr();
	}

	public Matrix4 getTransform() {
		return transform;
	}

	public void setTransform(Matrix4 transform) {
		this.transform.set(transform);
	}

	/** moves the local box into the transform: the box becomes the unit cube */
	public RotatedBoundingBox normalize() {
		// An invalid box, such as one just cleared, is left unchanged.
		if (!isValid())
			return this;
		Vector3 center = new Vector3(min).add(max).scl(0.5f);
		Vector3 size = new Vector3(max).sub(min);
		// Every side is at least 1e-6, so the transform stays invertible for contains. A flat 2 x
		// 0 x 1 box at (1,0,0) gives translation (1,0,0) and scale (2, 1e-6, 1).
		size.set(Math.max(size.x, 1e-6f), Math.max(size.y, 1e-6f), Math.max(size.z, 1e-6f));
		// Applied after the current transform, so the world corners do not move when the local box
		// becomes the unit cube.
		transform.mul(new Matrix4().setToTranslation(center)).scale(size.x, size.y, size.z);
		set(new Vector3(-0.5f, -0.5f, -0.5f), new Vector3(0.5f, 0.5f, 0.5f));
		return this;
	}

	private Vector3 world(float x, float y, float z, Vector3 out) {
		return out.set(x, y, z).mul(transform);
	}

	@Override
	public Vector3 getCenter(Vector3 out) {
		return world((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2, out);
	}

	@Override
	public Vector3 getDimensions(Vector3 out) {
		// Each local axis's world length times the local extent. After normalizing a 2 m wide box,
		// the x axis is 2 long and the extent is 1, giving 2.
		Vector3 o = world(0, 0, 0, new Vector3());
		float dx = world(1, 0, 0, new Vector3()).sub(o).len() * (max.x - min.x);
		float dy = world(0, 1, 0, new Vector3()).sub(o).len() * (max.y - min.y);
		float dz = world(0, 0, 1, new Vector3()).sub(o).len() * (max.z - min.z);
		return out.set(dx, dy, dz);
	}

	@Override
	public Vector3 getCorner000(Vector3 out) {
		return world(min.x, min.y, min.z, out);
	}

	@Override
	public Vector3 getCorner001(Vector3 out) {
		return world(min.x, min.y, max.z, out);
	}

	@Override
	public Vector3 getCorner010(Vector3 out) {
		return world(min.x, max.y, min.z, out);
	}

	@Override
	public Vector3 getCorner011(Vector3 out) {
		return world(min.x, max.y, max.z, out);
	}

	@Override
	public Vector3 getCorner100(Vector3 out) {
		return world(max.x, min.y, min.z, out);
	}

	@Override
	public Vector3 getCorner101(Vector3 out) {
		return world(max.x, min.y, max.z, out);
	}

	@Override
	public Vector3 getCorner110(Vector3 out) {
		return world(max.x, max.y, min.z, out);
	}

	@Override
	public Vector3 getCorner111(Vector3 out) {
		return world(max.x, max.y, max.z, out);
	}

	/** the 8 corners in world coordinates, in the order 000,001,010,011,100,101,110,111 */
	public List<Vector3> getCorners() {
		// Corner i uses max.x when i & 4 is set, max.y when i & 2 is set and max.z when i & 1 is
		// set. EDGES, getSides and axes depend on this order.
		List<Vector3> corners = new ArrayList<>();
		corners.add(getCorner000(new Vector3()));
		corners.add(getCorner001(new Vector3()));
		corners.add(getCorner010(new Vector3()));
		corners.add(getCorner011(new Vector3()));
		corners.add(getCorner100(new Vector3()));
		corners.add(getCorner101(new Vector3()));
		corners.add(getCorner110(new Vector3()));
		corners.add(getCorner111(new Vector3()));
		return corners;
	}

	/**
	 * The 12 edges, as pairs of corner indices that differ in exactly one bit.
	 */
	private static final int[][] EDGES = { { 0, 1 }, { 0, 2 }, { 0, 4 }, { 1, 3 }, { 1, 5 }, { 2, 3 }, { 2, 6 }, { 3, 7 },
			{ 4, 5 }, { 4, 6 }, { 5, 7 }, { 6, 7 } };

	public List<LineSegment> getEdges() {
		List<Vector3> c = getCorners();
		List<LineSegment> edges = new ArrayList<>();
		for (int[] e : EDGES)
			edges.add(new LineSegment(c.get(e[0]).cpy(), c.get(e[1]).cpy()));
		return edges;
	}

	/** the 6 faces: left, right, bottom, top, back, front */
	public List<Quad> getSides() {
		List<Vector3> c = getCorners();
		List<Quad> sides = new ArrayList<>();
		// Unlike getEdges, the faces share corner vectors with each other.
		sides.add(new Quad("left", c.get(0), c.get(1), c.get(3), c.get(2)));
		sides.add(new Quad("right", c.get(4), c.get(6), c.get(7), c.get(5)));
		sides.add(new Quad("bottom", c.get(0), c.get(4), c.get(5), c.get(1)));
		sides.add(new Quad("top", c.get(2), c.get(3), c.get(7), c.get(6)));
		sides.add(new Quad("back", c.get(0), c.get(2), c.get(6), c.get(4)));
		sides.add(new Quad("front", c.get(1), c.get(5), c.get(7), c.get(3)));
		return sides;
	}

	@Override
	public boolean contains(Vector3 point) {
		// The point is mapped into local space with the inverse transform and tested inclusively.
		// The caller's vector is left unchanged.
		Vector3 local = point.cpy().mul(transform.cpy().inv());
		return local.x >= min.x && local.x <= max.x && local.y >= min.y && local.y <= max.y && local.z >= min.z
				&& local.z <= max.z;
	}

	/** separating axis test between the two oriented boxes */
	public boolean intersects(RotatedBoundingBox other) {
		// The candidates are each box's three edge directions plus their nine cross products,
		// fifteen in all.
		List<Vector3> a = getCorners(), b = other.getCorners();
		Vector3[] axesA = axes(a), axesB = axes(b);
		List<Vector3> candidates = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			candidates.add(axesA[i]);
			candidates.add(axesB[i]);
			for (int j = 0; j < 3; j++)
				candidates.add(axesA[i].cpy().crs(axesB[j]));
		}
		for (Vector3 axis : candidates) {
			// Parallel edges give a near-zero cross product with no direction, so it is skipped.
			if (axis.len2() < 1e-10f)
				continue;
			float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE, minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
			for (Vector3 c : a) {
				float d = c.dot(axis);
				minA = Math.min(minA, d);
				maxA = Math.max(maxA, d);
			}
			for (Vector3 c : b) {
				float d = c.dot(axis);
				minB = Math.min(minB, d);
				maxB = Math.max(maxB, d);
			}
			// One axis with disjoint projections proves the boxes apart. Touching projections
			// count as overlapping.
			if (maxA < minB || maxB < minA)
				return false;
		}
		return true;
	}

	/** the box's three edge directions from its corners (000 to 100, 010, 001) */
	private static Vector3[] axes(List<Vector3> corners) {
		Vector3 o = corners.get(0);
		return new Vector3[] { corners.get(4).cpy().sub(o), corners.get(2).cpy().sub(o), corners.get(1).cpy().sub(o) };
	}

	/** signed distance from the point to the box surface, negative inside */
	public float sdf(Vector3 point) {
		Vector3 center = getCenter(new Vector3());
		Vector3 o = world(0, 0, 0, new Vector3());
		Vector3[] axes = { world(1, 0, 0, new Vector3()).sub(o), world(0, 1, 0, new Vector3()).sub(o),
				world(0, 0, 1, new Vector3()).sub(o) };
		float[] half = { (max.x - min.x) / 2, (max.y - min.y) / 2, (max.z - min.z) / 2 };
		Vector3 d = point.cpy().sub(center);
		float outside = 0, inside = -Float.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			float len = axes[i].len();
			// Distance past the face along axis i, in world units. For a 2 m cube at the origin
			// and the point (3,0,0): on x, q = 3 - 1 = 2; on y and z, q = -1.
			float q = Math.abs(d.dot(axes[i].nor())) - half[i] * len;
			outside += Math.max(q, 0) * Math.max(q, 0);
			inside = Math.max(inside, q);
		}
		// Outside, this is the length of the positive parts (2 in the example). Inside, it is the
		// least negative face distance.
		return (float) Math.sqrt(outside) + Math.min(inside, 0);
	}

	/** half of the world diagonal */
	public float getRadius() {
		return getDimensions(new Vector3()).len() / 2;
	}

	public void draw(Matrix4 viewProjection, Color color, float lineWidth) {
		if (shapeRenderer == null)
			shapeRenderer = new ShapeRenderer();
		List<Vector3> c = getCorners();
		// The line width applies to these edges only and is put back to 1 afterwards.
		Gdx.gl.glLineWidth(lineWidth);
		shapeRenderer.setProjectionMatrix(viewProjection);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(color);
		for (int[] e : EDGES)
			shapeRenderer.line(c.get(e[0]), c.get(e[1]));
		shapeRenderer.end();
		Gdx.gl.glLineWidth(1f);
	}
}
