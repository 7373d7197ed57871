/*
 * Defines the contract for two-dimensional shapes held as Vector2 vertex lists, which a libGDX
 * ShapeRenderer can draw and which can be copied, scaled, translated, matrix-transformed, measured
 * against points and given a winding.
 */
package geometry;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public interface Shape {

	public abstract void draw(ShapeRenderer renderer, Color color);
	
	public abstract  ArrayList<Vector2> getVertices();

	public abstract Vector2 getlastVertex();

	public abstract void scale(Vector2 scale);
	
	/**
	 * The caller's assignment target picks the concrete Shape type returned.
	 */
	public abstract <T extends Shape> T cpy();
	
	public abstract float distanceTo(Vector2 p);
	
	public abstract Vector2 projectPoint(Vector2 p);
	
	public abstract Object select(Vector2 point);

	public abstract int getWinding();
	
	public void setWinding(int winding);
	
	public abstract void translate(Vector2 center);

	public abstract void transform(Matrix4 transform);

	
	
}
