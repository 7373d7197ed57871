package melrorio.quotation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import melrorio.assets.AssetFont;
import melrorio.object3d.Object3D;

import org.frs.svg.Line;

/**
 * A dimension of a 3D object: the segment between two world points, its value (the object's real dimension, or
 * the segment's length) and where it falls on the screen.
 */
public class Object3DQuotation {
	private final Vector3 v0;
	private final Vector3 v1;
	private final Object3D source;
	private final float value;
	private final Vector2 screen0 = new Vector2();
	private final Vector2 screen1 = new Vector2();

	public Object3DQuotation(Vector3 v0, Vector3 v1, Object3D source) {
		this(v0, v1, source, v0.dst(v1));
	}

	public Object3DQuotation(Vector3 v0, Vector3 v1, Object3D source, float value) {
		this.v0 = v0;
		this.v1 = v1;
		this.source = source;
		this.value = value;
	}

	public Object3D getSource() {
		return source;
	}

	public float getLength() {
		return v0.dst(v1);
	}

	/** the value in millimetres */
	public String getText() {
		return String.valueOf(Math.round(value * 1000));
	}

	public Vector3 getDirection(boolean normalized) {
		Vector3 dir = v1.cpy().sub(v0);
		return normalized ? dir.nor() : dir;
	}

	public Vector3 getCenter() {
		return v0.cpy().add(v1).scl(0.5f);
	}

	public Line getLine() {
		return new Line(v0.cpy(), getDirection(true));
	}

	/** projects the end points on the screen (or a viewport of the given size) */
	public void calculateDrawingPoints(Camera camera) {
		calculateDrawingPoints(camera, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public void calculateDrawingPoints(Camera camera, float width, float height) {
		Vector3 p0 = camera.project(v0.cpy(), 0, 0, width, height);
		Vector3 p1 = camera.project(v1.cpy(), 0, 0, width, height);
		screen0.set(p0.x, p0.y);
		screen1.set(p1.x, p1.y);
	}

	public Vector2 getScreen0() {
		return screen0;
	}

	public Vector2 getScreen1() {
		return screen1;
	}

	public float getLengthOnScreen() {
		return screen0.dst(screen1);
	}

	/** draws the dimension line and its value in screen space, where calculateDrawingPoints put it */
	public void draw(Batch batch, ShapeRenderer renderer) {
		if (getLengthOnScreen() < 1) {
			return;
		}
		Matrix4 screen = new Matrix4().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// the shape renderer must not draw between the batch's begin and end
		boolean drawing = batch.isDrawing();
		if (drawing) {
			batch.end();
		}
		Vector2 dir = screen1.cpy().sub(screen0).nor();
		Vector2 tick = dir.cpy().rotate90(1).scl(6);
		renderer.setProjectionMatrix(screen);
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		renderer.setColor(Color.BLUE);
		renderer.rectLine(screen0, screen1, 2);
		renderer.rectLine(screen0.cpy().add(tick), screen0.cpy().sub(tick), 2);
		renderer.rectLine(screen1.cpy().add(tick), screen1.cpy().sub(tick), 2);
		renderer.end();
		float rotation = dir.angle();
		if (rotation > 90 && rotation <= 270) {
			rotation -= 180;
		}
		Vector2 middle = screen0.cpy().add(screen1).scl(0.5f).mulAdd(tick, 2);
		Matrix4 projection = batch.getProjectionMatrix().cpy();
		batch.setProjectionMatrix(screen);
		AssetFont.getInstance().getSmallFont().drawTransformed(batch, getText(), middle.x, middle.y, 14, rotation, 0, 0,
				Color.BLUE);
		batch.setProjectionMatrix(projection);
		if (drawing) {
			batch.begin();
		}
	}
}
