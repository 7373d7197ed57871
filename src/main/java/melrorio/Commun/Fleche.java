/*
 * Holds an arrow as a segment from start to end, plus the wall surface it belongs to or null for
 * the plan. The inner actor reads that segment on each draw and paints it in red: a line with a
 * filled triangular head at the end point, sized in screen pixels.
 */
package melrorio.Commun;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import dressing.mathutils.Surface;

import melrorio.shapes.LineSegment;

/**
 * An arrow annotation of the plan (no context) or of a wall surface (its context).
 */
public class Fleche {
	private final LineSegment segment = new LineSegment();
	private final FlecheSegment flecheSegment = new FlecheSegment();
	private Surface context;

	public Fleche(Vector2 start, Vector2 end, Surface context) {
		segment.setStart(start.x, start.y);
		segment.setEnd(end.x, end.y);
		this.context = context;
	}

	public Actor getFlecheSegment() {
		return flecheSegment;
	}

	public Surface getContext() {
		return context;
	}

	/** the actor drawing the arrow: a line with its head at the end point */
	class FlecheSegment extends Actor {
		private ShapeRenderer renderer;

		@Override
		public void draw(Batch batch, float parentAlpha) {
			if (segment.getLength() == 0 || getStage() == null) {
				return;
			}
			if (renderer == null) {
				renderer = new ShapeRenderer();
			}
			// World length of one screen pixel, found by unprojecting two screen points one pixel
			// apart, so the arrow keeps its on-screen size at any zoom.
			float pixel = getStage().getCamera().unproject(new Vector3(1, 0, 0))
					.sub(getStage().getCamera().unproject(new Vector3())).len();
			// A shape renderer cannot draw between a batch's begin and end, so the batch is ended
			// here and begun again afterwards.
			batch.end();
			renderer.setProjectionMatrix(batch.getProjectionMatrix());
			renderer.begin(ShapeRenderer.ShapeType.Filled);
			renderer.setColor(Color.RED);
			Vector2 end = segment.getEnd();
			Vector2 back = segment.getDirection().scl(-14 * pixel);
			renderer.rectLine(segment.getStart(), end, 2 * pixel);
			// The back vector, turned 25 degrees each way from the end point, gives the head's two
			// rear corners.
			Vector2 left = end.cpy().add(back.cpy().rotate(25));
			Vector2 right = end.cpy().add(back.cpy().rotate(-25));
			renderer.triangle(end.x, end.y, left.x, left.y, right.x, right.y);
			renderer.end();
			batch.begin();
		}
	}
}
