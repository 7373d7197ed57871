package geometry;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

/**
 * The geometry of a flat object: its border, and an optional inner contour (the extrusion, a hole when perfored).
 */
public class CompoundObject {
	private CompoundShape border;
	private CompoundShape extrusion;
	private boolean perfored = false;

	public CompoundObject() {
	}

	public CompoundObject(CompoundShape border, CompoundShape extrusion) {
		this.border = border;
		this.extrusion = extrusion;
	}

	public CompoundShape getBorder() {
		return border;
	}

	public void setBorder(CompoundShape border) {
		this.border = border;
	}

	public CompoundShape getExtrusion() {
		return extrusion;
	}

	public void setExtrusion(CompoundShape extrusion) {
		this.extrusion = extrusion;
	}

	/** the vertices of the inner contour, none when there is no extrusion */
	public ArrayList<Vector2> getExtrusionVertices() {
		if (!hasHole()) {
			return new ArrayList<>();
		}
		return extrusion.getVertices();
	}

	public boolean hasHole() {
		return extrusion != null && !extrusion.getNodes().isEmpty();
	}

	public boolean isPerfored() {
		return perfored;
	}

	public void setPerfored(boolean perfored) {
		this.perfored = perfored;
	}

	public CompoundObject cpy() {
		CompoundObject copy = new CompoundObject(border == null ? null : border.cpy(), extrusion == null ? null : extrusion.cpy());
		copy.perfored = perfored;
		return copy;
	}
}
