/*
 * Draws one world object on a scene2d stage, as a plan view or a wall view, and works out its
 * footprint from the actor's box and the world object's rotation. The footprint is the rotated
 * outline corners, the outline edges, the attachment points and the edges of the other actors on
 * the same stage. Moves, resizes and rotations rebuild these cached lists through positionChanged,
 * sizeChanged and rotationChanged, and positionChanged also reports the change to the current
 * screen's controller. getRotatedVertices fills the outline cache on demand and hands out copies;
 * edges, overlap tests, snapping and distance labels are all built on it. The top view is drawn
 * only while the current screen is the RoomScreen instance, and on a SurfaceScreen the rotation is
 * treated as zero.
 */
package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import dressing.controller.tools.ToolController;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Surface;
import dressing.mathutils.Triangle;
import dressing.mathutils.Vector4;
import dressing.model.DesignObject3D;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.ActionProcessor;
import melrorio.Commun.ScreenController;
import melrorio.assets.AssetsTextures;
import melrorio.assets.DrawingHelper;
import melrorio.quotation.Quotation;
import melrorio.scenes.Scene;
import melrorio.screens.room.RoomController;
import melrorio.screens.room.RoomScreen;
import melrorio.screens.wall.SurfaceScreen;
import melrorio.screens.wall.Wall2D;

import geometry.Shape;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import space.earlygrey.shapedrawer.ShapeDrawer;

import utils.EmfUtils;

/**
 * A 2D representation of an in world object at the "Stage" level
 *
 */
public class Object2D extends Actor implements Disposable {

	/**
	 * @return the beforesurfaces
	 */
	public List<Surface> getBeforesurfaces() {
		return beforesurfaces;
	}

	/**
	 * @param beforesurfaces the beforesurfaces to set
	 */
	public void setBeforesurfaces(List<Surface> beforesurfaces) {
		this.beforesurfaces = beforesurfaces;
	}

	/**
	 * @return the oldRotation
	 */
	public float getOldRotation() {
		return oldRotation;
	}

	/**
	 * @param oldRotation the oldRotation to set
	 */
	public void setOldRotation(float oldRotation) {
		this.oldRotation = oldRotation;
	}

	/**
	 * @return the oldPosition
	 */
	public Vector3 getOldPosition() {
		return oldPosition;
	}

	/**
	 * @param oldPosition the oldPosition to set
	 */
	public void setOldPosition(Vector3 oldPosition) {
		this.oldPosition = oldPosition;
	}

	

	/**
	 * @return the oldDimention
	 */
	public Vector4 getOldDimention() {
		return oldDimention;
	}

	/**
	 * @param oldDimention the oldDimention to set
	 */
	public void setOldDimention(Vector4 oldDimention) {
		this.oldDimention = oldDimention;
	}

	public Object2D() {
	}

	/**
	 * The origin is set from the size before any size is given; a new Actor has zero width and
	 * height, so it starts at (0,0). The event processor is registered as an input listener, and
	 * visibility follows the world object's hidden flag.
	 */
	public Object2D(WorldObject worldObject) {
		super();
		setOrigin(this.getWidth() / 2, this.getHeight() / 2);
		this.worldObject = worldObject;
		eventListener = new Object2DEventProcessor(this);
		addListener(eventListener);
		setVisible(!worldObject.isHidden());

	}

	/**
	 * Picks the texture key from the world object's properties: "top-texture" in top view,
	 * "front-texture" otherwise. A missing key gives null, which textureRegion() turns into the
	 * default region.
	 */
	public void adjustTextureAndColors() {
		if (topView) {
			textureRegion = (String) getWorldObject().getProperties().get("top-texture");
		} else {
			textureRegion = (String) getWorldObject().getProperties().get("front-texture");

		}
	}

	/**
	 * Centre of the unrotated box in stage coordinates. The vector is updated in place, so anyone
	 * holding the reference sees the new value. Example: x=100, y=50, w=60, h=40 gives (130,70).
	 */
	public void updateOrigin() {
		if (absoluteOrigin == null)
			absoluteOrigin = new Vector2();
		absoluteOrigin.x = getX() + 0.5f * getWidth();
		absoluteOrigin.y = getY() + 0.5f * getHeight();
	}

