package geometry;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

/**
 * A tool that draws a shape vertex by vertex, or edits an existing one.
 */
public interface IDrawer<T extends Shape> {

	void begin(boolean closed);

	void edit(T shape);

	T endDrawing();

	void clear();

	void draw(Matrix4 projection);

	ArrayList<Vector2> getVertices();
}
