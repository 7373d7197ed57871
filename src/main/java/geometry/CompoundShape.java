/*
 * Keeps an editable 2D outline made of an ordered chain of shape nodes, such as polygons and arcs,
 * and draws it as a scene2d actor. calculateVertices flattens the node chain into one vertex list
 * and then rebuilds the edges. calculateProperties adds ear-clip triangulation and a textured
 * mesh. The inner input listener selects joints, edges or arcs under the pointer and drags them in
 * place. On release it snaps the dragged vertex and merges polygons whose end meets another's
 * start. Geometry calls such as transform, translate, scale and distanceTo are forwarded to every
 * node.
 */
package geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

import dressing.mathutils.EarClipper;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;
import dressing.model.ModelProvider;
import dressing.model.persistence.dpos.CompoundShapeDPO;
import dressing.model.persistence.mappers.Persistable;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.EdgeConfigWindow;

import melrorio.assets.AssetsTextures;
import melrorio.assets.DrawingHelper;
import melrorio.screens.room.RoomController;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import org.eclipse.swt.widgets.Display;

/**
 * Serves both as a scene2d actor, whose bounds decide where it receives pointer input, and as a
 * Shape whose geometry queries are answered from its nodes.
 */
@Persistable(persistableForm = CompoundShapeDPO.class)
public class CompoundShape extends Actor implements Shape {
	/**
	 * One renderer shared by every instance, created lazily on the first draw and reused
	 * afterwards.
	 */
	public static ShapeRenderer shapeRenderer;
	/**
	 * Ordered chain: calculateVertices joins each node's vertices after the previous node's,
	 * merging the shared point when they coincide.
	 */
	private final ArrayList<Shape> nodes = new ArrayList<Shape>();
	/**
	 * Flattened outline cache; null until calculateVertices first runs, then cleared and refilled
	 * in place.
	 */
	private transient ArrayList<Vector2> vertices;
	private transient ArrayList<Vector2> normals;
	/**
	 * Edges of every Polygon node plus, when closed, one edge from the last flattened vertex back
	 * to the first.
	 */
	private transient ArrayList<Edge> edges;
	/**
	 * Toggled by the C key; decides whether a closing segment is drawn and a closing edge is
	 * added.
	 */
	private boolean closed = false;
	private transient CompoundShapeInputListener inputListener;

	/**
	 * Interleaved vertex data for the poly batch, built with indices and triangles by
	 * calculateProperties.
	 */
	private transient float[] mesh;
	private transient short[] indices;
	private transient ArrayList<Triangle> triangles;

	private transient Texture texture;

	private PbrMaterial material;

	/**
	 * Both transforms are owned matrices: the setters copy values into them rather than keeping
	 * the caller's matrix.
	 */
	private Matrix4 stageTransform = new Matrix4().idt();
	private Matrix4 worldTransform = new Matrix4().idt();
	/**
	 * Editing handles rebuilt by calculateJoints: every Polygon vertex plus both end points of
	 * each Arc.
	 */
	private transient ArrayList<Vector2> joints = new ArrayList<Vector2>();
	/**
	 * Grows by parentAlpha each frame and drives the glow colour.
	 */
	private transient long time = 0;
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(getClass());

	/**
	 * Only this constructor attaches an input listener; the varargs constructor relies on
	 * prepareToListen to add one.
	 */
	public CompoundShape() {
		inputListener = new CompoundShapeInputListener();
		addListener(inputListener);
		material = new PbrMaterial();
	}

	/**
	 * Stretches the actor over the whole screen at the origin so that scene2d hit tests route
	 * every pointer event to this listener.
	 */
	public void prepareToListen() {
		setWidth(Gdx.graphics.getWidth());
		setHeight(Gdx.graphics.getHeight());
		setX(0f);
		setY(0f);
		setVisible(true);
		if (inputListener == null) {
			inputListener = new CompoundShapeInputListener();
			addListener(inputListener);
		}
	}

	public CompoundShape(Shape... nodes) {
		// Replaces the nodes without recomputing vertices, edges or mesh; draw computes vertices
		// lazily on its first call.
		setNodes(nodes);
	}

