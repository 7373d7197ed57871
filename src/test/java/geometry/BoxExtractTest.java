/*
 * Checks that Box.extract splits an outer box minus an inner box into six boxes whose volumes add
 * up to the difference. Also checks that recursiveExtrusion with depth 2 adds seven boxes to the
 * list.
 */
package geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class BoxExtractTest {

	private static float volume(Box box) {
		Vector3 d = box.getDimensions();
		return d.x * d.y * d.z;
	}

	@Test
	void extractedBoxesFillTheRestOfTheBox() {
		Box outer = new Box(new Vector3(0.3f, 0.36f, 0.29f), new Vector3(0.6f, 0.72f, 0.58f));
		// Both boxes are given the same first vector, which is half of the outer box's dimensions.
		Box inner = new Box(new Vector3(0.3f, 0.36f, 0.29f), new Vector3(0.1f, 0.1f, 0.1f));
		ArrayList<Box> rest = outer.extract(inner);
		assertEquals(6, rest.size());
		float sum = 0;
		for (Box b : rest) {
			sum += volume(b);
		}
		// The volumes are float products, so the sum is compared with a 1e-5 tolerance.
		assertEquals(volume(outer) - volume(inner), sum, 1e-5f);
	}

	@Test
	void recursiveExtrusionStopsAtItsDepth() {
		ArrayList<Box> boxes = new ArrayList<>();
		dressing.mathutils.MathUtilities.recursiveExtrusion(new Box(new Vector3(), new Vector3(0.6f, 0.72f, 0.58f)), boxes, 2);
		assertEquals(7, boxes.size(), "the box of the first level and one in each of the six boxes around it");
	}
}
