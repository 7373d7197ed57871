/*
 * Checks EarClipper.triangulate on a concave L given clockwise, a square with a square hole, and a
 * plain strip. Summed signed areas must match the shape, and each must be positive, so every
 * triangle comes out counter-clockwise. It also checks that MathUtilities.indexMesh writes the
 * given colour into the mesh, and that parallel edges give a crossing point on neither edge.
 */
package dressing.mathutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EarClipperTest {

	/**
	 * Coordinates are read as x,y pairs, so an odd count would fail on the last index.
	 */
	private static ArrayList<Vector2> points(float... xy) {
		ArrayList<Vector2> list = new ArrayList<>();
		for (int i = 0; i < xy.length; i += 2) {
			list.add(new Vector2(xy[i], xy[i + 1]));
		}
		return list;
	}

	private static float area(List<Triangle> triangles) {
		float area = 0;
		for (Triangle t : triangles) {
			float a = MathUtilities.signedArea(t.getV0(), t.getV1(), t.getV2());
			assertTrue(a > 0, "counter-clockwise triangle");
			area += a;
		}
		return area;
	}

	@Test
	void triangulatesAConcavePolygonIntoItsArea() {
		// an L given clockwise
		ArrayList<Vector2> l = points(0, 0, 0, 2, 1, 2, 1, 1, 2, 1, 2, 0);
		ArrayList<Triangle> triangles = EarClipper.triangulate(l);
		// Six vertices give 6 - 2 = 4 triangles. The L is a 2 by 2 square less one unit square, so
		// its area is 3.
		assertEquals(4, triangles.size());
		assertEquals(3f, area(triangles), 1e-4f);
	}

	@Test
	void leavesTheHoleOut() {
		ArrayList<Vector2> square = points(0, 0, 4, 0, 4, 4, 0, 4);
		ArrayList<Vector2> hole = points(1, 1, 2, 1, 2, 2, 1, 2);
		// The 4 by 4 square has area 16; less the unit hole this gives 15.
		assertEquals(15f, area(EarClipper.triangulate(square, hole)), 1e-4f);
	}

	@Test
	void theMeshOfAWallIsPaintedInItsColour() {
		// the plan draws a wall's mesh with the colour of its vertices: a colour left at 0 is transparent
		ArrayList<Triangle> triangles = EarClipper.triangulate(points(0, 0, 4, 0, 4, 1, 0, 1));
		short[] indices = new short[triangles.size() * 3];
		float[] mesh = MathUtilities.indexMesh(triangles, indices, new float[] { 0, 1, 0, 1 }, Color.WHITE_FLOAT_BITS);
		// The loop reads one float in every five, starting at index 2, which is the colour slot
		// the test checks for each vertex.
		for (int i = 2; i < mesh.length; i += 5)
			assertEquals(Color.WHITE_FLOAT_BITS, mesh[i]);
	}

	@Test
	void parallelSidesOfADrawnShapeDoNotCross() {
		// the polygon drawer checks each new side against the others: parallel ones have no crossing point
		Edge bottom = new Edge(new Vector2(0, 0), new Vector2(100, 0));
		Edge top = new Edge(new Vector2(100, 50), new Vector2(0, 50));
		Vector2 crossing = MathUtilities.getIntersectionPoint(bottom, top);
		// With a tolerance of 10, whatever point the parallel case returns must lie on neither
		// edge.
		assertTrue(!bottom.contains(crossing, 10) && !top.contains(crossing, 10));
	}
}
