package geometry;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import dressing.mathutils.Edge;

/**
 * A half line from an origin along a direction.
 */
public class Ray {
	private final Vector2 origin;
	private final Vector2 direction;

	public Ray(Vector2 origin, Vector2 direction) {
		this.origin = origin;
		this.direction = direction.cpy().nor();
	}

	/** the edge from the origin to one unit along the direction */
	public Edge getUnitaryEdge() {
		return new Edge(origin.cpy(), origin.cpy().add(direction));
	}

	public void draw(ShapeRenderer renderer, float length) {
		boolean begun = !renderer.isDrawing();
		if (begun) {
			renderer.begin(ShapeRenderer.ShapeType.Line);
		}
		renderer.line(origin, origin.cpy().mulAdd(direction, length));
		if (begun) {
			renderer.end();
		}
	}
}
