package dressing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Les parties d'une piece trop grande pour un panneau ; elles sont recalculees quand la piece change.
 */
public class PieceSplitManager {
	private final List<Piece2D> parts = new ArrayList<>();

	public void clearParts() {
		for (Piece2D part : parts) {
			part.setParentdesign(null);
		}
		parts.clear();
	}
}
