/*
 * Flattens a list that may nest other lists into a float array in two passes. count sizes the
 * array by walking every level, then fill writes values depth-first and returns the next free
 * index, so a nested call continues where its parent stopped. For [[1,2],[3,4]] count gives 4 and
 * fill writes 1, 2, 3, 4 at indexes 0 to 3.
 */
package org.frs.serialization.utilities;

import java.util.List;

public class JSONUtilities {

	private JSONUtilities() {
	}

	/** the numbers of a JSON array, nested arrays flattened in order ([[x,y],[x,y]] or [x,y,x,y]) */
	public static float[] toFloatArray(List<?> array) {
		float[] values = new float[count(array)];
		fill(array, values, 0);
		return values;
	}

	private static int count(List<?> array) {
		int n = 0;
		for (Object item : array) {
			n += item instanceof List ? count((List<?>) item) : 1;
		}
		return n;
	}

	private static int fill(List<?> array, float[] values, int index) {
		for (Object item : array) {
			if (item instanceof List) {
				index = fill((List<?>) item, values, index);
			} else {
				// Items that are not numbers are parsed from their text: "2.5" gives 2.5, a
				// non-numeric string throws NumberFormatException and a null item throws
				// NullPointerException.
				values[index++] = item instanceof Number ? ((Number) item).floatValue() : Float.parseFloat(item.toString());
			}
		}
		return index;
	}
}
