/*
 * Infinite 2D line given by an origin and a unit direction. It can find where it crosses another
 * line and draws itself as a 1000-unit segment from the origin.
 */
package com.gardaria.zaldalix.model.shape2d;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

import org.joml.Matrix2f;
import org.joml.Vector2f;

public class Line extends Shape {

	private final Vector2 origin;
	private final Vector2 dir;

	public Line(Vector2 origin, Vector2 dir) {
		this.origin = new Vector2(origin);
		this.dir = new Vector2(dir).nor();
	}

	public Vector2 getNormal() {
		return dir.cpy().rotate(90f);
	}

	public boolean intersect(Line other, Vector2 out) {
		// Each line is the set of points p with n·p = n·origin, so the two lines form a 2x2 system
		// whose rows are the normals. A line through (0,2) along x and one through (3,0) along y
		// give y=2 and -x=-3, so out becomes (3,2).
		final Vector2 normal = getNormal();
		final Vector2 otherNormal = other.getNormal();
		final Vector2f o0 = new Vector2f(origin.x, origin.y);
		final Vector2f o1 = new Vector2f(other.getOrigin().x, other.getOrigin().y);

		final Vector2f n0 = new Vector2f(normal.x, normal.y);
		final Vector2f n1 = new Vector2f(otherNormal.x, otherNormal.y);

		final Vector2f B = new Vector2f(o0.dot(n0), o1.dot(n1));
		final Matrix2f A = new Matrix2f(n0.x, n1.x, n0.y, n1.y);
		// With unit normals the determinant is the sine of the angle between the lines, so lines
		// closer than 1e-4 to parallel leave out untouched and return false.
		if (Math.abs(A.determinant()) < 1e-4f) {
			// parallel no rescue
			return false;
		}

		A.invert();
		A.transform(B);
		out.set(B.x, B.y);
		return true;
	}

	@Override
	public ArrayList<Vector2> calculateVertices() {
		return null;
	}

	@Override
	public void draw(ShapeRenderer shapeRenderer) {
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.line(origin, origin.cpy().add(dir.cpy().scl(1000f)));
		shapeRenderer.end();
	}

	public Vector2 getOrigin() {
		return origin;
	}

	public Vector2 getDir() {
		return dir;
	}

	@Override
	public boolean contains(Vector2 point) {
		return false;
	}
}
