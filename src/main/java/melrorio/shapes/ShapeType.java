package melrorio.shapes;

/**
 * The shapes the polygon drawer can draw: an open line or a closed polygon.
 */
public enum ShapeType {
	POLYLINE, POLYGON
}
