/*
 * Draws a compound geometry on the 2D plan as a textured, triangulated polygon, and answers hit,
 * containment and overlap queries against the same triangles. The constructor sets model to the
 * room's world-to-scene transform times the border's world transform. It then triangulates the
 * border together with its extrusion vertices and packs the triangles into an indexed mesh. The
 * triangles stay in the border's local space: model maps them to scene space for drawing and
 * overlap, and inverseModel maps scene points back for hit and containment tests. positionChanged
 * later replaces model with a translation to the actor centre combined with its rotation.
 */
package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dressing.mathutils.EarClipper;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;

import melrorio.Commun.ActionProcessor;
import melrorio.assets.AssetsTextures;
import melrorio.assets.DrawingHelper;
import melrorio.scene2d.Geometry2DEventProcessor;
import melrorio.scenes.Scene;
import melrorio.screens.room.RoomController;
import melrorio.screens.room.RoomScreen;
import melrorio.screens.wall.Wall2D;

import geometry.Arc;
import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Polygon;
import geometry.Shape;

import java.util.ArrayList;

public class GeometryObject2D extends Object2D {

	protected CompoundObject geometry;
	/**
	 * Triangles in the border's local coordinates, built lazily by getTriangles or eagerly by
	 * calculateVerticesData.
	 */
	protected ArrayList<Triangle> triangles;
	/**
	 * Vertex data passed to PolygonSpriteBatch.draw together with indices; null until
	 * calculateVerticesData runs.
	 */
	protected float[] mesh;
	protected short[] indices;
	/**
	 * Shared by every instance; this half-transparent green replaces the actor colour while the
	 * world object is selected.
	 */
	protected static Color selectionColor = new Color(0f, 1f, 0f, 0.5f);

	protected Matrix4 model = new Matrix4().idt();
	/**
	 * Kept as the inverse of model; transformVertices and setModelTransform always update both
	 * matrices together.
	 */
	protected Matrix4 inverseModel = new Matrix4().idt();
	/**
	 * Created on the first polygon draw and then shared by all instances.
	 */
	public static ShapeRenderer shapeRenderer;

	public GeometryObject2D() {
		super();
	}

	public GeometryObject2D(GeometryObject geometryObject) {
		worldObject = geometryObject;
		eventListener = new Geometry2DEventProcessor(this);
		addListener(eventListener);
		setVisible(!worldObject.isHidden());
		geometry = geometryObject.getGeometry();

		transformVertices();

		setColor(1f, 1f, 1f, 0.8f);
		// The colour is set first because calculateVerticesData packs the current colour into
		// every mesh vertex as float bits.
		calculateVerticesData();
	}

	private void transformVertices() {
		// Matrix4.mul post-multiplies, so a point goes through the border's world transform first
		// and then through the world-to-scene transform.
		model = RoomController.getInstance().getWorldToSceneTransform().cpy()
				.mul(geometry.getBorder().getWorldTransform());
		inverseModel.set(model.cpy().inv());
	}

	public void calculateVerticesData() {
		CompoundShape shape = geometry.getBorder();
		
		shape.normalize();
		
		calculateTriangles();

		// Sized for three indices per triangle and handed to indexMesh along with the triangles.
		indices = new short[triangles.size() * 3];
		// Ordered u, u2, v, v2, so the mesh maps onto the sub-rectangle of the atlas region rather
		// than the whole texture.
		float[] uvRange = new float[] { textureRegion().getU(), textureRegion().getU2(), textureRegion().getV(),
				textureRegion().getV2() };
		mesh = MathUtilities.indexMesh(triangles, indices, uvRange,
				Color.toFloatBits(getColor().r, getColor().g, getColor().b, getColor().a));
	}

	protected void drawAsPoly(Batch batch) {
		if (mesh == null) {
			calculateVerticesData();
		}

		Color color = getColor();
		if (getWorldObject().isSelected()) {
			color = selectionColor;
		}

		// holding T shows the triangulation instead of the filled shape
		if (!Gdx.input.isKeyPressed(Input.Keys.T)) {
			// The caller's batch must be ended before another batch or renderer begins, and it is
			// begun again at the end so the caller finds it active.
			batch.end();

			PolygonSpriteBatch polyBatch = RoomController.getPolyBatch();
			Color oldColor = polyBatch.getColor();
			// The poly batch is shared through RoomController, so its transform and colour are
			// saved here and restored after drawing.
			Matrix4 originalTransform = polyBatch.getTransformMatrix().cpy();

			polyBatch.setProjectionMatrix(batch.getProjectionMatrix().cpy());

			polyBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			polyBatch.enableBlending();

			// The mesh is in border-local coordinates; model places it in scene space.
			polyBatch.setTransformMatrix(model);
			polyBatch.begin();
			polyBatch.setColor(color);
			polyBatch.draw(textureRegion().getTexture(), mesh, 0, mesh.length, indices, 0, indices.length);
			polyBatch.end();

			polyBatch.setTransformMatrix(originalTransform);
			polyBatch.setColor(oldColor);

			// we draw the border
			ArrayList<Vector2> vertices = geometry.getBorder().getVertices();
			if (shapeRenderer == null) {
				shapeRenderer = new ShapeRenderer();
			}
			shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
			shapeRenderer.setTransformMatrix(model);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
			shapeRenderer.setColor(Color.BLACK);
			for (int i = 0; i < vertices.size(); i++) {
				Vector2 current = vertices.get(i);
				// The modulo wraps the last vertex back to the first, closing the outline; with 4
				// vertices, i = 3 pairs with index 0.
				Vector2 next = vertices.get(Math.max((i + 1) % vertices.size(), 0));
				shapeRenderer.line(current, next);
			}
			shapeRenderer.end();
			batch.begin();
		} else {
			drawTriangles(batch);
		}
	}