	/**
	 * Recomputes vertices, triangulation and mesh on every call, so adding n nodes triangulates n
	 * times.
	 */
	public void addNode(Shape node) {
		nodes.add(node);
		calculateProperties();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// With parentAlpha at 1 the glow completes one cycle about every 63 frames (2π / 0.1).
		time += parentAlpha;
		if (vertices == null) {
			calculateVertices();
		}
		if (shapeRenderer == null) {
			shapeRenderer = new ShapeRenderer();
		}
		shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		shapeRenderer.setColor(Color.BLACK);

		// draw nodes
		boolean batchInterruped = false;
		// ShapeRenderer and the Batch must not draw at the same time, so the batch is ended here
		// and restarted at the end if it was running.
		if (batch.isDrawing()) {
			batch.end();
			batchInterruped = true;
		}
		// Red and green both follow sin(0.1·time), so the glow pulses towards yellow and back.
		Color glowColor = new Color((float) Math.sin(0.1f * time), (float) Math.sin(0.1f * time), 0f, 1f);
		for (Shape shape : nodes) {
			shape.draw(shapeRenderer, glowColor);
		}
		// draw joints
		shapeRenderer.begin(ShapeType.Filled);
		for (Vector2 joint : joints) {
			shapeRenderer.setColor(Color.GREEN);
			shapeRenderer.circle(joint.x, joint.y, 4);
			shapeRenderer.setColor(Color.BLACK);
		}
		shapeRenderer.end();
		// glue in the last node to the first for a closed shape
		if (closed && nodes.size() > 0) {
			// The closing segment is drawn separately because no node holds it; it runs from the
			// last node's end to the first node's start at width 5.
			Vector2 lastVertex = nodes.get(nodes.size() - 1).getlastVertex();
			Vector2 firstVertex = nodes.get(0).getVertices().get(0);

			shapeRenderer.setColor(glowColor);
			shapeRenderer.begin(ShapeType.Filled);
			shapeRenderer.rectLine(lastVertex, firstVertex, 5);
			shapeRenderer.end();
			shapeRenderer.setColor(Color.BLACK);
		}
		// draw edge lengths
		for (Edge edge : getEdges()) {
			// Converts to model units and then to thousandths: an edge 150 long with scaleX 100
			// gives 1.5, shown as 1500.
			float length = edge.getLength() / RoomController.getInstance().getScaleX();
			length = Math.round(1000f * length);
			// Places the label 25 units off the edge's midpoint along its normal so it does not
			// cover the line.
			Vector2 position = edge.getMiddle().add(edge.getNormal().scl(25f));
			// Vector2.angle returns degrees, so the text runs parallel to the edge from v0 to v1.
			float rotation = edge.getV1().cpy().sub(edge.getV0()).angle();
			DrawingHelper.drawText(length + "", new Vector3(position, 0f), rotation, Color.BLACK, 1f,
					RoomController.getInstance().getUIStage().getBatch());
		}
		if (Gdx.input.isKeyPressed(Input.Keys.T)) {
			// Holding T re-triangulates and rebuilds the mesh every frame and outlines each
			// triangle.
			triangles = EarClipper.triangulate(vertices);
			calculateProperties();
			for (Triangle tr : triangles) {
				tr.draw(shapeRenderer);
			}
		}
		// Holding F fills the outline with the default texture through the poly batch.
		if (Gdx.input.isKeyPressed(Input.Keys.F)) {
			drawAsPoly(batch);
		}
		if (Gdx.input.isKeyPressed(Input.Keys.H)) {
			// Holding H draws the contour that MathUtilities derives from the vertices at distance
			// 50.
			ArrayList<Vector2> outerContour = MathUtilities.calculateRectangulairLine(vertices, 50f);
			shapeRenderer.begin(ShapeType.Filled);
			for (int i = 0; i < outerContour.size() - 1; i++) {
				shapeRenderer.rectLine(outerContour.get(i), outerContour.get(i + 1), 2);
			}
			shapeRenderer.end();
		}
		if (inputListener != null) {
			inputListener.draw();
		}
		if (batchInterruped) {
			batch.begin();
		}
	}

