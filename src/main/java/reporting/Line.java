/*
 * Holds a 2D segment with a dashed flag and derives geometry from it: direction, normal, midpoint,
 * length, reversal, a collinearity test and a crossing test. The constructor copies both
 * endpoints, so later changes to the caller's vectors do not move the segment. getStart and getEnd
 * return the live vectors, so a caller can still move it through them.
 */
package reporting;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

/**
 * Segment d'une ligne de cotation.
 */
public class Line {
	private final Vector2 start;
	private final Vector2 end;
	private boolean dashed;

	public Line(Vector2 start, Vector2 end, boolean dashed) {
		this.start = start.cpy();
		this.end = end.cpy();
		this.dashed = dashed;
	}

	public Vector2 getStart() {
		return start;
	}

	public Vector2 getEnd() {
		return end;
	}

	public boolean isDashed() {
		return dashed;
	}

	public Vector2 getDirection() {
		return end.cpy().sub(start);
	}

	public Vector2 getNormal() {
		Vector2 dir = getDirection();
		// The direction rotated 90° counterclockwise; its length equals the segment's length, not
		// 1.
		return new Vector2(-dir.y, dir.x);
	}

	public Vector2 getMiddle() {
		return start.cpy().add(end).scl(0.5f);
	}

	public float getLength() {
		return start.dst(end);
	}

	public Line getInversed() {
		return new Line(end, start, dashed);
	}

	public void translate(float x, float y) {
		start.add(x, y);
		end.add(x, y);
	}

	/** Le point est sur la droite portant le segment (tolérance 0.01 mm). */
	public boolean isOnline(Vector2 point) {
		Vector2 dir = getDirection();
		if (dir.isZero())
			return start.epsilonEquals(point, 0.01f);
		// Cross product divided by length gives the distance from the carrying line: start (0,0),
		// end (10,0), point (5,0.005) gives 0.05/10 = 0.005, below 0.01, so the point counts as on
		// the line.
		return Math.abs(dir.crs(point.cpy().sub(start))) / dir.len() < 0.01f;
	}

	/** Les deux segments se coupent. */
	public boolean intersects(Line other) {
		// The null output vector means only the yes/no answer is computed, not the crossing point.
		return Intersector.intersectSegments(start, end, other.start, other.end, null);
	}

	public Line cpy() {
		return new Line(start, end, dashed);
	}
}
