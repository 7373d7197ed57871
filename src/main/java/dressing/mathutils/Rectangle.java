package dressing.mathutils;

import com.badlogic.gdx.math.Vector2;

/** a rectangle by its center, size and rotation (degrees) */
public class Rectangle {
	private final Vector2 center;
	private final float width;
	private final float height;
	private final float rotation;

	public Rectangle(Vector2 center, float width, float height, float rotation) {
		this.center = center.cpy();
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	/** half sizes of the axis-aligned box around the rectangle */
	private Vector2 halfExtent() {
		float c = Math.abs((float) Math.cos(Math.toRadians(rotation)));
		float s = Math.abs((float) Math.sin(Math.toRadians(rotation)));
		return new Vector2((width * c + height * s) / 2, (width * s + height * c) / 2);
	}

	/** whether the axis-aligned boxes around both rectangles overlap */
	public boolean intersectsAA(Rectangle other) {
		Vector2 e = halfExtent(), o = other.halfExtent();
		return Math.abs(center.x - other.center.x) <= e.x + o.x && Math.abs(center.y - other.center.y) <= e.y + o.y;
	}
}
