/*
 * Circle shape whose containment test compares a point's distance from the center with the radius.
 */
package com.gardaria.zaldalix.model.shape2d;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public class Circle extends Shape{

	private Vector2 center;
	private float radius;

	public Circle(Vector2 center, float radius) {
		// Copied so later changes to the caller's vector do not move the circle.
		this.center = center.cpy();
		this.radius = radius;
	}

	public Circle(float centerX, float centerY, float radius) {
		this.center = new Vector2(centerX, centerY);
		this.radius = radius;
	}

	@Override
	public ArrayList<Vector2> calculateVertices() {
		return null;
	}

	@Override
	public void draw(ShapeRenderer shaperenderer) {
		
	}

	@Override
	public boolean contains(Vector2 point) {

		// The boundary counts as inside: center (0,0), radius 2 and point (2,0) give true.
		if(center.dst(point) <= radius) return true;
		else return false;
	}



}
