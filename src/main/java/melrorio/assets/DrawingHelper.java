package melrorio.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Edge;

import melrorio.Commun.AbstractScreen;
import melrorio.object3d.Object2D;
import melrorio.quotation.Quotation;
import melrorio.scenes.Scene;

import java.util.ArrayList;

/**
 * Drawing helpers of the 2D views: dashed (cut) lines, texts, dimensions, distances to the surrounding edges,
 * doors, outlines and the hatch of the walls.
 */
public class DrawingHelper {
	private static ShapeRenderer debugRenderer;

	public static ShapeRenderer getDebugRenderer() {
		if (debugRenderer == null) {
			debugRenderer = new ShapeRenderer();
			debugRenderer.setAutoShapeType(true);
		}
		return debugRenderer;
	}

	/** size of one screen pixel in the units of the projection */
	private static float pixel(Matrix4 projection) {
		float m00 = Math.abs(projection.val[Matrix4.M00]);
		return m00 == 0 ? 1f : 2f / (m00 * Gdx.graphics.getWidth());
	}

	private static float pixel(Object2D object, Batch batch) {
		if (object.getStage() != null) {
			return object.getPixelWidth();
		}
		return pixel(batch.getProjectionMatrix());
	}

	/** metres per stage unit of the current screen */
	private static float metresPerUnit() {
		try {
			float scale = ((AbstractScreen) Scene.game.getScreen()).getController().getScales()[0];
			return scale == 0 ? 1f : 1f / scale;
		} catch (Exception e) {
			return 1f;
		}
	}

	/** draws with the debug renderer (filled), beginning and ending it when the caller did not */
	private static void filled(Runnable drawing) {
		ShapeRenderer renderer = getDebugRenderer();
		boolean begun = !renderer.isDrawing();
		if (begun) {
			renderer.begin(ShapeRenderer.ShapeType.Filled);
		} else {
			renderer.set(ShapeRenderer.ShapeType.Filled);
		}
		drawing.run();
		if (begun) {
			renderer.end();
		}
	}

	/**
	 * Runs a drawing of the debug renderer in the batch's space; a batch that is drawing is ended before (a shape
	 * renderer must not draw between a batch's begin and end) and begun again after.
	 */
	private static void inBatchSpace(Batch batch, Runnable drawing) {
		boolean wasDrawing = batch.isDrawing();
		if (wasDrawing) {
			batch.end();
		}
		getDebugRenderer().setProjectionMatrix(batch.getProjectionMatrix());
		getDebugRenderer().setTransformMatrix(batch.getTransformMatrix());
		drawing.run();
		if (wasDrawing) {
			batch.begin();
		}
	}

	/** a dashed line from a to b in the batch's space */
	public static void drawCutLine(Vector2 a, Vector2 b, Batch batch, Color color, float width, float dash, float gap) {
		inBatchSpace(batch, () -> drawCutLine(a.x, a.y, b.x, b.y, color, width, dash, gap));
	}

	/** a dashed line with the debug renderer's current matrices */
	public static void drawCutLine(float x0, float y0, float x1, float y1, Color color, float width, float dash, float gap) {
		Vector2 a = new Vector2(x0, y0);
		Vector2 dir = new Vector2(x1 - x0, y1 - y0);
		float length = dir.len();
		if (length == 0 || dash <= 0) {
			return;
		}
		dir.scl(1f / length);
		filled(() -> {
			getDebugRenderer().setColor(color);
			for (float d = 0; d < length; d += dash + Math.max(gap, 0)) {
				Vector2 s = a.cpy().mulAdd(dir, d);
				Vector2 e = a.cpy().mulAdd(dir, Math.min(d + dash, length));
				getDebugRenderer().rectLine(s, e, width);
			}
		});
	}

	public static void drawLine(Vector2 a, Vector2 b, Batch batch, Color color, float width) {
		inBatchSpace(batch, () -> filled(() -> {
			getDebugRenderer().setColor(color);
			getDebugRenderer().rectLine(a, b, width);
		}));
	}

