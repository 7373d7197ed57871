package melrorio.quotation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import dressing.mathutils.Edge;

import melrorio.assets.AssetFont;

/**
 * A dimension of the 2D plan: a dimension line along an edge, set off from it by a distance (in screen pixels),
 * with its text.
 */
public class Quotation {
	public enum QuotationDisplayMode {
		INNER, OUTER, ALL, NONE
	}

	private final Edge edge;
	private final String text;
	private float distance = 20f;

	public Quotation(Edge edge, String text) {
		this.edge = edge;
		this.text = text;
	}

	public Edge getEdge() {
		return edge;
	}

	public String getText() {
		return text;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getLength() {
		return edge.getV0().dst(edge.getV1());
	}

	/** unit vector on the side where the dimension line is set off: the edge's normal */
	public Vector2 getOffsetDirection() {
		return edge.getNormal();
	}

	/**
	 * Draws the dimension line with the renderer (begun, filled) and its text with the batch (begun);
	 * pixel is the size of one screen pixel in the drawing units.
	 */
	public void draw(ShapeRenderer renderer, Batch batch, float pixel, Color color) {
		Vector2 offset = getOffsetDirection().scl(distance * pixel);
		Vector2 a = edge.getV0().cpy().add(offset);
		Vector2 b = edge.getV1().cpy().add(offset);
		Vector2 tick = getOffsetDirection().scl(5 * pixel);
		renderer.setColor(color);
		renderer.rectLine(a, b, pixel);
		renderer.rectLine(edge.getV0().cpy().add(offset).sub(tick), edge.getV0().cpy().add(offset).add(tick), pixel);
		renderer.rectLine(edge.getV1().cpy().add(offset).sub(tick), edge.getV1().cpy().add(offset).add(tick), pixel);
		float rotation = b.cpy().sub(a).angle();
		if (rotation > 90 && rotation <= 270) {
			rotation -= 180;
		}
		Vector2 middle = a.add(b).scl(0.5f).mulAdd(getOffsetDirection(), 8 * pixel);
		AssetFont.getInstance().getSmallFont().drawTransformed(batch, text, middle.x, middle.y, 12 * pixel, rotation, 0, 0, color);
	}
}
