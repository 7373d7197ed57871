/*
 * Interactive editor, kept as one shared scene2d actor, that lets the user click out the vertices
 * of an open polyline or closed polygon, drag and delete them, and confirm with Enter. The
 * vertices list is the working shape; edges, angles and bounds are derived from it and rebuilt
 * after each change. Pointer events go through the inner listener: moves look for snap and
 * alignment points or a nearby edge, releases add, straighten or remove vertices, and keys finish
 * or cancel. begin or edit must run before input, and referencePoints and transform must be set
 * before the mouse moves and before Enter.
 */
package geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.ui.project.CreateFormWizard;
import dressing.ui.util.EdgeConfigWindow;
import dressing.ui.util.OpenWizardDialog;

import melrorio.assets.AssetFont;
import melrorio.assets.DrawingHelper;
import melrorio.object3d.GeometryObject;
import melrorio.object3d.Wall;
import melrorio.scene2d.FullScreenActor;
import melrorio.screens.room.RoomController;
import melrorio.ui.CursorProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Interactive drawer used to create and edit polygon shapes
 */
public class PolygonDrawer extends FullScreenActor implements IDrawer<Polygon> {

	/**
	 * Result returned by endDrawing: a fresh polygon from begin, or the edited shape itself from
	 * edit.
	 */
	private Polygon out;
	/**
	 * Object whose border is being edited; null in create mode and reset by clear.
	 */
	private GeometryObject editable;
	/**
	 * Working vertices. In edit mode these are the objects returned by the shape's getVertices,
	 * not copies, so dragging moves the shape's points.
	 */
	private final ArrayList<Vector2> vertices = new ArrayList<Vector2>();
	/**
	 * Derived from vertices by updateEdgesList; empty while there are fewer than two vertices.
	 */
	private final ArrayList<Edge> edges = new ArrayList<Edge>();
	/**
	 * Set to the cursor while dragging on empty space; cleared on release and when an edge is
	 * hovered.
	 */
	private Vector2 tempVertex;
	private List<Vector2> referencePoints;// point generated from walls List
	/**
	 * Point whose x lies within 20 screen pixels of the cursor; alignPoint copies its x.
	 */
	private Vector2 hRefPnt;
	/**
	 * Point whose y lies within 20 screen pixels of the cursor; alignPoint copies its y.
	 */
	private Vector2 vRefPnt;
	private Vector2 mouseOver; // hRefpnt and vRefPnt combo
	/**
	 * Nearest edge within 10 screen pixels, looked for only when no point is under the cursor.
	 */
	private Edge hoveredEdge;
	/**
	 * Cursor position in stage coordinates, overwritten in place on each event, so callers copy it
	 * before storing it.
	 */
	private final Vector2 mouseLocation = new Vector2();
	private ShapeRenderer shapeRenderer;
	/**
	 * One entry per vertex: x and y hold the position, z the signed angle in radians at that
	 * vertex.
	 */
	private Vector3[] angles;
	/**
	 * Vertex being dragged, compared by identity when drawing.
	 */
	private Vector2 selectedVertex;
	private boolean closed;
	/**
	 * Axis-aligned box: [0] minimum corner, [1] maximum corner, [2] (min x, max y), [3] (max x,
	 * min y).
	 */
	private Vector2[] bounds;
	private float stageScale = 10000;
	private PolygonDrawerListenner listener;

	/**
	 * Stage-to-world matrix, multiplied with the border's stage transform when a shape is
	 * finished.
	 */
	private Matrix4 transform;
	private boolean createMode;
	/**
	 * Stage-space copies of the edited vertices, written back if the edit is cancelled.
	 */
	private List<Vector2> originalPoints = new ArrayList<Vector2>();

	/**
	 * Created on the first call to getInstance.
	 */
	private static PolygonDrawer instance;

	/**
	 * The listener is attached once here and serves every later begin or edit session.
	 */
	private PolygonDrawer() {
		listener = new PolygonDrawerListenner();
		this.addListener(listener);
	}

	@Override
	public void begin(boolean closed) {
		// An unfinished edit is committed first: endDrawing writes the vertices into out, which is
		// the edited polygon, before clear drops editable.
		if (editable != null) {
			this.endDrawing();// out is set
			RoomController.getInstance().updateObject(editable);
		}
		clear();
		this.closed = closed;
		this.createMode = true;
		out = new Polygon();
		out.setClosed(closed);
		onCameraChanged();
	}