	/**
	 * Debug view drawn while T is held: every triangle is outlined in red, placed in scene space
	 * through model.
	 */
	protected void drawTriangles(Batch batch) {
		batch.end();

		ShapeRenderer renderer = DrawingHelper.getDebugRenderer();
		renderer.setProjectionMatrix(batch.getProjectionMatrix());
		Matrix4 originalTransform = renderer.getTransformMatrix().cpy();
		renderer.setTransformMatrix(model);
		renderer.begin(ShapeRenderer.ShapeType.Line);
		renderer.setColor(Color.RED);
		for (Triangle t : triangles) {
			DrawingHelper.getDebugRenderer().triangle(t.getV0().x, t.getV0().y, t.getV1().x, t.getV1().y, t.getV2().x,
					t.getV2().y);
		}
		renderer.end();

		batch.begin();
		renderer.setTransformMatrix(originalTransform);
	}

	/**
	 * Gives the border and the extrusion opposite windings before the ear clipper receives them as
	 * the outer ring and the extrusion.
	 */
	public void calculateTriangles() {
		ArrayList<Vector2> border = geometry.getBorder().getVertices();
		ArrayList<Vector2> extrusion = geometry.getExtrusionVertices();
		MathUtilities.setWinding(border, 1);
		MathUtilities.setWinding(extrusion, -1);
		triangles = EarClipper.triangulate(border, extrusion);
	}

