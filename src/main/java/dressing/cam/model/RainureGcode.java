/*
 * One straight tool pass between two points, with the tool and head that cut it. Width, depth and
 * axis are derived from the tool and the endpoints on each call, not stored.
 */
package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

import param.Tool;
import param.cam.MachineHead;

/**
 * Un passage d'outil de rainurage en coordonnees machine.
 */
public class RainureGcode {
	private final Tool tool;
	private final MachineHead head;
	/**
	 * Start and end can be replaced after construction, and the getters return the stored Vector3
	 * objects themselves.
	 */
	private Vector3 start;
	private Vector3 end;

	public RainureGcode(Tool tool, MachineHead head, Vector3 start, Vector3 end) {
		this.tool = tool;
		this.head = head;
		this.start = start;
		this.end = end;
	}

	public Tool getTool() {
		return tool;
	}

	public MachineHead getHead() {
		return head;
	}

	public Vector3 getStart() {
		return start;
	}

	public void setStart(Vector3 start) {
		this.start = start;
	}

	public Vector3 getEnd() {
		return end;
	}

	public void setEnd(Vector3 end) {
		this.end = end;
	}

	public double getWidth() {
		return tool.getCutterDiameter();
	}

	public double getDepth() {
		// Depth is the z gap between the endpoints: start z 0 and end z -8 give 8.
		return Math.abs(start.z - end.z);
	}

	/**
	 * Axe machine du passage : X ou Y.
	 */
	public Vector3 getdirection() {
		// Ties go to X, so a pass from (0,0) to (5,5) returns Vector3.X. The result is libGDX's
		// shared unit vector, which callers must not modify.
		return Math.abs(end.x - start.x) >= Math.abs(end.y - start.y) ? Vector3.X : Vector3.Y;
	}
}
