package melrorio.Commun;

import dressing.mathutils.Surface;

import melrorio.shapes.LineSegment;

/**
 * A distance taken between two points of the plan, or of a wall surface when it has a context.
 */
public class Measure {
	private LineSegment lineSegment = new LineSegment();
	private Surface context;

	public LineSegment getLineSegment() {
		return lineSegment;
	}

	public Surface getContext() {
		return context;
	}

	public void setContext(Surface context) {
		this.context = context;
	}

	public Measure copy() {
		Measure copy = new Measure();
		copy.lineSegment.setStart(lineSegment.getStart().x, lineSegment.getStart().y);
		copy.lineSegment.setEnd(lineSegment.getEnd().x, lineSegment.getEnd().y);
		copy.context = context;
		return copy;
	}
}
