/*
 * An OperationTree node for a hole whose diameter and position are fixed at construction, while
 * the depth stays mutable and reads 0 until setDepth is called.
 */
package Guillotine;

public class OperationTrou extends OperationTree {
	private final double diameter;
	private final double xpos;
	private final double ypos;
	private double depth;

	public OperationTrou(double diameter, double xpos, double ypos) {
		this.diameter = diameter;
		this.xpos = xpos;
		this.ypos = ypos;
	}

	public double getDiameter() {
		return diameter;
	}

	public double getXpos() {
		return xpos;
	}

	public double getYpos() {
		return ypos;
	}

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}
}
