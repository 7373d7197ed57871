/*
 * Real interval whose two bounds are each open or closed. Every comparison allows a tolerance of
 * 1e-6.
 */
package dressing.model;

/**
 * Intervalle reel [min, max], chaque borne ouverte ou fermee.
 */
public class Intervale {
	private static final double EPSILON = 1e-6;

	private double mininter;
	private boolean minclosed;
	private double maxinter;
	private boolean maxclosed;

	public Intervale(double min, boolean minclosed, double max, boolean maxclosed) {
		// Bounds given in reverse are swapped together with their flags, so (5, true, 2, false)
		// becomes ]2, 5].
		if (min > max) {
			double t = min;
			min = max;
			max = t;
			boolean b = minclosed;
			minclosed = maxclosed;
			maxclosed = b;
		}
		this.mininter = min;
		this.minclosed = minclosed;
		this.maxinter = max;
		this.maxclosed = maxclosed;
	}

	public double getMininter() {
		return mininter;
	}

	public double getlong() {
		return maxinter - mininter;
	}

	public double size() {
		return getlong();
	}

	public boolean isPoint() {
		return Math.abs(maxinter - mininter) < EPSILON;
	}

	public boolean contains(double value) {
		// An open bound excludes values within EPSILON of it, and a closed one includes them: for
		// [0, 10[, the value 10 - 1e-7 is outside.
		boolean aboveMin = minclosed ? value >= mininter - EPSILON : value > mininter + EPSILON;
		boolean belowMax = maxclosed ? value <= maxinter + EPSILON : value < maxinter - EPSILON;
		return aboveMin && belowMax;
	}

	public boolean contains(Intervale other) {
		// Openness is ignored here; only the bound values are compared.
		return other != null && other.mininter >= mininter - EPSILON && other.maxinter <= maxinter + EPSILON;
	}

	/**
	 * L'intersection des deux intervalles, null s'ils sont disjoints.
	 */
	public Intervale getintersection(Intervale other) {
		if (other == null) {
			return null;
		}
		double min = Math.max(mininter, other.mininter);
		double max = Math.min(maxinter, other.maxinter);
		// Intervals that touch within EPSILON still pass this test.
		if (min > max + EPSILON) {
			return null;
		}
		// A bound taken from one side keeps that side's flag; when both sides share the bound, it
		// is closed only if both are.
		boolean minc = (mininter >= other.mininter ? minclosed : true) && (other.mininter >= mininter ? other.minclosed : true);
		boolean maxc = (maxinter <= other.maxinter ? maxclosed : true) && (other.maxinter <= maxinter ? other.maxclosed : true);
		// A single point is kept only when both of its bounds are closed.
		if (Math.abs(max - min) < EPSILON && !(minc && maxc)) {
			return null;
		}
		// Math.max keeps the maximum at or above the minimum when the two differ by less than
		// EPSILON.
		return new Intervale(min, minc, Math.max(min, max), maxc);
	}

	@Override
	public String toString() {
		return (minclosed ? "[" : "]") + mininter + ", " + maxinter + (maxclosed ? "]" : "[");
	}
}
