/*
 * Nine positions on a three-by-three grid, from TOP_LEFT to BOTTOM_RIGHT.
 */
package dressing.model.types;

public enum PoigneePosition {
	TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, LEFT_MIDDLE, CENTER, RIGHT_MIDDLE, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT
}