	/**
	 * Reuses and returns the field list itself, so callers share it. A KitchenElement whose design
	 * type is "HAUT_COINS_L" or "BAS_COINS_L", shown on a RoomScreen, gets only its four box
	 * corners rotated about absoluteOrigin. Every other object gets its rotated outline corners
	 * plus the four side midpoints, so a rectangle yields eight points.
	 */
	public ArrayList<Vector2> calculateAttachmentPosition() {
		if (attachementPoints == null)
			attachementPoints = new ArrayList<Vector2>();
		else
			attachementPoints.clear();
		if (getWorldObject() instanceof KitchenElement) {
			DesignObject3D d = ((KitchenElement) getWorldObject()).getDesignObject();
			if ((Scene.game.getScreen()) instanceof RoomScreen && d != null && (EmfUtils.getDesignCaissonType(d).equals("HAUT_COINS_L") || EmfUtils.getDesignCaissonType(d).equals("BAS_COINS_L"))) {

				if (vertices == null) {
					setVertices();
				}
				// vertices holds x,y pairs, so the loop steps by two and visits four corners.
				for (int i = 0; i < vertices.length; i = i + 2) {
					Vector2 corner = new Vector2(vertices[i], vertices[i + 1]);
					attachementPoints.add(MathUtilities.rotate(absoluteOrigin, corner, getWorldObject().getRotation()));
				}
				return attachementPoints;
			}
		}
		attachementPoints.addAll(getRotatedVertices());
		// Midpoints of the unrotated sides. Example: x=0, y=0, w=60, h=40 gives top (30,40),
		// bottom (30,0), left (0,20) and right (60,20), each then rotated like the outline.
		Vector2 top = new Vector2(getX() + 0.5f * getWidth(), getY() + getHeight());
		Vector2 bottom = new Vector2(getX() + 0.5f * getWidth(), getY());
		Vector2 left = new Vector2(getX(), getY() + 0.5f * getHeight());
		Vector2 right = new Vector2(getX() + getWidth(), getY() + 0.5f * getHeight());
		float rotation = getWorldObject().getRotation();
		if ((Scene.game.getScreen()) instanceof SurfaceScreen) {
			rotation = 0;
		}
		top = MathUtilities.rotate(absoluteOrigin, top, rotation);
		bottom = MathUtilities.rotate(absoluteOrigin, bottom, rotation);
		left = MathUtilities.rotate(absoluteOrigin, left, rotation);
		right = MathUtilities.rotate(absoluteOrigin, right, rotation);
		attachementPoints.add(top);
		attachementPoints.add(bottom);
		attachementPoints.add(left);
		attachementPoints.add(right);
		return attachementPoints;
	}

	/**
	 * Two objects are first separated by height. Real-world y is treated as a centre, and the pair
	 * is apart when twice the gap is at least the sum of the heights. Example: y 0.5 and 1.6,
	 * heights 1 and 1: 2.2 >= 2, so false, and touching counts as apart. After that, only this
	 * object's corners are tested against the other object's shape.
	 */
	public boolean overlap(Object2D o) {
		boolean overlap = false;
		float z1 = getWorldObject().getRealWorldPosition().y;
		float z2 = o.getWorldObject().getRealWorldPosition().y;
		float dim1 = getWorldObject().getRealWorldDimension().y;
		float dim2 = o.getWorldObject().getRealWorldDimension().y;
		if (2 * Math.abs(z1 - z2) >= dim1 + dim2) {
			return false;
		}

		if (o instanceof GeometryObject2D) {
			GeometryObject2D go = (GeometryObject2D) o;
			for (Triangle t : go.getTriangles()) {
				for (Vector2 v : getRotatedVertices()) {
					// Maps each corner into the geometry object's local space with its inverse
					// model matrix, because its triangles are stored in that space.
					Vector3 vv = new Vector3(v, 0).mul(go.getInverseModel());
					if (t.contains(new Vector2(vv.x, vv.y))) {
						return true;
					}
				}
			}
			return false;
		}

		ArrayList<Vector2> c = new ArrayList<>();
		c.addAll(o.getRotatedVertices());
		List<Vector2> v1 = new ArrayList<>();
		v1.addAll(getRotatedVertices());
		for (int i = 0; i < v1.size(); i++) {
			Vector2 v0 = v1.get(i);
			overlap = MathUtilities.isPointInsideConvexPolygon(v0, c);
			if (overlap) {
				return overlap;
			}
		}
		return overlap;
	}

	/**
	 * Checks every pair of this object's rotated corners against the corners of each visible other
	 * Object2D and keeps the shortest distance. The pair is written into a (own corner) and b
	 * (other corner), and the owner of b is returned. With no stage or no candidates it returns
	 * null and leaves a and b untouched. Ties keep the first pair, since only a strictly smaller
	 * distance replaces it.
	 */
	public Object2D getClosestObject(Vector2 a, Vector2 b) {
		Object2D closestObject = null;
		ArrayList<Object2D> otherObject2D = new ArrayList<>();
		if (getStage() == null) {
			return closestObject;
		}
		if (getStage().getActors() == null) {
			return closestObject;
		}
		Array<Actor> children = new Array<>();
		// Works on a copy of the stage's actor list, so the loop never walks the live array.
		children.addAll(getStage().getActors());
		for (Actor child : children) {
			if (child instanceof Object2D) {
				if (child != this) {
					Object2D c2D = (Object2D) child;
					if (!c2D.getWorldObject().isHidden()) {
						otherObject2D.add(c2D);
					}
				}
			}
		}

		// -1 means nothing found yet, so the first distance is always accepted.
		float dis = -1;
		List<Vector2> v1 = new ArrayList<>();
		v1.addAll(getRotatedVertices());
		for (Vector2 v00 : v1) {
			for (Object2D obj : otherObject2D) {
				ArrayList<Vector2> vertices = new ArrayList<>();
				vertices.addAll(obj.getRotatedVertices());
				for (Vector2 v01 : vertices) {
					float d = (v00.cpy()).sub(v01).len();
					if (dis < 0 || dis > d) {
						dis = d;
						closestObject = obj;
						a.set(v00.cpy());
						b.set(v01.cpy());
					}
				}
			}
		}
		return closestObject;
	}