	/** a text centred on the position; scale 1 is 24 screen pixels high */
	public static void drawText(String text, Vector3 position, float rotation, Color color, float scale, Batch batch) {
		float size = 24 * scale * pixel(batch.getProjectionMatrix());
		AssetFont.getInstance().getSmallFont().drawTransformed(batch, text, position.x, position.y, size, rotation, 0, 0, color);
	}

	private static void drawQuotations(Object2D object, Batch batch, float distance) {
		ArrayList<Quotation> quotations = object.getQuotations();
		float pixel = pixel(object, batch);
		// lines by the debug renderer, texts by the batch, the renderer begun first and ended last
		inBatchSpace(batch, () -> filled(() -> {
			batch.begin();
			for (Quotation quotation : quotations) {
				quotation.setDistance(distance);
				quotation.draw(getDebugRenderer(), batch, pixel, Color.BLACK);
			}
			batch.end();
		}));
	}

	/** the object's dimensions, set off outside its edges */
	public static void drawQuotations(Object2D object, Batch batch) {
		drawQuotations(object, batch, 20f);
	}

	/** the object's dimensions in the top view, written inside its outline */
	public static void drawQuotationsTopView(Object2D object, Batch batch) {
		drawQuotations(object, batch, -15f);
	}

	/** the outline of the object, width in screen pixels */
	public static void drawRotatedEdges(Object2D object, Batch batch, float width, Color color) {
		ArrayList<Vector2> points = object.getRotatedVertices();
		if (points.size() < 2) {
			return;
		}
		float pixel = pixel(object, batch);
		boolean drawing = batch.isDrawing();
		if (drawing) {
			batch.end();
		}
		getDebugRenderer().setProjectionMatrix(batch.getProjectionMatrix());
		getDebugRenderer().setTransformMatrix(new Matrix4());
		filled(() -> {
			getDebugRenderer().setColor(color);
			for (int i = 0; i < points.size(); i++) {
				getDebugRenderer().rectLine(points.get(i), points.get((i + 1) % points.size()), width * pixel);
			}
			getDebugRenderer().setColor(Color.BLACK);
		});
		if (drawing) {
			batch.begin();
		}
	}

	/** the hit of the half line from start along dir with the edges, or null */
	static Vector2 nearestHit(Vector2 start, Vector2 dir, ArrayList<Edge> edges) {
		Vector2 best = null;
		float bestT = Float.MAX_VALUE;
		for (Edge edge : edges) {
			Vector2 p = edge.getV0(), q = edge.getV1();
			Vector2 e = q.cpy().sub(p);
			float denom = dir.crs(e);
			if (Math.abs(denom) < 1e-9f) {
				continue;
			}
			Vector2 sp = p.cpy().sub(start);
			float t = sp.crs(e) / denom;
			float u = sp.crs(dir) / denom;
			if (t > 1e-4f && u >= 0 && u <= 1 && t < bestT) {
				bestT = t;
				best = start.cpy().mulAdd(dir, t);
			}
		}
		return best;
	}

	/** dashed lines with their length from each side of the object to the nearest edge around it */
	public static void drawDistanceLines(Object2D object, Batch batch) {
		ArrayList<Edge> edges = object.getSurroundingEdges();
		ArrayList<Vector2> vertices = object.getRotatedVertices();
		if (edges.isEmpty() || vertices.isEmpty() || object.getDirection() == null) {
			return;
		}
		Vector2 center = object.getAbsoluteOrigin().cpy();
		float pixel = pixel(object, batch);
		float metres = metresPerUnit();
		Vector2[] directions = { object.getDirection().cpy().nor(), object.getDirection().cpy().nor().scl(-1),
				object.getNormal().cpy().nor(), object.getNormal().cpy().nor().scl(-1) };
		for (Vector2 dir : directions) {
			float extent = 0;
			for (Vector2 v : vertices) {
				extent = Math.max(extent, v.cpy().sub(center).dot(dir));
			}
			Vector2 start = center.cpy().mulAdd(dir, extent);
			Vector2 hit = nearestHit(start, dir, edges);
			if (hit == null) {
				continue;
			}
			drawCutLine(start, hit, batch, Color.DARK_GRAY, pixel, 8 * pixel, 4 * pixel);
			String text = Math.round(start.dst(hit) * metres * 1000) + "";
			Vector2 middle = start.cpy().add(hit).scl(0.5f).mulAdd(dir.cpy().rotate90(1), 10 * pixel);
			drawText(text, new Vector3(middle, 0), 0, Color.DARK_GRAY, 0.5f, batch);
		}
	}