	/**
	 * Walls are never contained. A cheap overlap test runs first; then every rotated vertex of o
	 * must fall inside some triangle. If o overlaps but has no vertices, the result is true.
	 */
	public boolean contains(Object2D o) {

		if (o instanceof Wall2D) {
			return false;
		}

		if (!o.overlap(this)) {
			return false;
		}

		// we check with all vertices of the other object
		Vector3 tmp = new Vector3();
		for (Vector2 rv : o.getRotatedVertices()) {
			// Rotated vertices are in scene space; inverseModel brings each one into the
			// triangles' local space.
			tmp.set(rv, 0).mul(inverseModel);
			if (!occupyPoint(new Vector2(tmp.x, tmp.y))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Expects a point in local space and returns true at the first triangle that contains it; with
	 * no triangles the result is false.
	 */
	public boolean occupyPoint(Vector2 point) {
		for (Triangle t : getTriangles()) {
			if (t.contains(point)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public synchronized void calculateRotatedVertices() {
		// Rebuilt from scratch on each call: border vertices are mapped through model into scene
		// space, and the list stays empty when there is no border.
		rotatedVertices.clear();
		if (geometry.getBorder() != null) {
			Matrix4 transform = model; // where the plan draws the shape: its offset is in the world transform
			Vector3 tmp = new Vector3();
			for (Vector2 v : geometry.getBorder().getVertices()) {
				tmp.set(v, 0).mul(transform);
				rotatedVertices.add(new Vector2(tmp.x, tmp.y));
			}
		}
	}

	@Override
	public ArrayList<Vector2> calculateAttachmentPosition() {
		// Polygons contribute all their vertices and arcs only their two endpoints; each point is
		// copied, so mapping it through model leaves the border untouched.
		ArrayList<Vector2> criticalPoints = new ArrayList<>();
		for (Shape shape : geometry.getBorder().getNodes()) {
			if (shape instanceof Polygon) {
				criticalPoints.addAll(shape.getVertices().stream().map(p -> new Vector2(p)).toList());
			} else if (shape instanceof Arc) {
				criticalPoints.add(((Arc) shape).getV0().cpy());
				criticalPoints.add(((Arc) shape).getV1().cpy());
			}
		}

		Vector3 tmp = new Vector3();
		criticalPoints.forEach(p -> {
			tmp.set(p.x, p.y, 0).mul(model);
			p.set(tmp.x, tmp.y);
		});
		return criticalPoints;
	}

	@Override
	public void adjustTextureAndColors() {

		// Any exception, such as a border without a texture, is printed and leaves the previous
		// value in place.
		try {
			textureRegion = geometry.getBorder().getTexture().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected TextureRegion textureRegion() {
		// Looked up from the world object's border on every call; any exception falls back to the
		// default texture region.
		TextureRegion region;
		try {
			region = AssetsTextures.getInstance().getTextureRegion(
					((GeometryObject) worldObject).getGeometry().getBorder().getTexture().getPath());
		} catch (Exception e) {
			region = AssetsTextures.getInstance().getDefaultTextureRegion();
		}
		return region;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// A hidden object removes itself from its parent instead of drawing; visible ones draw the
		// top view on the room screen and the wall view elsewhere.
		if (!getWorldObject().isHidden()) {
			if (Scene.game.getScreen() == RoomScreen.getInstance()) {
				drawTopView(batch);
			} else {
				drawWallView(batch);
			}
		} else {
			remove();
		}
	}

	private void setModelTransform(Matrix4 transform) {
		model.set(transform);
		inverseModel.set(model.cpy().inv());
	}

	@Override
	protected void positionChanged() {
		super.positionChanged();

		// The rotation is in degrees about Z and is applied before the translation to the actor
		// centre; an actor at (10, 20) sized 4 x 6 is centred at (12, 23).
		Matrix4 rotationMatrix4 = new Matrix4().setToRotation(Vector3.Z, getRotation());
		Matrix4 translation = new Matrix4().setToTranslation(getX() + getWidth() / 2, getY() + getHeight() / 2, z);
		setModelTransform(translation.mul(rotationMatrix4));
	}

	@Override
	public void updateOrigin() {
		Vector3 stagePosition = new Vector3(getX(), getY(), z);
		if (absoluteOrigin == null) {
			absoluteOrigin = new Vector2();
		}
		// Stores the actor centre; z is carried in the vector but not kept.
		absoluteOrigin.set(stagePosition.x + getWidth() / 2, stagePosition.y + getHeight() / 2);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		if (touchable && this.getTouchable() != Touchable.enabled)
			return null;
		if (!isVisible())
			return null;
		Actor hit = null;

		Vector2 point = new Vector2(x, y);
		// The touch point goes to stage coordinates and then through inverseModel, into the space
		// where the triangles are tested.
		Vector3 localPoint = new Vector3(localToStageCoordinates(point), 1).mul(inverseModel);
		point.set(localPoint.x, localPoint.y);

		for (Triangle t : triangles) {
			if (t.contains(point)) {
				hit = this;
				break;
			}
		}

		return hit;
	}

	@Override
	protected void drawWallView(Batch batch) {

		if (!worldObject.isHidden()) {
			// Rotated vertices are refreshed first so that drawBorder uses the current model.
			calculateRotatedVertices();

			drawBorder(batch);

		}

		if (getWorldObject().isSelected() || getWorldObject().isDrawInnerQuotations()
				|| ActionProcessor.isShowInnerQuotations()) {
			DrawingHelper.drawQuotations(this, batch);
		}
	}

	@Override
	protected void drawTopView(Batch batch) {

		if (getWorldObject().isSelected()) {
			// The batch is ended only around drawDistanceLines, because drawAsPoly expects an
			// active batch and ends it itself.
			batch.end();
			DrawingHelper.drawDistanceLines(this, batch);
			batch.begin();
		}

		if (!worldObject.isHidden()) {
			drawAsPoly(batch);
		}
	}

	@Override
	public GeometryObject getWorldObject() {
		return ((GeometryObject) worldObject);
	}

	@Override
	public ArrayList<Edge> calculateEdges() {
		// The shared edges list is cleared and refilled, so earlier results returned by this
		// method change as well.
		edges.clear();
		edges.addAll(geometry.getBorder().getEdges());
		return edges;
	}

	public void geometryChanged() {
		// The actor takes the border's new size, which moves the centre that positionChanged uses
		// to build model.
		geometry.getBorder().calculateProperties();
		setWidth(geometry.getBorder().getWidth());
		setHeight(geometry.getBorder().getHeight());
		getWorldObject().setRequireRefrech(true);
	}

	@Override
	public boolean overlap(Polygon poly) {

		for (Triangle tri : getTriangles()) {

			// Each triangle is copied before being transformed into scene space, so the cached
			// local triangles stay unchanged; the method returns at the first overlapping pair.
			Triangle t2d = new Triangle(tri.getV0().cpy(), tri.getV1().cpy(), tri.getV2().cpy());

			t2d.transform(model);

			// for all triangles of the poly we check for overlap
			for (Triangle trii : poly.getTriangles()) {

				if (t2d.overlap(trii)) {
					return true;
				}

			}
		}

		return false;
	}

	// Getters and Setters

	public ArrayList<Triangle> getTriangles() {
		if (triangles == null) {
			calculateTriangles();
		}
		return triangles;
	}

	public void setTriangles(ArrayList<Triangle> triangles) {
		this.triangles = triangles;
	}

	public CompoundObject getGeometry() {
		return geometry;
	}

	public void setGeometry(CompoundObject geometry) {
		this.geometry = geometry;
	}

	public Matrix4 getModel() {
		return model;
	}

	public Matrix4 getInverseModel() {
		return inverseModel;
	}

}
