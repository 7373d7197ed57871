package dressing.mathutils;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Triangulates a simple polygon, possibly with one hole, by ear clipping. The triangles are counter-clockwise and
 * made of the given vertices.
 */
public class EarClipper {
	private static final float EPSILON = 1e-7f;

	private EarClipper() {
	}

	public static ArrayList<Triangle> triangulate(List<Vector2> polygon) {
		return triangulate(polygon, Collections.emptyList());
	}

	/**
	 * @param hole the contour of a hole inside the polygon, empty for none
	 */
	public static ArrayList<Triangle> triangulate(List<Vector2> polygon, List<Vector2> hole) {
		List<Vector2> points = contour(polygon, 1);
		List<Vector2> inner = contour(hole, -1);
		if (inner.size() >= 3) {
			points = bridge(points, inner);
		}
		return clip(points);
	}

	/** a copy without the repeated closing vertex, in the winding asked (1 counter-clockwise) */
	private static List<Vector2> contour(List<Vector2> vertices, int winding) {
		List<Vector2> points = new ArrayList<>(vertices == null ? List.of() : vertices);
		if (points.size() > 1 && points.get(0).epsilonEquals(points.get(points.size() - 1), EPSILON)) {
			points.remove(points.size() - 1);
		}
		if (Math.signum(area(points)) == -winding) {
			Collections.reverse(points);
		}
		return points;
	}

	private static float area(List<Vector2> points) {
		float sum = 0;
		for (int i = 0; i < points.size(); i++) {
			sum += points.get(i).crs(points.get((i + 1) % points.size()));
		}
		return sum / 2;
	}

	/** joins the hole to the outer contour by a cut from its right-most vertex to the nearest visible outer vertex */
	private static List<Vector2> bridge(List<Vector2> outer, List<Vector2> hole) {
		int h = 0;
		for (int i = 1; i < hole.size(); i++) {
			if (hole.get(i).x > hole.get(h).x) {
				h = i;
			}
		}
		Vector2 m = hole.get(h);
		int best = -1;
		for (int i = 0; i < outer.size(); i++) {
			Vector2 v = outer.get(i);
			if ((best < 0 || v.dst2(m) < outer.get(best).dst2(m)) && visible(m, v, outer, hole)) {
				best = i;
			}
		}
		if (best < 0) {
			best = 0;
		}
		List<Vector2> merged = new ArrayList<>(outer.subList(0, best + 1));
		for (int i = 0; i <= hole.size(); i++) {
			merged.add(hole.get((h + i) % hole.size()));
		}
		merged.addAll(outer.subList(best, outer.size()));
		return merged;
	}

	/** whether the segment a-b crosses no edge of the contours (edges touching a or b aside) */
	private static boolean visible(Vector2 a, Vector2 b, List<Vector2> outer, List<Vector2> hole) {
		for (List<Vector2> contour : List.of(outer, hole)) {
			for (int i = 0; i < contour.size(); i++) {
				Vector2 p = contour.get(i), q = contour.get((i + 1) % contour.size());
				if (p == a || q == a || p == b || q == b) {
					continue;
				}
				if (Intersector.intersectSegments(a, b, p, q, null)) {
					return false;
				}
			}
		}
		return true;
	}

	private static float cross(Vector2 a, Vector2 b, Vector2 c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static ArrayList<Triangle> clip(List<Vector2> points) {
		ArrayList<Triangle> triangles = new ArrayList<>();
		List<Vector2> remaining = new ArrayList<>(points);
		while (remaining.size() > 3) {
			int n = remaining.size();
			int ear = -1;
			for (int i = 0; i < n && ear < 0; i++) {
				if (isEar(remaining, i)) {
					ear = i;
				}
			}
			if (ear < 0) {
				// degenerate rest (collinear or self-touching): drop the flattest vertex
				ear = flattest(remaining);
				remaining.remove(ear);
				continue;
			}
			Vector2 a = remaining.get((ear + n - 1) % n), b = remaining.get(ear), c = remaining.get((ear + 1) % n);
			triangles.add(new Triangle(a, b, c));
			remaining.remove(ear);
		}
		if (remaining.size() == 3 && cross(remaining.get(0), remaining.get(1), remaining.get(2)) > EPSILON) {
			triangles.add(new Triangle(remaining.get(0), remaining.get(1), remaining.get(2)));
		}
		return triangles;
	}

	private static boolean isEar(List<Vector2> points, int i) {
		int n = points.size();
		Vector2 a = points.get((i + n - 1) % n), b = points.get(i), c = points.get((i + 1) % n);
		if (cross(a, b, c) <= EPSILON) {
			return false;
		}
		for (Vector2 p : points) {
			if (p.epsilonEquals(a, EPSILON) || p.epsilonEquals(b, EPSILON) || p.epsilonEquals(c, EPSILON)) {
				continue;
			}
			if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0) {
				return false;
			}
		}
		return true;
	}

	private static int flattest(List<Vector2> points) {
		int n = points.size(), best = 0;
		float min = Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			float c = Math.abs(cross(points.get((i + n - 1) % n), points.get(i), points.get((i + 1) % n)));
			if (c < min) {
				min = c;
				best = i;
			}
		}
		return best;
	}
}