	/** while an object is dragged on a wall view, its distances to the edges around it */
	public static void drawPositionOnWalls(Object2D target) {
		if (target.getStage() == null) {
			return;
		}
		Batch batch = target.getStage().getBatch();
		batch.setProjectionMatrix(target.getStage().getCamera().combined);
		drawDistanceLines(target, batch);
	}

	/** the door fronts of a cabinet, along its front edge (two leaves beyond 600 mm) */
	public static void drawDoors(Object2D object, Batch batch) {
		ArrayList<Vector2> v = object.getRotatedVertices();
		if (v.size() != 4 || object.getNormal() == null) {
			return;
		}
		float pixel = pixel(object, batch);
		Vector2 a = v.get(1), b = v.get(2);
		Vector2 out = object.getNormal().cpy().nor().scl(3 * pixel);
		boolean drawing = batch.isDrawing();
		if (drawing) {
			batch.end();
		}
		getDebugRenderer().setProjectionMatrix(batch.getProjectionMatrix());
		getDebugRenderer().setTransformMatrix(new Matrix4());
		filled(() -> {
			getDebugRenderer().setColor(Color.BROWN);
			getDebugRenderer().rectLine(a.cpy().add(out), b.cpy().add(out), 3 * pixel);
			if (a.dst(b) * metresPerUnit() > 0.6f) {
				Vector2 m = a.cpy().add(b).scl(0.5f);
				getDebugRenderer().setColor(Color.BLACK);
				getDebugRenderer().rectLine(m, m.cpy().add(out.cpy().scl(2)), pixel);
			}
			getDebugRenderer().setColor(Color.BLACK);
		});
		if (drawing) {
			batch.begin();
		}
	}

	/** the swing of a door: a quarter circle from its hinge, of the door's width */
	public static void drawDoorsarc(Object2D object, Batch batch) {
		ArrayList<Vector2> v = object.getRotatedVertices();
		if (v.size() != 4 || object.getNormal() == null) {
			return;
		}
		float pixel = pixel(object, batch);
		Vector2 hinge = v.get(1);
		Vector2 leaf = v.get(2).cpy().sub(hinge);
		float radius = leaf.len();
		float start = leaf.angle();
		// sweep toward the front of the object
		float sweep = leaf.crs(object.getNormal()) >= 0 ? 90 : -90;
		boolean drawing = batch.isDrawing();
		if (drawing) {
			batch.end();
		}
		getDebugRenderer().setProjectionMatrix(batch.getProjectionMatrix());
		getDebugRenderer().setTransformMatrix(new Matrix4());
		filled(() -> {
			getDebugRenderer().setColor(Color.GRAY);
			int segments = 24;
			Vector2 previous = null;
			for (int i = 0; i <= segments; i++) {
				Vector2 p = new Vector2(radius, 0).rotate(start + sweep * i / segments).add(hinge);
				if (previous != null) {
					getDebugRenderer().rectLine(previous, p, pixel);
				}
				previous = p;
			}
			getDebugRenderer().rectLine(hinge, previous, pixel);
			getDebugRenderer().setColor(Color.BLACK);
		});
		if (drawing) {
			batch.begin();
		}
	}

	/** a tile of diagonal hatching (the cut of the walls) */
	public static Pixmap createHachedPixmap() {
		int size = 32;
		Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.LIGHT_GRAY);
		pixmap.fill();
		pixmap.setColor(Color.DARK_GRAY);
		for (int offset = -size; offset < size; offset += 8) {
			pixmap.drawLine(offset, size, offset + size, 0);
		}
		return pixmap;
	}
}