	public void edit(GeometryObject geometryObject) {
		editable = geometryObject;
		// Assumes the first node of the border is a Polygon; any other type throws
		// ClassCastException.
		Polygon poly = (Polygon) geometryObject.getGeometry().getBorder().getNodes().get(0);
		originalPoints.clear();
		Vector3 tmp = new Vector3(0, 0, 0);
		Matrix4 locaTransform = geometryObject.getGeometry().getBorder().getStageTransform();
		for (Vector2 vertex : poly.getVertices()) {
			// Each vertex is moved into stage coordinates in place, so the drawer works on the
			// object's own polygon.
			tmp.set(vertex, 0).mul(locaTransform);
			vertex.set(tmp.x, tmp.y);
			originalPoints.add(vertex.cpy());
		}
		// The stage transform is reset to identity because it is now baked into the vertices;
		// finishEdit rebuilds the world transform from it.
		geometryObject.getGeometry().getBorder().getStageTransform().idt();// already
		// applied
		// to the
		// vertices
		edit(poly);
	}

	@Override
	public void edit(Polygon shape) {
		// closed is left as it was, so it keeps the value from the previous session.
		out = shape;
		createMode = false;
		vertices.clear();
		for (Vector2 vertex : shape.getVertices()) {
			vertices.add(vertex);
		}
		updateEdgesList();
		calculateAngles();
	}

	@Override
	public Polygon endDrawing() {
		// Fewer than two vertices yields null and leaves out unchanged.
		if (vertices != null && vertices.size() > 1) {
			out.setVertices(vertices);
			return out;
		} else {
			return null;
		}
	}

	@Override
	public void clear() {
		vertices.clear();
		this.bounds = null;
		angles = null;
		edges.clear();
		tempVertex = null;
		selectedVertex = null;
		editable = null;
		Stage stage = this.getStage();
		if (stage != null) {
			this.getStage().unfocusAll();
		}
	}

	/**
	 * The shared instance stays alive after removal, so the next begin reuses it.
	 */
	public void quit() {
		clear();
		remove();
		CursorProvider.getInstance().setDefault();
	}

