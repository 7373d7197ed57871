package dressing.mathutils;

/** a side of an object seen from above */
public enum Direction {
	TOP, RIGHT, BOTTOM, LEFT
}
