/*
 * Checks that QuotationSorter puts the shortest dimension first and pushes a longer dimension on
 * the same line one row further out. The 600 on y = 0 gets offset 20, while the 3000 on the same
 * line gets 45, one step of 25 further. The 3000 on y = 500 shares no line and keeps 20. The
 * sorter is a singleton, so setQuotations replaces whatever it held.
 */
package melrorio.quotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.math.Vector2;

import dressing.mathutils.Edge;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuotationSorterTest {

	@Test
	void aLongerDimensionOverTheSameLineIsSetOffOneRowFurther() {
		Quotation cabinet = new Quotation(new Edge(new Vector2(0, 0), new Vector2(600, 0)), "600");
		Quotation wall = new Quotation(new Edge(new Vector2(0, 0), new Vector2(3000, 0)), "3000");
		Quotation elsewhere = new Quotation(new Edge(new Vector2(0, 500), new Vector2(3000, 500)), "3000");
		QuotationSorter.getInstance().setQuotations(List.of(wall, elsewhere, cabinet));

		assertEquals(cabinet, QuotationSorter.getInstance().getQuotations().get(0));
		assertEquals(20f, cabinet.getDistance());
		assertEquals(45f, wall.getDistance());
		assertEquals(20f, elsewhere.getDistance());
	}
}