	public Shape getClosestSurface() {
		return null;
	}

	/**
	 * Snaps the actor by moving it so its closest corner lands on the nearest corner of the
	 * nearest object. Example: a=(10,10), b=(12,15) moves it by (2,5). When nothing is found, a
	 * and b stay at zero and it does not move.
	 */
	public void adjustPosition() {
		Vector2 a = new Vector2();
		Vector2 b = new Vector2();
		getClosestObject(a, b);
		Vector3 translation = new Vector3(b.cpy().sub(a), 0);
		Vector2 coordinate = new Vector2(getX(), getY()).add(b.cpy().sub(a));
		setPosition(coordinate.x, coordinate.y);
	}

	/**
	 * Copies the actor rotation of the closest object, less 90 degrees when that object is a Wall.
	 * Setting the actor rotation fires rotationChanged, which refreshes the attachment points.
	 */
	public void adjustRotation() {
		Vector2 a = new Vector2();
		Vector2 b = new Vector2();
		Object2D c = getClosestObject(a, b);
		if (c != null) {
			float rotation = c.getRotation();
			if (c.getWorldObject() instanceof Wall) {
				rotation -= 90;
			}
			getWorldObject().setRotation(rotation);
			setRotation(rotation);
		}
	}

	@Override
	protected void rotationChanged() {
		// Refreshes the attachment points before the base hook runs, so listeners there see them
		// in step.
		calculateAttachmentPosition();
		super.rotationChanged();

	}

	/**
	 * Rebuilds the shared edges field in place and returns that list. Each edge runs from a vertex
	 * back to the one before it.
	 */
	public ArrayList<Edge> calculateEdges() {
		edges.clear();
		ArrayList<Vector2> vertices = getRotatedVertices();
		if (vertices.isEmpty()) {
			return edges;
		}
		// top 0,3, left 1,0, bottom 2,1, right 3,2 for a rectangle; each side of any other outline (none from the last point to the first of an open one, a wall)
		int first = getWorldObject() instanceof GeometryObject g && !g.getGeometry().getBorder().isClosed() ? 1 : 0;
		for (int i = first; i < vertices.size(); i++) {
			// (i + size - 1) % size is the previous index and wraps 0 to the last; with four
			// vertices, i=0 pairs with 3.
			edges.add(new Edge(new Vector2(vertices.get(i)), new Vector2(vertices.get((i + vertices.size() - 1) % vertices.size()))));
		}
		return edges;
	}

	/**
	 * Unlike calculateSurroundingEdges, this keeps hidden objects and Wall2D actors and returns a
	 * new list. Each call rebuilds the other actors' own edges fields.
	 */
	public ArrayList<Edge> getSurroundingEdges() {
		ArrayList<Edge> surroundingEdges = new ArrayList<>();
		Stage stage2 = getStage();
		if (stage2 != null) {
			Array<Actor> childrens = new Array<>();
			childrens.addAll(stage2.getActors());
			for (Actor a : childrens) {
				if (a == this)
					continue;
				if (a instanceof Object2D) {
					Object2D o2d = (Object2D) a;
					ArrayList<Edge> objectEdges = o2d.calculateEdges();
					surroundingEdges.addAll(objectEdges);
				}
			}
		}
		return surroundingEdges;
	}

	/**
	 * Needs at least two edges, since an empty outline makes edges.get(0) throw. Edge 0 is
	 * labelled with the depth (z) and edge 1 with x, each times 1000 and truncated, so 0.6 becomes
	 * "600".
	 */
	public ArrayList<Quotation> getQuotations() {
		calculateEdges();
		quotations = new ArrayList<>();
		quotations.add(new Quotation(edges.get(0), "" + (int) (1000 * getWorldObject().getRealWorldDimension().z)));
		quotations.add(new Quotation(edges.get(1), "" + (int) (1000 * getWorldObject().getRealWorldDimension().x)));

		return quotations;
	}

	/**
	 * Flat corner array of the unrotated box in the order bottom-left, top-left, top-right,
	 * bottom-right. The polygon rotates it about the box centre by the world object's rotation,
	 * which is not zeroed here on a SurfaceScreen.
	 */
	public void setVertices() {
		vertices = new float[] {
				getX(),
				getY(),
				getX(),
				getY() + getHeight(),
				getX() + getWidth(),
				getY() + getHeight(),
				getX() + getWidth(),
				getY() };

		if (polygon == null) {
			polygon = new Polygon();
		}
		polygon.setVertices(vertices);
		polygon.setOrigin(getX() + 0.5f * getWidth(), getY() + 0.5f * getHeight());
		polygon.setRotation(worldObject.getRotation());
	}

