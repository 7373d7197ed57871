package com.gardaria.zaldalix.graphics.gdx;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.math.Vector2;
import com.gardaria.zaldalix.model.shape2d.Shape;

/**
 * A zone of the screen that runs a command when it is clicked with the left button.
 */
public class ClickableScreenZone {
	private final Shape zone;
	private final Runnable command;

	public ClickableScreenZone(Shape zone, Runnable command) {
		this.zone = zone;
		this.command = command;
	}

	public boolean touchDown(int x, int y, int pointer, int button) {
		if (button != Buttons.LEFT || !zone.contains(new Vector2(x, y))) {
			return false;
		}
		command.run();
		return true;
	}
}
