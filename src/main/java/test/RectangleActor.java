/*
 * A scene2d rectangle filled in the actor's color through a shared ShapeRenderer, with an optional
 * starting position.
 */
package test;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

class RectangleActor extends Actor {
	private float width;
	private float height;
	private Color color;
	private ShapeRenderer shapeRenderer;

	public RectangleActor(float width, float height, Color color, ShapeRenderer shapeRenderer) {
		this.width = width;
		this.height = height;
		this.color = color;
		this.shapeRenderer = shapeRenderer;
		setSize(width, height);
	}
	public RectangleActor(float x, float y,float width, float height, Color color, ShapeRenderer shapeRenderer) {
		this(width, height, color, shapeRenderer);
		setPosition(x,y);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Ends the batch so the ShapeRenderer can draw, then fills the bounds with alpha scaled by
		// parentAlpha. It uses whatever projection the renderer already holds and restarts the
		// batch for the stage.
		batch.end();
		Color c = getColor();
		shapeRenderer.setColor(c.r, c.g, c.b, c.a * parentAlpha);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		shapeRenderer.end();
		batch.begin();
	}
}