	/**
	 * Fills the triangulated outline; the mesh is built on demand when it was never computed.
	 */
	private void drawAsPoly(Batch batch) {
		if (texture == null) {
			texture = AssetsTextures.getInstance().getDefaultTexture();
		}
		if (mesh == null || indices == null) {
			calculateProperties();
		}
		// The shared poly batch uses a copy of the stage batch's projection so both draw in the
		// same space.
		RoomController.getPolyBatch().setProjectionMatrix(batch.getProjectionMatrix().cpy());
		RoomController.getPolyBatch().begin();
		RoomController.getPolyBatch().draw(texture, mesh, 0, mesh.length, indices, 0, indices.length);
		RoomController.getPolyBatch().end();
	}

	/**
	 * Walks the nodes in order; Arc vertices are regenerated first so their sampled points follow
	 * any moved end points.
	 */
	public void calculateVertices() {
		if (vertices == null) {
			vertices = new ArrayList<Vector2>();
		} else {
			vertices.clear();
		}
		for (Shape node : nodes) {
			if (node instanceof Arc) {
				((Arc) node).calculateVertices();
			}
			// Drops a duplicated junction point: nodes [a,b] and [b',c] with b' epsilon-equal to b
			// give [a,b,c].
			if (!vertices.isEmpty() && vertices.get(vertices.size() - 1).epsilonEquals(node.getVertices().get(0))) {
				vertices.remove(vertices.size() - 1);
			}
			vertices.addAll(node.getVertices());
		}
		// Edges are always rebuilt after the vertices, so the closing edge uses the fresh first
		// and last points.
		calculateEdges();
	}

	/**
	 * Only Polygon nodes contribute edges; each is recalculated first so it matches the polygon's
	 * current vertices.
	 */
	public void calculateEdges() {
		if (edges == null) {
			edges = new ArrayList<Edge>();
		} else {
			edges.clear();
		}
		for (Shape shape : nodes) {
			if (shape instanceof Polygon) {
				((Polygon) shape).calculateEdges();
				edges.addAll(((Polygon) shape).getEdges());
			}
		}
		// The closing edge needs vertices already computed; if calculateVertices has not run, none
		// is added.
		if (isClosed() && vertices != null && !vertices.isEmpty()) {
			edges.add(new Edge(vertices.get(vertices.size() - 1), vertices.get(0)));
		}
	}

	// GETTERS AND SETTERS
	public ArrayList<Shape> getNodes() {
		return nodes;
	}

	public void setNodes(Shape... nodes) {
		this.nodes.clear();
		for (Shape node : nodes) {
			this.nodes.add(node);
		}
	}

	/**
	 * Builds the edges on first access; afterwards returns the cached list until something
	 * recalculates it.
	 */
	public ArrayList<Edge> getEdges() {
		if (edges == null) {
			calculateEdges();
		}
		return edges;
	}

	/**
	 * Keeps at most one selected joint, edge or arc, and edits the shared Vector2 instances in
	 * place so that changes show up in the nodes.
	 */
	public class CompoundShapeInputListener extends InputListener {

		private Vector2 selectedVertex;
		private Edge selectedEdge;
		private Arc selectedArc;
		private float startX;
		private float startY;

		private long lastClickDate;

