/*
 * Abstract base for 2D shapes, each of which supplies its vertex list, draws itself with a
 * ShapeRenderer and answers point containment.
 */
package com.gardaria.zaldalix.model.shape2d;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public abstract class Shape {
	
	protected ArrayList<Vector2> vertices;
	
	public abstract ArrayList<Vector2> calculateVertices();
	
	public abstract void draw(ShapeRenderer shaperenderer);
	
	public abstract boolean contains(Vector2 Point);

}