	/**
	 * Linear scan for the edge nearest the cursor; it counts as hovered only within 10 screen
	 * pixels, e.g. within 20 stage units when one pixel spans 2 units.
	 */
	private boolean selectEdge() {
		float pixel = getPixelWidth();
		hoveredEdge = null;
		if (!edges.isEmpty()) {
			Edge nearest = edges.get(0);
			for (int i = 1; i < edges.size(); i++) {
				if (edges.get(i).distanceTo(mouseLocation) < nearest.distanceTo(mouseLocation)) {
					nearest = edges.get(i);
				}
			}
			if (nearest.distanceTo(mouseLocation) < 10 * pixel) {
				hoveredEdge = nearest;
				tempVertex = null;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * An open shape of n vertices gets n-1 edges, a closed one n: with four vertices, 0-1, 1-2,
	 * 2-3 and, if closed, 3-0.
	 */
	public void updateEdgesList() {
		edges.clear();
		int count;
		if ((count = vertices.size()) > 1) {
			for (int i = 0; i < count - 1; i++) {
				edges.add(new Edge(vertices.get(i), vertices.get(i + 1)));
			}
			if (this.closed) {
				edges.add(new Edge(vertices.get(count - 1), vertices.get(0)));
			}
		} else {
			return;
		}
	}

	/**
	 * The point is rounded in place first, so all later tests use the rounded value.
	 */
	private void addVertex(Vector2 point) {
		MathUtilities.round(point, 0);
		if (vertices.isEmpty()) {
			vertices.add(point);
		} else {
			// Self-intersection is tested only once three vertices exist: the new segment from the
			// last vertex must not cross an existing edge away from their endpoints, within a
			// tolerance of 10; a crossing point is dropped.
			if (vertices.size() > 2) {
				Edge edge = new Edge(vertices.get(vertices.size() - 1), point);
				for (Edge edgeX : edges) {
					Vector2 intersection = MathUtilities.getIntersectionPoint(edgeX, edge);
					if (!(edgeX.hasVertex(intersection) || edge.hasVertex(intersection)) && edgeX.contains(intersection, 10) && edge.contains(intersection, 10)) {
						System.out.println("plygon is self intersecting!");
						float a = edgeX.getV0().dst(intersection);
						float b = edgeX.getV1().dst(intersection);
						float c = edgeX.getV0().dst(edgeX.getV1());
						System.out.println(a + " " + b + " " + c);
						return;
					}
				}
			}
			// After straightening and appending, collinear or duplicate interior vertices are
			// merged, the bounds grow with the last vertex, and edges are rebuilt.
			rectifyPosition(point);
			vertices.add(point);
			cleanVertices();
			updateBoundaries();
			updateEdgesList();
		}
	}

	/**
	 * Rejects fewer than two vertices, any two vertices within 1 unit on both axes, any edge
	 * shorter than 1, and any two edges crossing away from their endpoints; the pairwise checks
	 * are quadratic in size.
	 */
	public boolean validate(){
		if(vertices.size()<2)
			return false;
		//verifier qu'il n'ya pas deux vertices à la même position
		for(int i=0; i<vertices.size()-1; i++){
			Vector2 currentVertex = vertices.get(i);
			for(int j=i+1; j<vertices.size(); j++){
				if(currentVertex.epsilonEquals(vertices.get(j), 1)){
					return false;
				}
			}
		}
		//verifier qu'il n y a pas d'intersections entre les edges
		for(int i=0; i<edges.size()-1; i++){
			Edge currentEdge = edges.get(i);
			if(currentEdge.getLength()<1){
				return false;
			}
			for(int j=i+1; j<edges.size(); j++){
				Edge otherEdge = edges.get(j);
				if(otherEdge.getLength()<1){
					return false;
				}
				Vector2 intersection = MathUtilities.getIntersectionPoint(currentEdge, otherEdge);
				if (!(otherEdge.hasVertex(intersection) || currentEdge.hasVertex(intersection)) && otherEdge.contains(intersection, 10) && currentEdge.contains(intersection, 10)) {
					System.out.println("plygon is self intersecting!");
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * removes unnecessary vertices resulting from dragging/and rectify position
	 * algorithm
	 */
	void cleanVertices() {
		if (vertices.size() < 3) {
			return;
		}
		boolean cleaned = true;
		int counter = vertices.size();//number of vertices, counter is thus used to avoid an infinite loop when cleaning
		do {
			counter--;
			for (int i = 1; i < vertices.size() - 1; i++) {
				Vector2 fromPrevious = vertices.get(i).cpy().sub(vertices.get(i - 1));
				Vector2 toNext = vertices.get(i + 1).cpy().sub(vertices.get(i));
				//if distances are smaller than 0.001 then vertices are the same
				if (fromPrevious.len() < 0.001f || toNext.len() < 0.001f) {
					vertices.remove(i);
					cleaned = false;
					break;
				}
				fromPrevious.nor();
				toNext.nor();
				float dotAbs = Math.abs(fromPrevious.dot(toNext));
				if (Math.abs(dotAbs - 1) < 0.001f) {//if dot product is 1 then vectors are colinear
					vertices.remove(i);
					cleaned = false;
					break;
				}
			}
		} while (!cleaned && counter > 0);//stops when there are no more anomalies
	}

	/**
	 * Requires at least one vertex. The first call seeds all corners with the last vertex; seeded
	 * at (0,0), adding (10,5) gives [0]=(0,0), [1]=(10,5), [2]=(0,5), [3]=(10,0). Bounds never
	 * shrink on removal or drag.
	 */
	private void updateBoundaries() {
		Vector2 lastPosition = vertices.get(vertices.size() - 1);
		if (this.bounds == null) {
			this.bounds = new Vector2[4];
			bounds[0] = lastPosition.cpy();
			bounds[1] = lastPosition.cpy();
			bounds[2] = lastPosition.cpy();
			bounds[3] = lastPosition.cpy();
		} else {
			bounds[0].x = Math.min(lastPosition.x, bounds[0].x);
			bounds[0].y = Math.min(lastPosition.y, bounds[0].y);

			bounds[1].x = Math.max(lastPosition.x, bounds[1].x);
			bounds[1].y = Math.max(lastPosition.y, bounds[1].y);

			bounds[2].set(bounds[0].x, bounds[1].y);
			bounds[3].set(bounds[1].x, bounds[0].y);
		}
	}

	/**
	 * indexOf compares Vector2 by value; a point not in the list is treated as the next one to
	 * append.
	 */
	private void rectifyPosition(Vector2 point) {
		int index = vertices.indexOf(point);
		if (index < 0) {// point not yet added: it will be appended after the last vertex
			index = vertices.size();
		}
		// Without alignment targets the angle at the previous vertex is rounded to a multiple of
		// 15 degrees, keeping the distance from it. With (0,0), (10,0) and point (20,1) the angle
		// is about 174.3 degrees, rounds to 180, and the point becomes about (20.05,0).
		if (hRefPnt == null && vRefPnt == null) {
			if (vertices.size() < 3) {
				return;
			} else {
				Vector2 v0, v1, v01, v21;
				float angle, rectifiedAngle, rads5;
				Vector2 rectifiedDirection;
				Vector2 original = point.cpy();
				Vector2 next = index > this.vertices.size() - 2 ? null : this.vertices.get(index + 1);
				Vector2 previous = index > 0 ? this.vertices.get(index - 1) : null;
				try {
					if (// if point to adjust is the first point
					previous == null) {
						v0 = this.vertices.get(index + 2).cpy();//next next
						v1 = this.vertices.get(index + 1).cpy();//next
						v01 = new Vector2(v0).sub(v1);//v1->v0
						v21 = new Vector2(point).sub(v1);//v1->point
						angle = MathUtilities.signedAngle(v01, v21);
						rads5 = (float) Math.toRadians(15);
						rectifiedAngle = Math.round(angle / rads5) * rads5;
						rectifiedDirection = v01.nor().rotateRad(rectifiedAngle).scl(v21.len());//from v1 to rectified point
						point.set(v1).add(rectifiedDirection);
					} else {
						v0 = this.vertices.get(index - 2).cpy();// previous previous
						v1 = this.vertices.get(index - 1).cpy();// previous
						v01 = new Vector2(v0).sub(v1);//v1->v0
						v21 = new Vector2(point).sub(v1);//v1->point
						angle = MathUtilities.signedAngle(v01, v21);
						rads5 = (float) Math.toRadians(15);
						rectifiedAngle = Math.round(angle / rads5) * rads5;
						rectifiedDirection = v01.nor().rotateRad(rectifiedAngle).scl(v21.len());//from v1 to rectified point
						point.set(v1).add(rectifiedDirection);
					}
				} catch (IndexOutOfBoundsException e) {
					point.set(original);
				}
			}
		} else {
			// align with the reference points
			point.set(alignPoint(point));
		}
	}

	/**
	 * Calculates the vertex angles and store them
	 */
	void calculateAngles() {
		if (vertices == null || vertices.size() <= 2) {
			return;
		}
		angles = new Vector3[vertices.size()];
		for (int i = 0; i < vertices.size(); i++) {
			int previousIndex = (i - 1) % vertices.size();
			if (previousIndex < 0) {// en Java, -1%3 = -1 au lieu
				// de 2 ainsi que -1 + 3*1 = 2
				previousIndex += vertices.size();
			}
			int nextIndex = (i + 1) % vertices.size();

			Vector2 v01 = new Vector2(vertices.get(previousIndex))
					.sub(vertices.get(i));
			Vector2 v21 = new Vector2(vertices.get(nextIndex)).sub(vertices
					.get(i));
			float angle = MathUtilities.signedAngle(v01, v21);

			angles[i] = new Vector3(vertices.get(i), angle);
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Focus is claimed each frame so the listener keeps receiving key events.
		this.getStage().setKeyboardFocus(this);
		draw(batch.getProjectionMatrix());
		drawQuotations(batch);
	}

	@Override
	public void draw(Matrix4 projection) {
		// Created on first draw and reused afterwards.
		if (shapeRenderer == null) {
			shapeRenderer = new ShapeRenderer();
		}
		// Sizes below are multiples of this value, so they scale with it.
		float pixel = this.getPixelWidth();
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		if (referencePoints != null) {// draw reference points
			shapeRenderer.setColor(Color.YELLOW);
			// Each reference point is drawn as an X whose arms reach 5 pixels along both
			// diagonals.
			Vector2 tmp = new Vector2(pixel, pixel).scl(5);
			for (Vector2 point : referencePoints) {
				shapeRenderer.rectLine(point.cpy().add(
						tmp.cpy().scl(1, 1)),
						point.cpy()
						.add(tmp.cpy().scl(-1, -1)),
						2 * pixel);
				shapeRenderer.rectLine(point.cpy().add(
						tmp.cpy().scl(-1, 1)),
						point.cpy()
						.add(tmp.cpy().scl(1, -1)),
						2 * pixel);
			}
		}
		// A closed shape draws one extra segment, from the last vertex back to the first: four
		// vertices give four segments closed, three open.
		int verticesCount = closed ? vertices.size() + 1:vertices.size();
		for (int i = 0; i < vertices.size(); i++) {//draw vertices
			shapeRenderer.setColor(Color.GREEN);
			if (vertices.get(i) == selectedVertex) {//selected vertex takes 
				shapeRenderer.setColor(Color.RED);	//another color 
			}
			shapeRenderer.circle(vertices.get(i).x, vertices.get(i).y,
					4 * pixel);
		}

		for (int i = 0; i < verticesCount-1; i++) {//draw shape
			int nextIndex = (i + 1) % vertices.size();
			shapeRenderer.setColor(Color.GREEN);
			shapeRenderer.rectLine(vertices.get(i), vertices.get(nextIndex), 3 * pixel);
		}

		// Guide lines run from the aligned cursor position to each alignment point.
		if (hRefPnt != null) {// draw align lines
			Vector2 tmpPoint = this.alignPoint(mouseLocation);
			DrawingHelper.drawCutLine(tmpPoint, hRefPnt, this.getStage().getBatch(),
					Color.BLUE, pixel, 12 * pixel, 4 * pixel);
		}

		if (vRefPnt != null) {// draw align lines
			Vector2 tmpPoint = this.alignPoint(mouseLocation);
			DrawingHelper.drawCutLine(tmpPoint, vRefPnt, this.getStage().getBatch(),
					Color.BLUE, pixel, 12 * pixel, 4 * pixel);

		}
		// Drawn after the green outline so the hovered edge shows on top.
		if (this.hoveredEdge != null) {// draw hovered edge if user is focusing on an edge
			shapeRenderer.setColor(1, 0, 0, 1);
			shapeRenderer.rectLine(hoveredEdge.getV0(),
					hoveredEdge.getV1(), pixel * 2);
		}
		shapeRenderer.end();
	}

	private void drawQuotations(Batch batch) {
		float pixel = this.getPixelWidth();
		if (edges != null)
			for (Edge edge : edges) {
				// Length is divided by the room's x scale, then multiplied by 1000 and rounded;
				// 2.5 units at scale 1 is labelled 2500.
				float length = edge.getLength() / RoomController.getInstance().getScaleX();
				length = Math.round(1000 * length);
				// The label sits 15 pixels off the midpoint along the edge normal and is turned to
				// the edge's direction.
				Vector2 position = edge.getMiddle().add(
						edge.getNormal().scl(15 * pixel));
				float rotation = edge.getV1().cpy().sub(edge.getV0()).angle();
				AssetFont.getInstance().getSmallFont().drawTransformed(batch,
						String.format("%.0f", length), position.x, position.y,
						24 * pixel, rotation, 0, 0, Color.BLUE);
			}
		if (vertices.size() > 2) { // draw vertex angles
			for (int i = 0; i < vertices.size(); i++) {
				// Endpoints of an open shape have no angle, so they get no label.
				if (!closed && (i == 0 || i == vertices.size() - 1)) {
					continue;
				}

				int nextVertex = (i + 1) % vertices.size();
				int previousVertex = (i - 1) % vertices.size();
				if (closed && i == 0) {// si c'est le premier vertex et polyline
					// est fermée
					previousVertex = vertices.size() - 1;
				}
				if (closed && i == vertices.size() - 1) { // si c'est le dernier
					// vertex et polyline
					// est fermée
					nextVertex = 0;
				}

				Vector2 vp = vertices.get(previousVertex).cpy()
						.sub(vertices.get(i));
				Vector2 vn = vertices.get(nextVertex).cpy()
						.sub(vertices.get(i));
				float value = (float) Math
						.toDegrees(MathUtilities.signedAngle(vp, vn));

				// The label is placed 20 pixels opposite the bisector of the two neighbour
				// directions; the rotation folds the direction into [-90, 90) so text is never
				// upside down.
				Vector2 translation = vp.nor().add(vn.nor()).nor()
						.rotate(180).scl(pixel*20);
				float rotation = translation.angle() % 180 - 90;
				translation.add(vertices.get(i));
				AssetFont.getInstance().getSmallFont().drawTransformed(batch,
						String.format("%.0f", value), translation.x,
						translation.y, 24 * pixel, rotation, 0, 0, Color.BLUE);

			}
		}
	}

	/**
	 * Returns a new vector: x from hRefPnt, y from vRefPnt; point (3,7) with hRefPnt (5,0) and
	 * vRefPnt (0,9) gives (5,9).
	 */
	private Vector2 alignPoint(Vector2 point) {
		if (vRefPnt == null && hRefPnt == null) {
			return point.cpy();
		}
		Vector2 aligned = new Vector2(point);
		if (hRefPnt != null) {// get horizontal alignement aligned.x from hRefPoint
			aligned.x = hRefPnt.x;
		}
		if (vRefPnt != null) {// get vertical alignement aligned.y from vRefPoint
			aligned.y = vRefPnt.y;
		}
		return aligned;
	}

	/**
	 * List.remove uses equals, so the first vertex with the same coordinates is removed; edges and
	 * angles are rebuilt by the caller.
	 */
	private void removeVertex(Vector2 vertex) {
		hoveredEdge = null;
		selectedVertex = null;
		vertices.remove(vertex);
	}

	public void setTempVertex(Vector2 tempVertex) {
		this.tempVertex = tempVertex;
	}

	@Override
	public ArrayList<Vector2> getVertices() {
		return vertices;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public Matrix4 getTransform() {
		return transform;
	}

	public void setTransform(Matrix4 transform) {
		this.transform = transform;
	}

	public static PolygonDrawer getInstance() {
		if (instance == null) {
			instance = new PolygonDrawer();
		}
		return instance;
	}

	public static void setInstance(PolygonDrawer instance) {
		PolygonDrawer.instance = instance;
	}

	public List<Vector2> getReferencePoints() {
		return referencePoints;
	}

	public void setReferencePoints(List<Vector2> referencePoints) {
		this.referencePoints = referencePoints;
	}

	/**
	 * Does nothing in create mode. On cancel the stage-space copies from edit are restored; either
	 * way the world transform becomes transform times the stage transform left by normalize.
	 */
	public void finishEdit(boolean apply) {
		if (editable == null) {
			return;
		}

		CompoundShape border = editable.getGeometry().getBorder();
		if (!apply) { // edit has been canceled, restore vertices to their
			// original coordinates
			Polygon poly = ((Polygon) border.getNodes().get(0));
			poly.setVertices(originalPoints);
		}
		border.normalize();// normalise to get the global boundaries
		border.setWorldTransform(transform.cpy().mul(border.getStageTransform()));
		RoomController.getInstance().updateObject(editable);
	}

	/**
	 * Routes pointer and key events into the drawer; xoffset and yoffset hold the last pointer
	 * position in actor coordinates for drag deltas.
	 */
	class PolygonDrawerListenner extends InputListener {

		private float xoffset;
		private float yoffset;

		@Override
		public boolean touchDown(InputEvent event, float x, float y,
				int pointer, int button) {
			xoffset = x;
			yoffset = y;
			setCurrentMouseLocation(x, y);
			// A click on an edge opens its settings window on the SWT thread; hoveredEdge is read
			// when the runnable runs, not when the click happens.
			if (mouseOver == null) {// if mouse is not focusing on a vertex
				if (hoveredEdge != null) {// if mouse is focusing on an edge
					Display.getDefault().asyncExec( new Runnable () {
						@Override
						public void run() {
							Wall wall = null;
							if (editable instanceof Wall) {
								wall = (Wall) editable;
							}
							EdgeConfigWindow window = new EdgeConfigWindow(new Shell(), hoveredEdge, wall);
							window.setEdges(edges);
							window.open();

							// In edit mode closing the window sends Enter, which validates and
							// applies or cancels the whole edit.
							if (!createMode) { // editing: validate the shape once the window is closed
								InputEvent fakeEvent = new InputEvent();
								fakeEvent.setKeyCode(Keys.ENTER);
								PolygonDrawerListenner.this.keyDown(fakeEvent, Keys.ENTER);
							}
						}
					});
				}
			} else {
				// mouseOver may be a reference point from walls; only a vertex starts a drag.
				if (vertices.contains(mouseOver)) {
					selectedVertex = mouseOver;
				}
			}
			// Returning true claims the touch, so this listener receives the matching drag and
			// release events.
			return true;
		}

		public void touchUp(InputEvent event, float x, float y, int pointer,
				int button) {

			if (button == Buttons.LEFT) {
				// A click on empty space adds a copy of the snap point or cursor, since both may
				// be shared or reused objects.
				if (selectedVertex == null && hoveredEdge == null) {// create new vertex
					if (mouseOver != null) {
						addVertex(mouseOver.cpy());
					} else {
						addVertex(mouseLocation.cpy());
					}
				} else {//end of a vertex drag&drop
					// Holding Shift leaves a dropped vertex exactly where it was released.
					if (selectedVertex != null && !(Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT))) {//ALIGNEMENT
						rectifyPosition(selectedVertex);
					}
				}
			}

			if (button == Buttons.RIGHT) {
				if (mouseOver != null && vertices.contains(mouseOver)) {
					removeVertex(mouseOver);
				}
			}

			// Edges and angles are rebuilt after every release, and the selection lasts only one
			// press.
			updateEdgesList();
			calculateAngles();
			setTempVertex(null);
			selectedVertex = null;
		}

		// called when there is a movement while pointer button is down
		@Override
		public void touchDragged(InputEvent event, float x, float y, int pointer) {
			setCurrentMouseLocation(x, y);
			findReferencePoint();

			// Delta since the previous event, added straight to the dragged vertex.
			float xmov = x - xoffset; // drag and drop
			float ymov = y - yoffset;
			if (vertices.size() > 0 && Gdx.input.isButtonPressed(Buttons.LEFT)) {
				if (selectedVertex == null
						&& hoveredEdge == null) {
					setTempVertex(mouseLocation);
				}
			}
			if (selectedVertex != null) {
				selectedVertex.add(xmov, ymov);
			}

			xoffset = x;
			yoffset = y;

		}

		private void setCurrentMouseLocation(float x, float y) {
			mouseLocation.set(PolygonDrawer.this.localToStageCoordinates(new Vector2(x, y)));

		}

		@Override
		public boolean mouseMoved(InputEvent event, float x, float y) {
			setCurrentMouseLocation(x, y);
			findReferencePoint();
			if (mouseOver != null) {
				CursorProvider.getInstance().useHand();
			} else {
				CursorProvider.getInstance().usePencil();
			}

			return false;
		}

		@Override
		public boolean keyDown(InputEvent event, int keycode) {
			if (keycode == Keys.F) {
				// Edges are not rebuilt here; the new closed state shows in edges after the next
				// release.
				closed = !closed;
			}
			// An invalid shape shows an error, and the keycode is rewritten to F1 so it falls into
			// the cancel branch below.
			if(keycode == Keys.ENTER && !validate()){
				Display.getDefault().asyncExec(() -> {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Erreur lors de la création d' un objet!", "Frome Invalide!");
				});
				keycode = Keys.F1;
			}
			if (keycode == Keys.ENTER) {
				endDrawing();
				if (createMode) {
					// The new shape is normalized, given its world transform, and its stage
					// transform reset before the creation wizard opens on the SWT thread.
					CompoundShape border = new CompoundShape(out);
					border.normalize();
					final CompoundObject geometry = new CompoundObject(border, null);
					border.setWorldTransform(transform.cpy().mul(border.getStageTransform()));
					border.setStageTransform(new Matrix4().idt());
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {

							CreateFormWizard formWizard = new CreateFormWizard(geometry);
							WizardDialog formWizarddialogue = new OpenWizardDialog(new Shell(Display.getCurrent()), formWizard) {
								@Override
								public void showPage(IWizardPage page) {
									super.showPage(page);
									getShell().pack();//resize the shell to fit the shown page
								}
							};
							formWizard.setContainer(formWizarddialogue);
							formWizarddialogue.setModal(true);
							formWizarddialogue.setShellStyle(SWT.APPLICATION_MODAL);
							formWizarddialogue.open();
						}
					});
				} else {
					PolygonDrawer.this.finishEdit(true);
				}
				// quit runs after both branches and clears the drawer while the dialogs open
				// later.
				quit();
			} else if (keycode == Keys.F1) {
				PolygonDrawer.this.finishEdit(false);
				quit();
			}
			return false;
		}

		public Vector2 getCurrentMouseLocation() {
			// Returns the live shared vector, not a copy.
			return mouseLocation;
		}

		/**
		 * Candidates are the reference points plus vertices, minus the dragged one. For cursor
		 * (100,100) at one unit per pixel, A (105,300) and B (250,102) give hRefPnt A and vRefPnt
		 * B, no snap, and an aligned point (105,102). referencePoints must be set first or
		 * building the copy throws.
		 */
		private void findReferencePoint() {
			hRefPnt = null;
			vRefPnt = null;
			mouseOver = null;
			float closestDstX = Float.MAX_VALUE;
			float closestDstY = Float.MAX_VALUE;
			Vector2 closestPointX = null;// X refence of closestPart
			Vector2 closestPointY = null;// Y refence of closestPart
			ArrayList<Vector2> copy = new ArrayList<Vector2>(referencePoints); // points de
			// référence
			// des autres
			// murs
			copy.addAll(vertices);
			for (Vector2 point : copy) {
				if (point == selectedVertex) {
					continue;
				} // ignore selectedVertex if any
				Vector2 translation = point.cpy().sub(mouseLocation);// vector from
				// mouse
				// cursor
				// to
				// point
				float dstX = Math.abs(translation.x);
				float dstY = Math.abs(translation.y);
				// A tie on x distance is broken by full distance; by then an earlier point has set
				// closestPointX, because the first value is Float.MAX_VALUE.
				if (Math.abs(dstX - closestDstX) < 0.000001f) { // if 'X' distance
					// is equal
					// between two points
					// with ref to
					// mouseLocation
					// compare the distances with mouseLocation
					if (point.dst(mouseLocation) < closestPointX.dst(mouseLocation)) {
						closestDstX = dstX;
						closestPointX = point;
					}
				} else if (dstX < closestDstX) {
					closestDstX = dstX;
					closestPointX = point;
				}
				if (Math.abs(dstY - closestDstY) < 0.000001f) { // if 'Y' distance
					// is equal
					// between two points
					// with ref to
					// mouseLocation
					// compare the distances with mouseLocation
					if (point.dst(mouseLocation) < closestPointY.dst(mouseLocation)) {
						closestDstY = dstY;
						closestPointY = point;
					}
				} else if (dstY < closestDstY) {
					closestDstY = dstY;
					closestPointY = point;
				}
			}
			if (closestDstX < 20 * getPixelWidth()) { // if closest point is
				// less than 20px far from the
				// mouse Location then it is
				// considered as the reference
				hRefPnt = closestPointX;
				// if cursor is less than 10px far of the hRefPoint
				if (hRefPnt.dst(mouseLocation) < 10 * getPixelWidth()) {
					mouseOver = hRefPnt;
				}
			}
			if (closestDstY < 20 * getPixelWidth()) {
				vRefPnt = closestPointY;
				if (vRefPnt.dst(mouseLocation) < 10 * getPixelWidth()) {
					if (mouseOver == null) {
						mouseOver = vRefPnt;
					} else {
						mouseOver = mouseOver.dst(mouseLocation) < vRefPnt.dst(mouseLocation) ? mouseOver : vRefPnt;
					}
				}
			}
			// A snap target near a vertex is replaced by that vertex object, so a press drags the
			// real vertex; edges are searched only when nothing snaps.
			if (mouseOver != null) {// replace alignement pnt with existing point
				for (Vector2 vertex : vertices) {
					if (mouseOver.epsilonEquals(vertex, 0.1f)) {
						mouseOver = vertex;
					}
				}
			} else {
				selectEdge();
			}
		}

	}

}
