package melrorio.shapes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

/**
 * A 2D segment between two points, drawn as a dimension line.
 */
public class LineSegment {
	private final Vector2 start = new Vector2();
	private final Vector2 end = new Vector2();

	public void setStart(float x, float y) {
		start.set(x, y);
	}

	public void setEnd(float x, float y) {
		end.set(x, y);
	}

	public Vector2 getStart() {
		return start;
	}

	public Vector2 getEnd() {
		return end;
	}

	public float getLength() {
		return start.dst(end);
	}

	public Vector2 getMiddle() {
		return start.cpy().add(end).scl(0.5f);
	}

	/** unit vector from the start to the end */
	public Vector2 getDirection() {
		return end.cpy().sub(start).nor();
	}

	/**
	 * Draws the segment with a tick at each end; pixel is the size of a screen pixel in the renderer's units.
	 * The renderer must have begun (filled). With dashed, the segment is drawn as dashes.
	 */
	public void draw(ShapeRenderer renderer, Color color, float pixel, boolean dashed) {
		if (getLength() == 0) {
			return;
		}
		renderer.setColor(color);
		Vector2 dir = getDirection();
		if (dashed) {
			float dash = 8 * pixel, step = 12 * pixel;
			for (float d = 0; d < getLength(); d += step) {
				Vector2 a = start.cpy().mulAdd(dir, d);
				Vector2 b = start.cpy().mulAdd(dir, Math.min(d + dash, getLength()));
				renderer.rectLine(a, b, 2 * pixel);
			}
		} else {
			renderer.rectLine(start, end, 2 * pixel);
		}
		Vector2 tick = dir.cpy().rotate90(1).scl(6 * pixel);
		renderer.rectLine(start.cpy().add(tick), start.cpy().sub(tick), 2 * pixel);
		renderer.rectLine(end.cpy().add(tick), end.cpy().sub(tick), 2 * pixel);
	}
}