	/**
	 * Refreshes the attachment points and takes the point–edge pair with the smallest
	 * MathUtilities.distance. Only distances under 1000 count; the starting value 1000001 sits
	 * above that cap. When nothing is close enough it returns null and leaves point unchanged;
	 * otherwise the winning point is copied into point.
	 */
	public Edge getClosestEdge(ArrayList<Edge> edges, Vector2 point) {
		ArrayList<Vector2> rotVerts = calculateAttachmentPosition();
		Edge edge = null;
		Vector2 vertexCloser = null;
		float distMin = 1000001;
		for (int i = 0; i < rotVerts.size(); i++) {
			Vector2 v = rotVerts.get(i);
			for (Edge e : edges) {
				float im = MathUtilities.distance(v, e.getV0(), e.getV1());
				if (distMin > im && im < 1000) {
					edge = e;
					distMin = im;
					vertexCloser = v;
				}
			}
		}
		if (vertexCloser != null) {
			point.set(vertexCloser);
		}
		return edge;
	}

	/**
	 * Rebuilds the outline cache. It shares a lock with getRotatedVertices, so readers never see a
	 * half-filled list. POLY objects take their geometry border; rectangles are listed top-left,
	 * bottom-left, bottom-right, top-right.
	 */
	public synchronized void calculateRotatedVertices() {
		rotatedVertices.clear();
		if (getWorldObject().getType() == WorldObject.ObjectType.POLY) {
			GeometryObject go = ((GeometryObject) getWorldObject());

			if (go.getGeometry().getBorder() != null) {
				rotatedVertices.addAll(((GeometryObject) getWorldObject()).getGeometry().getBorder().getVertices());
			}
		} else if (getWorldObject() instanceof KitchenElement) {
			DesignObject3D d = ((KitchenElement) getWorldObject()).getDesignObject();
			if (d != null && (EmfUtils.getDesignCaissonType(d).equals("HAUT_COINS_L") || EmfUtils.getDesignCaissonType(d).equals("BAS_COINS_L"))) {
				try {
					// Arm thickness in stage units comes from the design depth times 0.001 times
					// the controller's x scale, and the inner corner sits at width minus that on
					// both axes. Example: width 200, depth 600, scale 100 gives thickness 60 and
					// an inner corner at (x+140, y+140), for a six-point L outline.
					float extrusion = (float) EmfUtils.getDesignProfondeur(d) * 0.001f * RoomController.getInstance().getScaleX();
					extrusion = getWidth() - extrusion;

					rotatedVertices.add(new Vector2(getX(), getY() + getHeight()));
					
					rotatedVertices.add(new Vector2(getX() + getWidth(), getY() + getHeight()));
					rotatedVertices.add(new Vector2(getX() + getWidth(), getY()));
					rotatedVertices.add(new Vector2(getX() + extrusion, getY()));
					rotatedVertices.add(new Vector2(getX() + extrusion, getY() + extrusion));
					rotatedVertices.add(new Vector2(getX(), getY() + extrusion));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				rotatedVertices.add(new Vector2(getX(), getY() + getHeight()));
				rotatedVertices.add(new Vector2(getX(), getY()));
				rotatedVertices.add(new Vector2(getX() + getWidth(), getY()));
				rotatedVertices.add(new Vector2(getX() + getWidth(), getY() + getHeight()));
			}
		} else {
			rotatedVertices.add(new Vector2(getX(), getY() + getHeight()));
			rotatedVertices.add(new Vector2(getX(), getY()));
			rotatedVertices.add(new Vector2(getX() + getWidth(), getY()));
			rotatedVertices.add(new Vector2(getX() + getWidth(), getY() + getHeight()));
		}

		// The centre is refreshed first because the corners pivot about it.
		updateOrigin();
		float rotation = getWorldObject().getRotation();
		if ((Scene.game.getScreen()) instanceof SurfaceScreen) {
			rotation = 0;
		}
		for (Vector2 corner : rotatedVertices) {
			Vector2 rotatedCorner = MathUtilities.rotate(absoluteOrigin, corner, rotation);
			corner.set(rotatedCorner);
		}
		// Needs at least two vertices. For an unrotated rectangle, vertex 0 to vertex 1 runs down
		// the left side, so normal is (0,-1) and direction, turned 90 degrees counter-clockwise,
		// is (1,0).
		normal = rotatedVertices.get(1).cpy().sub(rotatedVertices.get(0)).nor();
		direction = normal.cpy().rotate(90);
	}

	public void calculateQuotationPoints(Vector2 hAlign, Vector2 vAlign) {

		//Calculate the horizontal quotation point
		final float border = 200f;//World Px
		Vector2 center = getAbsoluteOrigin();
		Vector2 hq = new Vector2(getWidth(), getHeight());
		// Half the box size, inset by the border on each axis. Example: 1000x600 gives (300,100).
		hq.scl(0.5f).sub(border, border);
		// Each alignment component is clamped to [-1,1] and picks a spot inside the inset box.
		// Example: (1,-1) gives an offset of (300,-100) before it is rotated by the actor rotation
		// about the centre.
		float u = Math.min(1, Math.max(-1f, hAlign.x));
		float v = Math.min(1, Math.max(-1f, hAlign.y));
		Vector2 vect = hq.cpy().scl(u, v).rotate(getRotation());
		hQuotPoint = center.cpy().add(vect);

		//Calculate the vertical quotation point
		u = Math.min(1, Math.max(-1f, vAlign.x));
		v = Math.min(1, Math.max(-1f, vAlign.y));
		vect = hq.cpy().scl(u, v).rotate(getRotation());
		vQuotPoint = center.cpy().add(vect);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// A hidden world object takes the actor off the stage during draw instead of drawing it.
		if (!getWorldObject().isHidden()) {
			if ((Scene.game.getScreen()) == RoomScreen.getInstance()) {
				drawTopView(batch);
			} else {
				drawWallView(batch);
			}
		} else {
			remove();
		}
	}

	protected void drawWallView(Batch batch) {
		if (!worldObject.isHidden()) {
			// Only MODELED objects draw a textured quad, rotated about the box centre.
			if (getWorldObject().getType().equals(WorldObject.ObjectType.MODELED)) {
				batch.draw(textureRegion().getTexture(), getX(), getY(), getWidth() / 2,
						getHeight() / 2, getWidth(),
						getHeight(), getScaleX(), getScaleY(), getRotation(),
						textureRegion().getRegionX(), textureRegion().getRegionY(),
						textureRegion().getRegionWidth(), textureRegion().getRegionHeight(), false, false);
			}

			// Measurements are drawn when the object is selected, when its own flag is set, or
			// when the global toggle is on.
			if (getWorldObject().isSelected() || getWorldObject().isDrawInnerQuotations() || ActionProcessor.getProcessor().isShowInnerQuotations()) {
				DrawingHelper.drawQuotations(this, batch);
			}
		}
	}

	/**
	 * @return the texture region according to the textureRegion attribute
	 */
	protected TextureRegion textureRegion() {
		// A null or blank key falls back to the default region.
		if (textureRegion == null || textureRegion.isBlank()) {
			return AssetsTextures.getInstance().getDefaultTextureRegion();
		}
		return AssetsTextures.getInstance().getTextureRegion(textureRegion);
	}

	/**
	 * Shared by every instance. It is created once with the first caller's region and then pointed
	 * at each caller's region before drawing.
	 */
	protected static ShapeDrawer shapeDrawer = null;
	private static PolygonSpriteBatch polyBatch;

	/**
	 * draw the object in top view mode
	 * 
	 * @param batch
	 */
	protected void drawTopView(Batch batch) {
		setColor(0.5f,
				0.5f, 1,
				1);
		if (getWorldObject().isSelected()) {
			// The border and distance lines use their own renderers, so the batch is ended first
			// and restarted afterwards. The batch must therefore be open on entry.
			batch.end();
			drawBorder(batch);
			DrawingHelper.drawDistanceLines(this, batch);
			batch.begin();
		}
		if (!worldObject.isHidden()) {
			// && binds tighter than ||. A textured quad is drawn for a KitchenElement with no
			// design object, or whose name has no "L" and, in upper case, no "ANGLE", or whenever
			// the view is not top. It is also drawn for any MODELED object. Every other case is
			// filled as a polygon.
			if (getWorldObject() instanceof KitchenElement &&
					(((KitchenElement) worldObject).getDesignObject() == null || !((KitchenElement) worldObject).getDesignObject().getName().contains("L") &&
							!((KitchenElement) getWorldObject()).getDesignObject().getName().toUpperCase().contains("ANGLE") || !topView)
					|| getWorldObject().getType().equals(WorldObject.ObjectType.MODELED)) {
				batch.setColor(getColor());
				batch.draw(textureRegion().getTexture(), getX(), getY(), getWidth() / 2,
						getHeight() / 2, getWidth(),
						getHeight(), getScaleX(), getScaleY(), getRotation(),
						textureRegion().getRegionX(), textureRegion().getRegionY(),
						textureRegion().getRegionWidth(), textureRegion().getRegionHeight(), false, false);

			} else {
				// The sprite batch and the polygon batch cannot draw at once, so one is ended
				// while the other runs. The projection is copied so the polygon lines up with the
				// sprites.
				batch.end();

				if (shapeDrawer == null) {
					shapeDrawer = new ShapeDrawer(RoomController.getPolyBatch(), textureRegion());
				}
				shapeDrawer.setTextureRegion(textureRegion());
				setVertices();
				RoomController.getPolyBatch().setProjectionMatrix(batch.getProjectionMatrix().cpy());
				shapeDrawer.setColor(new Color(1f, 1f, 1f, 0.8f));

				RoomController.getPolyBatch().begin();
				shapeDrawer.filledPolygon(polygon);
				RoomController.getPolyBatch().end();
				batch.begin();
			}
			// Doors are drawn only when the design name has neither "L" nor "Angle", matched
			// case-sensitively here. The flush sends them before the next draws.
			if (getWorldObject() instanceof KitchenElement && ((KitchenElement) getWorldObject()).getDesignObject() != null && !((KitchenElement) getWorldObject()).getDesignObject().getName().contains("L")
					&& !((KitchenElement) getWorldObject()).getDesignObject().getName().contains("Angle")) {
				DrawingHelper.drawDoors(this, batch);
				batch.flush();
			}
			if ((getWorldObject().model != null) && getWorldObject().getName() != null && getWorldObject().getType().equals(WorldObject.ObjectType.MODELED) && getWorldObject().getName().contains("Porte")) {
				DrawingHelper.drawDoorsarc(this, batch);

			}

			if (getWorldObject().isSelected() || getWorldObject().isDrawInnerQuotations() || ActionProcessor.getProcessor().isShowInnerQuotations()) {
				if (!(getWorldObject() instanceof Wall)) {
					DrawingHelper.drawQuotationsTopView(this, batch);
				}
			}

			calculateAttachmentPosition();
			if (getWorldObject().isSelected()) {
				// The surrounding edges are computed once and then reused until they are reset to
				// null.
				if (surroundingEdges == null) {
					calculateSurroundingEdges();
				}
				Vector2 edgeVertex = new Vector2();
				Edge closestEdge = getClosestEdge(surroundingEdges, edgeVertex);
				if (closestEdge != null) {
					float[] scales = null;
					try {
						AbstractScreen screen = ((AbstractScreen) Scene.game.getScreen());
						ScreenController screenController = screen.getController();
						scales = screenController.getScales();
					} catch (Exception e) {
						// there might be an error trying to perform the cast to AbstractScreen
						// in that case we just assume both scales are 1
						e.printStackTrace();
						scales = new float[] { 1.0f, 1.0f };
					}
					Vector2 proj = MathUtilities.projectPoint(edgeVertex, closestEdge.getV0(), closestEdge.getV1());
					Vector2 vect = new Vector2(edgeVertex).sub(proj);
					// Distance from the nearest attachment point to its projection on the edge,
					// times the x scale and 1000, rounded. Example: length 0.25 with scale 2 gives
					// "500mm", drawn halfway between the point and its projection.
					String val = Math.round((vect.len() * scales[0]) * 1000) + "mm";
					Vector2 pos = new Vector2(edgeVertex).add(proj).scl(0.5f);
					DrawingHelper.drawText(val, new Vector3(pos, 0), 0.0f, Color.BLACK, 0.5f, batch);
				}
			}
		}
	}

	/**
	 * Draw the border of the object rotated and considering the top view
	 * 
	 * @param batch
	 */
	protected void drawBorder(Batch batch) {
		// Grey when not selected. When selected it is red if the object cannot move or moves are
		// frozen, and green otherwise.
		Color color = Color.GRAY;

		if (getWorldObject().isSelected) {
			if (!getWorldObject().isMoveable() || ToolController.getInstance().isFREEZE_MOVE()) {
				color = Color.RED;
			} else {
				color = Color.GREEN;
			}
		}
		DrawingHelper.drawRotatedEdges(this, batch, 1, color);
	}

	/**
	 * Strokes a closed outline with the debug renderer: consecutive points, then last back to
	 * first.
	 */
	private void drawBorder(Color color, float borderWidth) {
		ArrayList<Vector2> points;
		if (getWorldObject().getType() == WorldObject.ObjectType.POLY) {
			points = ((GeometryObject) getWorldObject()).getGeometry().getBorder().getVertices();
		} else {
			points = getRotatedVertices();
		}
		DrawingHelper.getDebugRenderer().begin(ShapeRenderer.ShapeType.Filled);
		DrawingHelper.getDebugRenderer().setColor(color);
		for (int i = 0; i < points.size() - 1; i++) {
			DrawingHelper.getDebugRenderer().rectLine(points.get(i), points.get(i + 1), borderWidth);
		}
		DrawingHelper.getDebugRenderer().rectLine(points.get(0), points.get(points.size() - 1), borderWidth);
		DrawingHelper.getDebugRenderer().setColor(Color.BLACK);
		DrawingHelper.getDebugRenderer().end();
	}

	/**
	 * Builds a new list from the other visible actors, skipping this actor and Wall2D actors, and
	 * stores it for drawTopView. It also rebuilds each other actor's edges field.
	 */
	public ArrayList<Edge> calculateSurroundingEdges() {
		if (surroundingEdges == null) {
			surroundingEdges = new ArrayList<>();
		}
		surroundingEdges = new ArrayList<>();
		if (getStage() == null) {
			return surroundingEdges;
		}
		if (getStage().getActors() == null) {
			return surroundingEdges;
		}
		Array<Actor> children = new Array<>();
		children.addAll(getStage().getActors());
		for (Actor child : children) {
			if (child instanceof Object2D) {
				Object2D c2D = (Object2D) child;
				if (c2D == this)
					continue;
				if (c2D instanceof Wall2D) {
					continue;
				}
				if (c2D != this && !c2D.getWorldObject().isHidden()) {
					surroundingEdges.addAll(c2D.calculateEdges());
				}
			}
		}
		return surroundingEdges;
	}

	/**
	 * Order matters: the centre first, then the box and outline, then the attachment points and
	 * edges, which read the outline cache. A constrained object registers a point offset by half
	 * its depth along z, rotated about Y. Example: depth 0.6 at 90 degrees gives (0.3,0,0). The
	 * cast needs the current screen to be an AbstractScreen.
	 */
	protected void positionChanged() {
		updateOrigin();
		setVertices();
		calculateRotatedVertices();
		calculateAttachmentPosition();
		calculateEdges();
		if (getWorldObject().isConstraint()) {
			Vector3 position = getWorldObject().getRealWorldPosition();
			Vector4 dims = getWorldObject().getRealWorldDimension();
			Vector3 u = (new Vector3(0, 0, dims.z / 2)).rotate(Vector3.Y, getWorldObject().rotation);
			Vector3 eloc = position.cpy().add(u);
			worldObject.getScene().addConstraint(getWorldObject(), eloc);
		}
		((AbstractScreen) Scene.game.getScreen()).getController().updateWorldObject(this);
	}

	/**
	 * Keeps x within [0, screen width − half width]. Example: width 100 on an 800 px screen caps x
	 * at 750; y works the same way.
	 */
	private void clampPosition() {
		float x = getX();
		x = Math.min(x, Gdx.graphics.getWidth() - getWidth() / 2);
		x = Math.max(x, 0);
		float y = getY();
		y = Math.min(y, Gdx.graphics.getHeight() - getHeight() / 2);
		y = Math.max(y, 0);
		if (getX() != x || getY() != y) {
			setPosition(x, y);
		}
	}

	@Override
	protected void sizeChanged() {
		// Refreshes the centre, outline and edges for the new size before the base hook.
		updateOrigin();
		calculateRotatedVertices();
		calculateEdges();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (getStage() == null) {
					return;
				}
				if (getStage().getActors() == null) {
					return;
				}
			}
		});

		super.sizeChanged();
	}

	@Override
	public void act(float delta) {
		super.act(delta);
	}

	/**
	 * @return the textureRegion
	 */
	public String getTextureRegion() {
		return textureRegion;
	}

	/**
	 * @param textureRegion the textureRegion to set
	 */
	public void setTextureRegion(String textureRegion) {
		this.textureRegion = textureRegion;
	}

	/**
	 * Extra height coordinate, set through setZ or setPosition(x, y, z).
	 */
	protected float z;
	protected WorldObject worldObject;
	/**
	 * A key into AssetsTextures, not a region object.
	 */
	protected String textureRegion;
	/**
	 * Rebuilt in place by calculateEdges and calculateRotatedVertices, so the final references
	 * stay valid for holders.
	 */
	protected final ArrayList<Edge> edges = new ArrayList<>();
	protected final ArrayList<Vector2> rotatedVertices = new ArrayList<>();
	protected ArrayList<Vector2> attachementPoints = new ArrayList<>();
	protected ArrayList<Edge> surroundingEdges;
	protected Vector2 normal;
	protected Vector2 direction;
	/**
	 * Flat x,y corner array filled by setVertices.
	 */
	protected float[] vertices;
	protected Polygon polygon;
	protected Vector2 absoluteOrigin;
	protected boolean topView = true;
	protected boolean isClosest = false;
	protected ArrayList<Quotation> quotations;
	protected Vector2 hQuotPoint;
	protected Vector2 vQuotPoint;
	protected boolean drawInnerQuotation = false;
	protected EventListener eventListener;
	protected List<Surface> beforesurfaces = null;
	protected float oldRotation = 0;
	protected Vector3 oldPosition = null;
	protected Vector4 oldDimention = null;
	protected Matrix4 worldToStageTransform = new Matrix4();

	/**
	 * @return the worldObject
	 */
	public <T extends WorldObject> T getWorldObject() {
		// Unchecked cast to whatever type the caller expects; a wrong type throws
		// ClassCastException at the call site.
		return (T) worldObject;
	}

	/**
	 * @return the hQuotPoint
	 */
	public Vector2 gethQuotPoint() {
		return hQuotPoint;
	}

	/**
	 * @param hQuotPoint the hQuotPoint to set
	 */
	public void sethQuotPoint(Vector2 hQuotPoint) {
		this.hQuotPoint = hQuotPoint;
	}

	/**
	 * @return the vQuotPoint
	 */
	public Vector2 getvQuotPoint() {
		return vQuotPoint;
	}

	/**
	 * @param vQuotPoint the vQuotPoint to set
	 */
	public void setvQuotPoint(Vector2 vQuotPoint) {
		this.vQuotPoint = vQuotPoint;
	}

	/**
	 * @param worldObject the worldObject to set
	 */
	public void setWorldObject(WorldObject worldObject) {
		this.worldObject = worldObject;
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void removeAllLsteners() {
		if (propertyChangeSupport == null) {
			return;
		}
		// Works on an array snapshot, so removing during the loop is allowed. Named listeners come
		// back wrapped as proxies, which removePropertyChangeListener also accepts.
		PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
		if (listeners == null) {
			return;
		}
		for (PropertyChangeListener pr : listeners) {
			propertyChangeSupport.removePropertyChangeListener(pr);
		}
	}

	public void setTopView(boolean topView) {
		this.topView = topView;
		// The texture key follows the view at once.
		adjustTextureAndColors();
	}

	/**
	 * Fills the cache only when it is empty; otherwise it returns the last computed outline. Each
	 * vector is copied, so callers may change the result freely.
	 */
	public synchronized ArrayList<Vector2> getRotatedVertices() {
		if (rotatedVertices.isEmpty()) {
			calculateRotatedVertices();
		}
		ArrayList<Vector2> c = new ArrayList<>();
		for (Vector2 v : rotatedVertices) {
			c.add(new Vector2(v));
		}
		return c;
	}

	/**
	 * @return the absoluteOrigin
	 */
	public Vector2 getAbsoluteOrigin() {
		// Recomputed on every call, and returns the shared field vector.
		updateOrigin();
		return absoluteOrigin;
	}

	/**
	 * @param absoluteOrigin the absoluteOrigin to set
	 */
	public void setAbsoluteOrigin(Vector2 absoluteOrigin) {
		this.absoluteOrigin = absoluteOrigin;
	}

	/**
	 * @return the normal
	 */
	public Vector2 getNormal() {
		return normal;
	}

	/**
	 * @param normal the normal to set
	 */
	public void setNormal(Vector2 normal) {
		this.normal = normal;
	}

	/**
	 * @return the direction
	 */
	public Vector2 getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(Vector2 direction) {
		this.direction = direction;
	}

	/**
	 * @return the drawInnerQuotation
	 */
	public boolean isDrawInnerQuotation() {
		return drawInnerQuotation;
	}

	/**
	 * @param drawInnerQuotation the drawInnerQuotation to set
	 */
	public void setDrawInnerQuotation(boolean drawInnerQuotation) {
		this.drawInnerQuotation = drawInnerQuotation;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
		// Actor does not track z, so the position hook is fired by hand.
		positionChanged();

	}

	/**
	 * Half the box diagonal, the radius of a circle that encloses the box at any rotation.
	 * Example: 60x80 gives 50.
	 */
	float getRadius() {
		return (float) (Math.sqrt(Math.pow(getWidth() / 2, 2) + Math.pow(getHeight() / 2, 2)));
	}

	@Override
	public void clear() {
		super.clear();
		// Clearing actions and listeners also drops the cached geometry.
		dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}

	public void delete() {
		remove();
		dispose();
	}

	/**
	 * Empties the final lists and nulls the others. calculateAttachmentPosition and drawTopView
	 * rebuild theirs on demand, and a null texture key draws the default region.
	 */
	public void dispose() {
		rotatedVertices.clear();
		edges.clear();
		textureRegion = null;
		attachementPoints = null;
		surroundingEdges = null;
	}

	/**
	 * Makes this actor invisible without removing it from the stage.
	 */
	public void hide() {
		setVisible(false);
	}

	public boolean overlap() {
		ArrayList<Object2D> colliders = new ArrayList<>();
		Array<Actor> children = new Array<>();
		// Needs a stage. Enclosing circles serve as a quick first pass. Example: radii 50 and 30
		// with centres 70 apart make a candidate, which then gets the full overlap test.
		children.addAll(getStage().getActors());
		for (Actor a : children) {
			if (a == this) {
				continue;
			}
			if (a instanceof Object2D) {
				Object2D o = (Object2D) a;
				float d = o.getAbsoluteOrigin().dst(getAbsoluteOrigin());
				if (d < o.getRadius() + getRadius()) {
					colliders.add(o);
				}
			}
		}
		for (Object2D o : colliders) {
			if (overlap(o)) {
				return true;
			}
		}
		return false;
	}

	public void setPosition(float x, float y, float z) {
		// z is stored before the move so positionChanged sees it. Actor skips positionChanged when
		// x and y do not change.
		this.z = z;
		setPosition(x, y);
	}

	public float getPixelWidth() {
		// World length of one screen pixel, found by unprojecting screen points (0,0) and (1,0).
		return getStage().getCamera().unproject(new Vector3(1, 0, 0)).sub(getStage().getCamera().unproject(new Vector3())).len();
	}

	/**
	 * Catches overlaps where no corner falls inside the polygon but the edges cross. It uses the
	 * edges list as last built by calculateEdges.
	 */
	public boolean overlap(geometry.Polygon poly) {
		for (Vector2 v : getRotatedVertices()) {
			for (Triangle t : poly.getTriangles()) {
				if (t.contains(v)) {
					return true;
				}
			}
		}
		for (Edge e0 : getEdges()) {
			for (Triangle t : poly.getTriangles()) {
				for (Edge e1 : t.getEdges()) {
					if (e0.intersects(e1, new Vector2())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return the worldToStageTransform
	 */
	public Matrix4 getWorldToStageTransform() {
		return worldToStageTransform;
	}

	/**
	 * @param worldToStageTransform the worldToStageTransform to set
	 */
	public void setWorldToStageTransform(Matrix4 worldToStageTransform) {
		// Null is ignored. Values are copied into the own matrix, and only when they differ; the
		// passed reference is never kept.
		if (worldToStageTransform != null) {
			if (!Arrays.equals(worldToStageTransform.getValues(), this.worldToStageTransform.getValues())) {
				this.worldToStageTransform.set(worldToStageTransform);
			}
		}
	}

}
