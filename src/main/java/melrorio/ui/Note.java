/*
 * Draws a text note as a scene2d actor at its own position and rotation, keeping an optional
 * Surface it belongs to. Nothing is drawn while the text is null or the actor is not on a stage.
 */
package melrorio.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Surface;

import melrorio.assets.AssetFont;

/**
 * A text note placed on the plan (no context) or on a wall surface (its context).
 */
public class Note extends com.badlogic.gdx.scenes.scene2d.Actor {
	private String text;
	private Surface context;

	public Note(String text, Surface context) {
		this.text = text;
		this.context = context;
	}

	public Surface getContext() {
		return context;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (text == null || getStage() == null) {
			return;
		}
		// World length of one screen pixel, from unprojecting two screen points one pixel apart;
		// passing 14 * pixel as the size makes the text follow the camera zoom and keep the same
		// size on screen.
		float pixel = getStage().getCamera().unproject(new Vector3(1, 0, 0)).sub(getStage().getCamera().unproject(new Vector3())).len();
		AssetFont.getInstance().getSmallFont().drawTransformed(batch, text, getX(), getY(), 14 * pixel, getRotation(), 1, 0,
				Color.DARK_GRAY);
	}
}