		/**
		 * The edge window is an SWT dialog, so it is opened on the SWT display thread rather than
		 * on the render thread.
		 */
		private void handleDoubleClick() {
			if (selectedEdge != null) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						EdgeConfigWindow window = new EdgeConfigWindow(null, selectedEdge, null);
						window.setEdge(selectedEdge);
						window.setCompoundShape(CompoundShape.this);
						window.open();
					}
				});
			}
		}

		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			long currentTime = System.currentTimeMillis();
			System.err.println(currentTime - lastClickDate);
			// A second press within 200 ms counts as a double click and keeps the current
			// selection instead of re-selecting.
			if (currentTime - lastClickDate < 200) {
				handleDoubleClick();
				lastClickDate = currentTime;
				return true;
			}
			startX = x;
			startY = y;
			// Keyboard focus is needed so that keyUp shortcuts reach this listener.
			getStage().setKeyboardFocus(CompoundShape.this);
			// Joints are rebuilt before selecting so they reflect the current node vertices.
			calculateJoints();

			makeSelection(new Vector2(x, y));
			lastClickDate = currentTime;
			return true;
		}

		@Override
		public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			// Holding left Shift skips snapping and keeps the free position.
			if (selectedVertex != null && !Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)) {
				rectifyPosition(selectedVertex);
			}
			// After any release, near-coincident vertices inside each polygon are merged, then
			// chained polygons are joined.
			fuseCloseVertexWithinTheSameNode();
			fusePolies();
		}

		@Override
		public void touchDragged(InputEvent event, float x, float y, int pointer) {
			// Movement is the delta since the last event, because startX and startY are advanced
			// after each drag step.
			Vector2 movement = new Vector2(x - startX, y - startY);
			if (selectedVertex != null) {
				selectedVertex.add(movement);
			}
			if (selectedEdge != null) {
				// Moving both end points of the edge moves it without rotating it.
				for (Vector2 vertex : selectedEdge.getVertices()) {
					vertex.add(x - startX, y - startY);
				}
			}
			startX = x;
			startY = y;
		}

		@Override
		public boolean mouseMoved(InputEvent event, float x, float y) {
			return super.mouseMoved(event, x, y);
		}

		@Override
		public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
			super.enter(event, x, y, pointer, fromActor);
		}

		@Override
		public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
			super.exit(event, x, y, pointer, toActor);
		}

		@Override
		public boolean scrolled(InputEvent event, float x, float y, int amount) {
			return super.scrolled(event, x, y, amount);
		}

		@Override
		public boolean keyDown(InputEvent event, int keycode) {
			// Claims every key press so keyUp is delivered to this listener.
			return true;
		}

		@Override
		public boolean keyUp(InputEvent event, int keycode) {
			// C toggles closed, forward-delete removes the selection and F1 recomputes edges,
			// joints and mesh.
			if (keycode == Input.Keys.C) {
				closed = !closed;
			}
			if (keycode == Input.Keys.FORWARD_DEL) {
				deleteRequested();
			}
			if (keycode == Input.Keys.F1) {
				endEdit();
			}
			return true;
		}

		private void endEdit() {
			calculateEdges();
			calculateJoints();
			calculateProperties();
		}

		@Override
		public boolean keyTyped(InputEvent event, char character) {
			return super.keyTyped(event, character);
		}

		/**
		 * Priority is joint, then the nearest node's edge, then that node as an arc; the threshold
		 * is 10 units throughout.
		 */
		public void makeSelection(Vector2 touchPoint) {
			selectedVertex = null;
			selectedEdge = null;
			selectedArc = null;
			// a joint close to the touch point takes precedence over edges and arcs
			for (Vector2 joint : joints) {
				// The first joint found within 10 units is selected and the search ends.
				if (joint.dst(touchPoint) < 10) {
					if (selectedVertex == null || selectedVertex.dst(touchPoint) > joint.dst(touchPoint)) {
						selectedVertex = joint;
						return;
					}
				}
			}

			// getNearestNode only considers nodes within 50 units, so a far touch selects nothing.
			Shape node = getNearestNode(touchPoint);
			if (node instanceof Polygon) {
				for (Edge edge : ((Polygon) node).getEdges()) {
					// The edge loop stops at the first polygon edge within 10 units.
					if (edge.distanceTo(touchPoint) < 10) {
						if (selectedEdge == null || selectedEdge.distanceTo(touchPoint) > edge.distanceTo(touchPoint)) {
							selectedEdge = edge;
						}
						break;
					}
				}
			}
			if (node instanceof Arc) {
				if (node.distanceTo(touchPoint) < 10) {
					selectedArc = (Arc) node;
				}
			}
		}

		/**
		 * Highlights the selection in red and resets the colour to black for later drawing.
		 */
		public void draw() {
			shapeRenderer.begin(ShapeType.Filled);
			if (selectedVertex != null) {
				shapeRenderer.setColor(Color.RED);
				shapeRenderer.circle(selectedVertex.x, selectedVertex.y, 4);
				shapeRenderer.setColor(Color.BLACK);
			}
			if (selectedEdge != null) {
				shapeRenderer.setColor(Color.RED);
				shapeRenderer.rectLine(selectedEdge.getV0(), selectedEdge.getV1(), 3);
				shapeRenderer.setColor(Color.BLACK);
			}
			if (selectedArc != null) {
				selectedArc.draw(shapeRenderer, Color.RED);
				shapeRenderer.setColor(Color.BLACK);
			}
			shapeRenderer.end();
		}

		/**
		 * Snapping either merges the vertex with a nearby joint or turns its direction to a
		 * multiple of 15 degrees around the previous joint.
		 */
		private void rectifyPosition(Vector2 vertex) {
			// needs more than 2 joints
			if (joints.size() <= 2) {
				return;
			}
			// snap to another joint that is close enough
			for (Vector2 joint : joints) {
				// Within 5 units of a different joint, the vertex takes that joint's position
				// exactly.
				if (joint.dst(vertex) < 5 && !vertex.epsilonEquals(joint)) {
					System.err.println("distance: " + joint.dst(vertex));
					vertex.set(joint);
					return;
				}
			}

			// snap the direction to a multiple of 15 degrees
			int index = joints.indexOf(vertex);
			// A vertex that is not among the first two joints (including one not found, index -1)
			// measures its angle against the last two joints.
			if (index < 2) {
				index = joints.size();
			}
			Vector2 v0 = joints.get(index - 2).cpy();
			Vector2 v1 = joints.get(index - 1).cpy();
			if (v0.epsilonEquals(v1)) {
				return;
			}

			// Example: v0 (0,0), v1 (10,0), vertex (20,1) gives about ±174.3°, rounded to ±180°,
			// so the vertex becomes (20.05,0) at its old distance from v1.
			Vector2 v01 = new Vector2(v0).sub(v1);
			Vector2 v21 = new Vector2(vertex).sub(v1);
			float angle = MathUtilities.signedAngle(v01, v21);
			float rads15 = (float) Math.toRadians(15);
			float rectifiedAngle = Math.round(angle / rads15) * rads15;
			Vector2 rectifiedDirection = v01.nor().rotateRad(rectifiedAngle).scl(v21.len());

			// Only the direction changes; the distance from v1 stays as dragged.
			vertex.set(v1).add(rectifiedDirection);
		}

		/**
		 * Joints and edges are recalculated only when something was removed; with no edges left,
		 * the mesh is also rebuilt through endEdit.
		 */
		void deleteRequested() {
			boolean deletePerformed = false;
			if (selectedVertex != null) {
				shortcutVertex(selectedVertex);
				selectedVertex = null;
				deletePerformed = true;
			}
			if (selectedEdge != null) {
				Polygon parent = findParentPoly(selectedEdge);
				if (parent != null) {
					deleteEdge(selectedEdge, parent);
					selectedEdge = null;
					deletePerformed = true;
				}
			}
			if (selectedArc != null) {
				nodes.remove(selectedArc);
				selectedArc = null;
				deletePerformed = true;
			}
			if (deletePerformed) {
				calculateJoints();
				calculateEdges();
				if (edges.isEmpty()) {
					endEdit();
				}
			}
		}

		/**
		 * Removes the vertex from every Polygon holding it; the arc end points are left unchanged.
		 */
		protected void shortcutVertex(Vector2 vertex) {
			ArrayList<Shape> parents = findNode(vertex);
			for (Shape parent : parents) {
				if (parent instanceof Polygon) {
					parent.getVertices().remove(vertex);
				}
			}
			// Removing the joint as well keeps the handle from being drawn or selected again.
			joints.remove(vertex);
		}

	}

	@Override
	public void transform(Matrix4 transform) {
		for (Shape node : nodes) {
			node.transform(transform);
		}
		calculateProperties();
	}

	/**
	 * Order matters: vertices first, then triangles, then indices sized at three per triangle,
	 * then the interleaved mesh using UV range 0 to 1 and white.
	 */
	public void calculateProperties() {
		calculateVertices();
		triangles = EarClipper.triangulate(vertices);
		indices = new short[triangles.size() * 3];
		if (texture == null) {
			texture = AssetsTextures.getInstance().getDefaultTexture();
		}

		float[] uvRange = new float[] { 0f, 1f, 0f, 1f };
		mesh = MathUtilities.indexMesh(triangles, indices, uvRange, Color.WHITE_FLOAT_BITS);
	}

	/**
	 * Arcs add only their two end points, so their inner sampled points cannot be grabbed.
	 */
	public void calculateJoints() {
		joints.clear();
		for (Shape shape : nodes) {
			if (shape instanceof Polygon) {
				joints.addAll(shape.getVertices());
			}
			if (shape instanceof Arc) {
				joints.add(((Arc) shape).getV0());
				joints.add(((Arc) shape).getV1());
			}
		}
	}

	@Override
	public void scale(Vector2 scale) {
		// Scales the nodes only; vertices, edges and mesh stay cached until something recomputes
		// them.
		for (Shape node : nodes) {
			node.scale(scale);
		}
	}

	@Override
	public ArrayList<Vector2> getVertices() {
		// Recomputes the flattened outline on every call, including edges.
		calculateVertices();
		return vertices;
	}

	@Override
	public Vector2 getlastVertex() {
		Vector2 last = null;
		if (nodes != null && !nodes.isEmpty()) {
			// Returns null when there are no nodes.
			last = nodes.get(nodes.size() - 1).getlastVertex();
		}
		return last;
	}

	@Override
	public float distanceTo(Vector2 position) {
		float distance = Float.MAX_VALUE;
		for (Shape node : nodes) {
			// Smallest distance over all nodes; Float.MAX_VALUE with no nodes.
			float nodeDst = node.distanceTo(position);
			if (nodeDst < distance) {
				distance = node.distanceTo(position);
			}
		}
		return distance;
	}

	@Override
	public Vector2 projectPoint(Vector2 point) {
		// Projects onto the nearest node within 50 units; null when there are no nodes.
		if (nodes != null && !nodes.isEmpty()) {
			return getNearestNode(point).projectPoint(point);
		}
		return null;
	}

	@Override
	public Object select(Vector2 position) {
		// Forwards the selection to the nearest node, or returns null if none is within 50 units.
		Shape node = getNearestNode(position);
		if (node != null) {
			return node.select(position);
		}
		return null;
	}

	@Override
	public int getWinding() {
		// Takes the first node's winding as the whole shape's; 0 with no nodes.
		if (nodes != null && !nodes.isEmpty()) {
			return nodes.get(0).getWinding();
		}
		return 0;
	}

	@Override
	public void setWinding(int winding) {
		// The winding is measured on a polygon of node end points only, one start and one end per
		// node.
		ArrayList<Vector2> vertices = new ArrayList<Vector2>();
		for (Shape node : nodes) {
			vertices.add(node.getVertices().get(0));
			vertices.add(node.getlastVertex());
		}
		int currentWinding = MathUtilities.getWinding(vertices.toArray(new Vector2[0]));
		// A negative product means the directions differ; a winding argument of 0 changes nothing.
		if (currentWinding * winding < 0) {
			// Reversing means flipping each polygon's vertex order and, through the stack,
			// reversing the node order as well.
			Stack<Shape> stack = new Stack<Shape>();
			for (Shape node : nodes) {
				if (node instanceof Polygon) {
					Collections.reverse(node.getVertices());
					((Polygon) node).calculateEdges();
				}
				stack.push(node);
			}
			nodes.clear();
			while (!stack.isEmpty()) {
				nodes.add(stack.pop());
			}
		}
	}

	@Override
	public void draw(ShapeRenderer shapeRenderer, Color color) {
		// nothing to do here
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	// find nearest node to a point
	public Shape getNearestNode(Vector2 position) {
		// Only nodes closer than 50 units qualify; among those the closest wins, and null is
		// returned when none qualifies.
		Shape nearest = null;
		if (nodes != null) {
			for (Shape shape : nodes) {
				float dst = shape.distanceTo(position);
				if (dst < 50 && (nearest == null || nearest.distanceTo(position) > dst)) {
					nearest = shape;
				}
			}
		} else {
			return nearest;
		}
		return nearest;
	}

	/**
	 * Removes by identity, with no recompute of vertices, edges or mesh.
	 */
	public void removeNode(Shape node) {
		if (nodes == null) {
			return;
		}
		nodes.remove(node);
	}

	public Matrix4 getWorldTransform() {
		return worldTransform;
	}

	public void setWorldTransform(Matrix4 worldTransform) {
		this.worldTransform.set(worldTransform);
	}

	/**
	 * Nodes are copied through Shape.cpy and the material through PbrMaterial.cpy; each addNode
	 * rebuilds the copy's mesh.
	 */
	@Override
	public CompoundShape cpy() {
		CompoundShape clone = new CompoundShape();
		clone.setStageTransform(this.stageTransform);
		if (this.worldTransform != null) {
			clone.setWorldTransform(this.worldTransform.cpy());
		}
		for (Shape shape : nodes) {
			clone.addNode(shape.cpy());
		}
		clone.setClosed(closed);
		if (this.material != null) {
			clone.setMaterial(material.cpy());
		}
		return clone;
	}

	/**
	 * Filters by runtime class; the cast to T is unchecked, so T must match the class passed in.
	 */
	public <T extends Shape> ArrayList<T> getNodes(Class clazz) {
		ArrayList<T> filteredNodes = new ArrayList<T>();
		for (Shape shape : getNodes()) {
			if (clazz.isInstance(shape)) {
				filteredNodes.add((T) shape);
			}
		}
		return filteredNodes;
	}

	/**
	 * Collects every node whose vertex list contains the vertex, so a shared junction yields
	 * several parents.
	 */
	private ArrayList<Shape> findNode(Vector2 vertex) {
		ArrayList<Shape> parents = new ArrayList<Shape>();
		for (Shape shape : nodes) {
			if (shape.getVertices().contains(vertex)) {
				parents.add(shape);
			}
		}
		return parents;
	}

	/**
	 * Returns the first Polygon whose edge list contains the edge, or null.
	 */
	private Polygon findParentPoly(Edge edge) {
		ArrayList<Polygon> polies = getNodes(Polygon.class);
		Polygon parent = null;
		for (Polygon poly : polies) {
			if (poly.getEdges().contains(edge)) {
				parent = poly;
				break;
			}
		}
		return parent;
	}

	/**
	 * Moves the geometry so that its bounding-box centre is at the origin and folds that offset
	 * into the stage transform, so the placement seen through stageTransform does not change.
	 */
	public void normalize() {
		if (vertices == null) {
			calculateVertices();
		}
		Vector2[] bounds = MathUtilities.getBoundariesPlane(vertices);
		Vector2 center = bounds[0].cpy().add(bounds[1]).scl(0.5f);
		Vector2 size = bounds[1].cpy().sub(bounds[0]);
		// Example: bounds (10,20) to (50,60) give centre (30,40) and size (40,40); the actor's
		// position is the min corner mapped through the stage transform, and the nodes shift by
		// (-30,-40).
		Vector3 position = new Vector3(bounds[0], 0f).mul(getStageTransform());
		setPosition(position.x, position.y);
		setWidth(size.x);
		setHeight(size.y);
		setOrigin(size.x / 2f, size.y / 2f);
		translate(center.cpy().scl(-1f));

		// modify transform
		setStageTransform(new Matrix4().setTranslation(new Vector3(center, 0f)).mul(getStageTransform()));
	}

	@Override
	public void translate(Vector2 translation) {
		for (Shape shape : nodes) {
			shape.translate(translation);
		}
	}

	/**
	 * Merges near-coincident vertices inside each polygon only; vertices in different nodes are
	 * left alone.
	 */
	public void fuseCloseVertexWithinTheSameNode() {
		for (Shape polygon : getNodes(Polygon.class)) {
			((Polygon) polygon).fuseCloseVertices();
		}

	}

	/**
	 * Removing an edge splits its polygon into up to two parts, which go in at the old index so
	 * that the chain order is kept.
	 */
	protected void deleteEdge(Edge edge, Polygon parent) {
		// remove the edge from the parent poly/obj
		if (parent.getEdges().size() < 2) {
			// A polygon with fewer than two edges is removed outright, since splitting would leave
			// nothing.
			getNodes().remove(parent);
			return;
		}
		Polygon[] newPolygons = parent.split(edge);
		int index = getNodes().indexOf(parent);
		getNodes().remove(index);
		// If split returns null or an empty first part, the parent is removed and nothing replaces
		// it.
		if (newPolygons != null && newPolygons[0] != null) {
			getNodes().add(index, newPolygons[0]);
			if (newPolygons[1] != null) {
				getNodes().add(index + 1, newPolygons[1]);
			}
		}
	}


	public CompoundShapeInputListener getInputListener() {
		return inputListener;
	}

	/**
	 * Joins the first pair found where one polygon ends within 5 units of another's start, then
	 * recurses; each join removes one node, so the recursion stops.
	 */
	public void fusePolies() {
		ArrayList<Vector2> starts = new ArrayList<Vector2>();
		ArrayList<Vector2> ends = new ArrayList<Vector2>();
		Shape[] fusable = null;
		// find all ends and beginings
		for (Shape node : getNodes(Polygon.class)) {
			ends.add(node.getlastVertex());
			starts.add(node.getVertices().get(0));
		}

		for (Vector2 end : ends) {
			for (Vector2 start : starts) {
				if (start.dst(end) < 5) {
					// fusable items found
					Shape first = getShapeEndingWith(end);
					Shape second = getShapeStartingWith(start);
					if (first != second) {
						fusable = new Shape[] { first, second };
						break;
					}
				}
			}
			if (fusable != null) {
				break;
			}
		}
		// The second node's first vertex duplicates the host's last one, so it is dropped before
		// the rest is appended to the host.
		if (fusable != null) {
			// perform fusion
			// get index of item to be fused
			int index = nodes.indexOf(fusable[1]);
			// remove the item needed to be fused
			nodes.remove(index);
			// remove the first vertex of item to be fused
			fusable[1].getVertices().remove(0);
			// add the rest of vertices to host node
			fusable[0].getVertices().addAll(fusable[1].getVertices());
			((Polygon) fusable[0]).calculateEdges();
			calculateEdges();
			fusePolies();

		}
	}

	/**
	 * Matches on the start point within epsilon; returns the first such node or null.
	 */
	private Shape getShapeStartingWith(Vector2 vertex) {
		Shape shape = null;
		for (Shape node : nodes) {
			if (node.getVertices().get(0).epsilonEquals(vertex)) {
				shape = node;
				break;
			}
		}
		return shape;
	}

	/**
	 * Matches on the end point within epsilon; returns the first such node or null.
	 */
	private Shape getShapeEndingWith(Vector2 vertex) {
		Shape shape = null;
		for (Shape node : nodes) {
			if (node.getlastVertex().epsilonEquals(vertex)) {
				shape = node;
				break;
			}
		}
		return shape;
	}

	/**
	 * Creates a default material lazily so callers never receive null.
	 */
	public PbrMaterial getMaterial() {
		if (material == null) {
			material = new PbrMaterial();
		}
		return material;
	}

	public void setMaterial(PbrMaterial material) {
		this.material = material;
	}

	/**
	 * Looks the texture up by the material's albedo map path.
	 */
	public SceneTexture getTexture() {
		return ModelProvider.getTexture(getMaterial().getAlbedoMapPath());
	}

	public Matrix4 getStageTransform() {
		return stageTransform;
	}

	public void setStageTransform(Matrix4 transform) {
		this.stageTransform.set(transform);
	}

	/**
	 * The transient support is created lazily here in case it is null.
	 */
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
	}

	/**
	 * Assumes the support already exists.
	 */
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
	}
}
