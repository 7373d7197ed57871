package dressing.mathutils;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import melrorio.object3d.Wall;

/**
 * A rectangle of the world (a side of a wall or of an object) given by its corners in turn from the start, or by two
 * opposite corners of an upright rectangle (start at the bottom). The winding of the corners gives the normal: it
 * points towards who sees them turn clockwise. Its own coordinates: origin at the bottom-left corner seen from the
 * normal side, x along the length, y up, z along the normal, scaled by {@link #getScale()} like the 2D views.
 */
public class Surface {
	private static final float SCALE = 10000f;

	private final Vector3[] corners;
	private final Vector3 normal;
	private final Vector3 xAxis;
	private final float length;
	private final float height;
	private final Matrix4 surfaceToWorld;
	private final Matrix4 worldToSurface;
	private Wall wall;

	public Surface(Vector3 start, Vector3 end) {
		this(start, new Vector3(start.x, end.y, start.z), end, new Vector3(end.x, start.y, end.z));
	}

	public Surface(Vector3 c0, Vector3 c1, Vector3 c2, Vector3 c3) {
		corners = new Vector3[] { c0.cpy(), c1.cpy(), c2.cpy(), c3.cpy() };
		Vector3 e1 = c1.cpy().sub(c0), e3 = c3.cpy().sub(c0);
		normal = e3.cpy().crs(e1).nor();
		// the side the most upright is the height
		boolean e1Up = Math.abs(e1.cpy().nor().y) >= Math.abs(e3.cpy().nor().y);
		Vector3 heightEdge = e1Up ? e1 : e3, lengthEdge = e1Up ? e3 : e1;
		Vector3 y = heightEdge.cpy().nor();
		xAxis = y.cpy().crs(normal).nor();
		length = lengthEdge.len();
		height = heightEdge.len();
		Vector3 origin = c0.cpy();
		if (lengthEdge.dot(xAxis) < 0) {
			origin.add(lengthEdge);
		}
		Matrix4 basis = new Matrix4(new float[] { xAxis.x, xAxis.y, xAxis.z, 0, y.x, y.y, y.z, 0, normal.x, normal.y,
				normal.z, 0, origin.x, origin.y, origin.z, 1 });
		surfaceToWorld = basis.mul(new Matrix4().setToScaling(1 / SCALE, 1 / SCALE, 1 / SCALE));
		worldToSurface = surfaceToWorld.cpy().inv();
	}

	public float getScale() {
		return SCALE;
	}

	public Vector3 getStart() {
		return corners[0];
	}

	/** the corner opposite to the start (top-end) */
	public Vector3 getEnd() {
		return corners[2];
	}

	/** in surface units */
	public float getLength() {
		return length * SCALE;
	}

	/** in surface units */
	public float getHeight() {
		return height * SCALE;
	}

	public Vector3 getNormal() {
		return normal.cpy();
	}

	/** the rotation about the vertical axis (degrees) that turns the x axis along the surface */
	public float getyRotation() {
		return (float) Math.toDegrees(Math.atan2(-xAxis.z, xAxis.x));
	}

	public Matrix4 getSurfaceToWorldTransform() {
		return surfaceToWorld.cpy();
	}

	public Matrix4 getWorldToSurfaceTransform() {
		return worldToSurface.cpy();
	}

	public Vector3 toSurfaceCoords(Vector3 world) {
		return world.cpy().mul(worldToSurface);
	}

	public Vector3 toWorldCoords(Vector3 surface) {
		return surface.cpy().mul(surfaceToWorld);
	}

	/** the point of the world in the plane of the surface (x, y in surface units) */
	public Vector2 getPlaneCoords(Vector3 world) {
		Vector3 p = toSurfaceCoords(world);
		return new Vector2(p.x, p.y);
	}

	public Wall getWall() {
		return wall;
	}

	public void setWall(Wall wall) {
		this.wall = wall;
	}
}
