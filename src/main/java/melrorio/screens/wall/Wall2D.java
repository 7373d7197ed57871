/*
 * Gives a wall a 2D plan view as a scene2d actor that draws it as hatched triangle meshes,
 * hit-tests it, moves it by dragging and reports its sides, dimension labels and attachment
 * points. Its CompoundShape of polygon and arc nodes stays in its own local frame, and `model`
 * maps that frame into scene coordinates (`inverseModel` maps back). Construction and
 * geometryChanged rebuild the derived data in a fixed order: the transform first, then the meshes,
 * sides and bisectors. positionChanged rebuilds `model` from the actor's position and rotation and
 * pushes the result to the geometry and to the world wall. The inner event processor shares
 * `sides` with the outer class to find the edge nearest the pointer, and draws its distance during
 * draw.
 */
package melrorio.screens.wall;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dressing.controller.tools.ToolController;
import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.mathutils.EarClipper;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;

import melrorio.Commun.AbstractScreen;
import melrorio.assets.DrawingHelper;
import melrorio.object3d.Object2D;
import melrorio.object3d.Wall;
import melrorio.quotation.Quotation;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room.RoomController;

import geometry.Arc;
import geometry.CompoundShape;
import geometry.Polygon;
import geometry.Ray;
import geometry.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

/**
 * Every cached list below (triangles, mesh, indices, sides, bisectors) is derived from `geometry`
 * and `model`, so it goes stale when either changes unless it is rebuilt.
 */
public class Wall2D extends Object2D {

    private CompoundShape geometry;

    /**
     * Wall width in scene units; when a world wall is attached, calculateFilledContour overwrites
     * it with the wall thickness times the controller's X scale.
     */
    private float thickness;
    /**
     * Holds the edges and arcs already transformed into scene coordinates by calculateSides, not
     * in the local frame of `geometry`.
     */
    private ArrayList<Shape> sides;
    float height;
    private ArrayList<Quotation> quotations;
    private ArrayList<Vector2> joints;
    private ArrayList<Ray> bisectors;
    private Texture texture;
    /**
     * Triangles in the local frame, kept for hit and overlap; the entries of `mesh` and `indices`
     * pair up by position, one pair per geometry node.
     */
    private ArrayList<Triangle> triangles;
    private ArrayList<float[]> mesh;
    private ArrayList<short[]> indices;

    private Matrix4 model = new Matrix4().idt(); //Transforms coordinates in this object's frame to scene coordinates
    private Matrix4 inverseModel = new Matrix4().idt(); //Transforms scene coordinates to this object's local frame


    /**
     * The thickness must be stored before calculateFilledContour runs, because without a world
     * object that method offsets every contour by this field as given.
     */
    public Wall2D(CompoundShape compoundShape, float thickness) {
        this.geometry = compoundShape;
        transformVertices();
        geometry.calculateProperties();
        this.thickness = thickness;
        calculateFilledContour();


        setWidth(geometry.getWidth());
        setHeight(geometry.getHeight());

        setPosition(geometry.getX(), geometry.getY());
        setZIndex(0);
        eventListener = new Wall2DEventProcessor();
        addListener(this.eventListener);

    }

    /**
     * The perimeter is normalized before the transform is built, so the local frame that `model`
     * maps from is the normalized one.
     */
    public Wall2D(Wall wall) {
        this.worldObject=wall;
        this.geometry = wall.getPerimeter();
        geometry.normalize(); //put the geometry in the positive quadrant

        transformVertices();
        geometry.calculateProperties();
        calculateFilledContour();

        setWidth(geometry.getWidth());
        setHeight(geometry.getHeight());
        setZIndex(0);
        eventListener = new Wall2DEventProcessor();
        addListener(this.eventListener);

    }

    @Override
    public synchronized void calculateRotatedVertices() {
        rotatedVertices.clear();
        // where the plan draws the wall: its offset is in its world transform
        Vector3 tmp = new Vector3();
        for (Vector2 v : geometry.getVertices()) {
            tmp.set(v, 0).mul(model);
            rotatedVertices.add(new Vector2(tmp.x, tmp.y));
        }
    }

    /**
     * Transform vertices to bring them in scene's local coordinate system.
     */
    private void transformVertices() {
        // Multiplication order matters: the perimeter's own world transform is applied first, then
        // world-to-scene, so `model` takes local points straight to scene points.
        this.model = RoomController.getInstance().getWorldToSceneTransform().cpy().mul(geometry.getWorldTransform());
        this.inverseModel.set(model.cpy().inv());

    }

    /**
     * Builds one hatched band per node by offsetting the node's centre line by the wall thickness.
     * It then triangulates the band between the two contours and stores the triangles along with
     * the indexed mesh data.
     */
    private void calculateFilledContour() {
        if (this.mesh == null) {
            this.mesh = new java.util.ArrayList<float[]>();
        }
        if (this.indices == null) {
            this.indices = new java.util.ArrayList<short[]>();
        }
        this.mesh.clear();
        this.indices.clear();
        // the hit test covers the triangles of every side, as the mesh does
        if (triangles == null) {
            this.triangles = new ArrayList<>();
        } else {
            triangles.clear();
        }
        if (this.getWorldObject() != null) {
            thickness = this.getWorldObject().getThickness() * RoomController.getInstance().getScaleX();
        }

        // The list is copied so that the closing edge can be appended without changing the
        // geometry's own node list.
        ArrayList<Shape> nodes = new ArrayList<Shape>();
        nodes.addAll(this.geometry.getNodes());
        //if the compound shape is closed, create a new edge to link first and last node
        if (geometry.isClosed()) {
            // For a closed shape, a two-vertex polygon from the last vertex of the last node to
            // the first vertex of the first node becomes its own band, with its own thickness
            // lookup.
            Polygon polygon = new Polygon();
            polygon.getVertices().add(geometry.getNodes().get(nodes.size() - 1).getlastVertex());
            polygon.getVertices().add(geometry.getNodes().get(0).getVertices().get(0));
            nodes.add(polygon);
        }
        for (Shape node : nodes) {
            ArrayList<Vector2> innerContour = new ArrayList<>();
            ArrayList<Vector2> outerContour;
            if (node instanceof Polygon) {
                Polygon poly = (Polygon) node;
                innerContour.addAll(poly.getVertices());
                //if the polygon is closed, add the first vertex again to create the edge between last and first vertex
                Vector2 firstVertex = poly.getVertices().get(0);
                if (poly.isClosed() && !firstVertex.epsilonEquals(poly.getlastVertex())) {
                    innerContour.add(firstVertex);
                }
                // One thickness per edge: each edge is moved into scene coordinates and looked up
                // among the scene's wall fragments, and the wall thickness is used when no
                // fragment matches or no world object is attached.
                float[] thicknesses = new float[poly.getEdges().size()];
                for (int i = 0; i < poly.getEdges().size(); i++) {
                    Edge e = poly.getEdges().get(i);
                    Edge sceneEdge = e.cpy();
                    sceneEdge.transform(model);
                    Optional<WallFragment> fragment = this.getWorldObject() == null ? Optional.empty()
                            : this.getWorldObject().getScene().findFragment(sceneEdge);
                    if (fragment.isEmpty()) {
                        thicknesses[i] = thickness;
                    } else {
                        thicknesses[i] = fragment.get().getThickness() * RoomController.getInstance().getScaleX();
                    }
                }
                outerContour = MathUtilities.calculateSurfaceContour(innerContour, poly.getEdges(), thicknesses);

            } else { //the shape is an arc
                innerContour.addAll(node.getVertices());
                // Arcs get a single uniform thickness, with no per-fragment lookup.
                outerContour = MathUtilities.calculateSurfaceContour(node.getVertices(), false, thickness);
            }

            //check if outer and inner contour is closed; they are closed if the first and last vertices are close
            boolean closed = false;
            Vector2 lastVertex = outerContour.get(outerContour.size() - 1);
            // The tolerance is one scene unit; if the offset contour ends where it starts, the
            // duplicate end point is dropped and the band is treated as a ring with a hole.
            if (lastVertex.epsilonEquals(outerContour.get(0), 1f)) {
                outerContour.remove(lastVertex);
                closed = true;
            }

            ArrayList<Vector2> reversedInnerContour = new ArrayList<>();
            // For a closed band the last inner point is skipped, e.g. inner [A,B,C,A] gives
            // lastIndex 3 and a reversed list [C,B,A], so the repeated start does not reach the
            // triangulator.
            int lastIndex = innerContour.size();
            if (closed) lastIndex--;
            for (int i = 0; i < lastIndex; i++) {
                reversedInnerContour.add(innerContour.get(lastIndex - i - 1));
            }


            // For an open band, outer [A',B'] plus reversed inner [B,A] walks the loop A',B',B,A,
            // a single polygon with no hole, so the hole list is emptied.
            if (!closed) { //merge the inner contour into the outer one to form a single loop
                outerContour.addAll(reversedInnerContour);
                reversedInnerContour.clear();
            }

            // The outer loop and the hole are forced to opposite windings before ear clipping.
            MathUtilities.setWinding(outerContour, 1);
            MathUtilities.setWinding(reversedInnerContour, -1);

            ArrayList<Triangle> tri = EarClipper.triangulate(outerContour, reversedInnerContour);


            triangles.addAll(tri);
            // Three indices per triangle; indexMesh fills this array and returns vertex data with
            // texture coordinates across the full texture and a white vertex colour.
            short[] idx = new short[tri.size() * 3];
            float[] vertices = MathUtilities.indexMesh(tri, idx, new float[]{0, 1, 0, 1}, Color.WHITE_FLOAT_BITS);

            this.mesh.add(vertices);
            this.indices.add(idx);
        }
    }

    /**
     * Follows the scene2d hit contract: x and y arrive in actor-local coordinates, and the result
     * is this actor when the point lies in any band triangle, otherwise null.
     */
    public Actor hit(float x, float y, boolean touchable) {
        // The touchable flag is checked only when the caller asks for touchable actors; invisible
        // walls are never hit.
        if (touchable && this.getTouchable() != Touchable.enabled) return null;
         if (!isVisible()) return null;


         Actor hit=null;
         Vector2 point= new Vector2(x,y);
         // The point goes to stage coordinates first, then through `inverseModel` into the local
         // frame where the triangles are stored.
         Vector3 localPoint = new Vector3(localToStageCoordinates(point),1).mul(inverseModel);
         point.set(localPoint.x,localPoint.y);
        for(Triangle triangle:triangles){
            if(triangle.contains(point)){
                hit= this;break;
            }
        }

        return hit;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The hatched texture is created on the first draw and then reused.
        if (texture == null)
            this.texture = new Texture(DrawingHelper.createHachedPixmap());

        if (mesh != null) {

            //draw filled contour, if any
            batch.end();
            // A selected wall is tinted green, and any other wall white.
            Color color = getWorldObject() != null && getWorldObject().isSelected() ? Color.GREEN : Color.WHITE;
            PolygonSpriteBatch polyBatch = RoomController.getPolyBatch();
            Matrix4 originalTransform = polyBatch.getTransformMatrix().cpy();
            // The scene batch's projection is copied so the meshes follow the same camera, while
            // `model` places the local-frame mesh in the scene.
            polyBatch.setProjectionMatrix(batch.getProjectionMatrix().cpy());
            polyBatch.setTransformMatrix(model);

            polyBatch.setColor(color);
            polyBatch.begin();
            for (int i = 0; i < this.mesh.size(); i++) {
                RoomController.getPolyBatch().draw(texture, mesh.get(i), 0, mesh.get(i).length, indices.get(i), 0, indices.get(i).length);
            }
            polyBatch.end();
            // Restores the shared polygon batch's previous transform so other actors that use it
            // are not drawn through this wall's `model`.
            polyBatch.setTransformMatrix(originalTransform);
            if (bisectors == null) {
                calculateBisectors();
            }
            if (bisectors != null) {
                // Each bisector ray is drawn one X-scale unit long, in the local frame through
                // `model`; the debug renderer's transform is restored afterwards.
                float length = RoomController.getInstance().getScaleX();
                Matrix4 transform = DrawingHelper.getDebugRenderer().getTransformMatrix().cpy();
                DrawingHelper.getDebugRenderer().setTransformMatrix(model);
                for (Ray ray : bisectors) {
                    ray.draw(DrawingHelper.getDebugRenderer(), length);
                }
                DrawingHelper.getDebugRenderer().setTransformMatrix(transform);
            }
            batch.begin();

        }
        ((Wall2DEventProcessor) this.eventListener).draw(batch);


    }

    /**
     * Calculate the wall's edges
     */
    private void calculateSides() {
        if (this.sides == null) sides = new java.util.ArrayList<Shape>();
        else this.sides.clear();
        for (Shape shape : this.geometry.getNodes()) {
            if (shape instanceof Polygon) {
                ((Polygon) shape).calculateEdges();
                this.sides.addAll(((Polygon) shape).getEdges());
            }
            if (shape instanceof Arc) {
                this.sides.add(shape);
            }
        }

        if (geometry.isClosed()) {
            sides.add(
                    new Edge(geometry.getVertices().get(geometry.getVertices().size() - 1),
                            geometry.getVertices().get(0)));

        }

        //transform from local coordinate system to scene system
        ArrayList<Shape> transformedSides = new ArrayList<>();
        // Copies are transformed, so the geometry's own edges stay in the local frame and only
        // `sides` holds scene coordinates.
        for (Shape edge : sides) {
            Shape edgeX = edge.cpy();
            edgeX.transform(model);
            transformedSides.add(edgeX);
        }
        sides.clear();
        sides.addAll(transformedSides);
        transformedSides.clear();

    }

    @Override
    public ArrayList<Vector2> calculateAttachmentPosition() {
        ArrayList<Vector2> criticalPoints = new ArrayList<>();
        for (Shape node : geometry.getNodes()) {
            if (node instanceof Polygon) {
                criticalPoints.addAll(node.getVertices().stream()
                        .map(p -> new Vector2(p))
                        .toList());
            } else if (node instanceof Arc) {
                criticalPoints.add(((Arc) node).getV0().cpy());
                criticalPoints.add(((Arc) node).getV1().cpy());
            }
        }
        //transform points in scene coordinates

        Vector3 tmp = new Vector3();
        criticalPoints.forEach(p -> {
            tmp.set(p.x, p.y, 0).mul(this.model);
            p.set(tmp.x, tmp.y);
        });
        return criticalPoints;
    }

    public CompoundShape getGeometry() {
        return geometry;
    }

    /**
     * Takes the new geometry as is and rebuilds every derived cache through geometryChanged.
     */
    public void setGeometry(CompoundShape geometry) {
        this.geometry = geometry;
        geometryChanged();
    }

    /**
     * Built on the first request only; afterwards the cached list is returned until calculateSides
     * or setEdges replaces it.
     */
    public ArrayList<Shape> getSides() {
        if (sides == null) calculateSides();

        return sides;
    }

    /**
     * Replaces the cached sides directly; the list is used as given and is not transformed into
     * scene coordinates.
     */
    public void setEdges(ArrayList<Shape> edges) {
        this.sides = edges;
    }

    @Override
    public ArrayList<Quotation> getQuotations() {
        calculateSides();
        ArrayList<Shape> edges = this.getSides();
        quotations = new ArrayList<>(edges.size());
        for (Shape e : edges) {
            if (e instanceof Edge) {
                Edge edge = (Edge) e;
                // The label is built on the reversed edge, running from V1 to V0.
                edge = new Edge(edge.getV1(), edge.getV0());
                Quotation quotation = new Quotation(edge, "" + (int) (edge.getLength() * 1000 / RoomController.getInstance().getScaleX()));
                quotation.setDistance(35f);
                quotations.add(quotation);
            }
        }
        return quotations;
    }

    /**
     * Gathers the bisector rays of every polygon node into one list, reusing the list when it
     * exists; polygons that return null add nothing.
     */
    public void calculateBisectors() {
        if (this.bisectors == null)
            this.bisectors = new ArrayList<>();
        else
            this.bisectors.clear();
        for (Shape shape : this.geometry.getNodes(Polygon.class)) {
            Polygon polygon = (Polygon) shape;
            ArrayList<Ray> bisectors = polygon.getBisectors();
            if (bisectors != null)
                this.bisectors.addAll(bisectors);
        }
    }

    /**
     * The order matters: properties before the transform, and the transform before the meshes and
     * sides, which read `model`. It also flags the attached wall for refresh, so a world object
     * must be present.
     */
    public void geometryChanged() {

        geometry.calculateProperties();
        transformVertices();
        calculateFilledContour();
        calculateSides();
        this.calculateBisectors();
        this.getWorldObject().setRequireRefrech(true);
    }

    @Override
    protected void sizeChanged() {
    }

    /**
     * Takes the actor's centre as x and y; z is the stored real-world position's y, or half the
     * wall's real height when no position exists yet. The point is then mapped from scene to world
     * coordinates.
     */
    private void updateRealWorldProperties() {
        Vector3 position = new Vector3();
        position.x = getX() + 0.5f * getWidth();
        position.y = getY() + 0.5f * getHeight();
        if (getWorldObject().getRealWorldPosition() == null) {
            position.z = 0.5f * getWorldObject().getRealWorldDimension().y; //by default, the z correspond to the center of the upper edge
        } else {
            position.z = this.getWorldObject().getRealWorldPosition().y;
        }

        //transform from scene system to world coordinates
        Matrix4 transform = RoomController.getInstance().getSceneToWorldTransform();
        position = position.mul(transform);
        getWorldObject().setRealWorldPosition(position);
        getWorldObject().setRequireRefrech(true);

    }

    /**
     * Builds the new placement as a translation to the actor centre at its z, multiplied by a
     * rotation about Z, then updates the world position and sides and asks the scene to recompute
     * surfaces.
     */
    @Override
    protected void positionChanged() {
        Matrix4 rotationMatrix4 = new Matrix4().setToRotation(Vector3.Z, this.getRotation());
        Matrix4 translation = new Matrix4().setToTranslation(this.getX() + getWidth() / 2, this.getY() + getHeight() / 2, this.z);
        setModelTransform(translation.mul(rotationMatrix4));

        //update world position
        updateRealWorldProperties();

        calculateSides();

        EventDriver.getDriver().deliverEvent(SceneEvent.COMPUTE_SURFACES, null);
    }

    /**
     * Keeps the fixed stage-to-world part of the perimeter's world transform and replaces only its
     * stage placement.
     */
    private void setModelTransform(Matrix4 transform) {
        //compute global transformation of the perimeter in world coordinates
        Matrix4 stageToWorld = this.geometry.getWorldTransform().cpy().mul(model.inv());
        this.model.set(transform);
        this.inverseModel.set(model.cpy().inv());
        this.geometry.setWorldTransform(stageToWorld.mul(model));
        this.geometry.setStageTransform(model);
    }


    @Override
    public Wall getWorldObject() {
        return (Wall) this.worldObject;
    }

    @Override
    public void adjustTextureAndColors() {

    }

    /**
     * Handles pointer input for the wall and keeps the pointer location and nearest side that draw
     * uses for the distance overlay.
     */
    public class Wall2DEventProcessor extends InputListener {
        private Vector2 mouseLocation;
        /**
         * Time of the last single click in milliseconds; it starts at zero, so the first click can
         * never count as a double click.
         */
        long lastClickDate;
        private Shape selectedShape;
        /**
         * Stores where the press landed in actor-local coordinates, which touchDragged measures
         * against.
         */
        private float xoffset;
        private float yoffset;

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // A right click sends the right-click event and then continues like any other click,
            // so it can also count toward a double click.
            long currentClickDate = System.currentTimeMillis();
            xoffset = x;
            yoffset = y;
            if (button == Input.Buttons.RIGHT) {
                HashMap<String, Object> eventData = new HashMap<>();
                eventData.put("location", new Vector3(getX() + x, getY() + y, 0));
                eventData.put("source", getWorldObject());
                Event sceneEvent = new Event(SceneEvent.OBJECT_RIGHT_CLICK.name(), eventData);
                EventDriver.getDriver().deliverEvent(sceneEvent);
            }
            // Two presses less than 300 ms apart open wall editing, and returning false stops a
            // drag from starting. lastClickDate is not updated on this path, so the next press is
            // still compared against the earlier click.
            if ((currentClickDate - lastClickDate) < 300) {
                RoomController.getInstance().editWall(Wall2D.this);
                return false;
            }
            // Adds the actor's position to convert the local press into the parent frame before
            // looking for a side within 20 units.
            Vector2 location = new Vector2(x, y).add(new Vector2(Wall2D.this.getX(), Wall2D.this.getY()));
            selectEdge(location, 20f);
            lastClickDate = currentClickDate;
            // Returning true makes this listener receive the drag events that follow.
            return true;
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            // Only the first pointer drags the wall.
            if(pointer != 0) return;

            if (!Wall2D.this.getWorldObject().isMoveable() && !ToolController.getInstance().isALLOW_WALL_MOVE()) {
                return;
            }

            // The deltas are measured from the press point in local coordinates, so the grabbed
            // point stays under the cursor. For example, a press at local (10,5) dragged to local
            // (14,5) moves the actor 4 units in x, which puts the cursor back at local (10,5).
            float dx = x - xoffset;
            float dy = y - yoffset;
            Vector2 newPosition = new Vector2(Wall2D.this.getX()+dx, Wall2D.this.getY()+dy);


            Wall2D.this.setPosition(newPosition.x,newPosition.y);
        }

        @Override
        public boolean mouseMoved(InputEvent event, float x, float y) {
            // Hovering uses a much wider pick radius (140) than a press does (20), and it clears
            // the selection when no side is close enough.
            Vector2 point = new Vector2(x, y).add(Wall2D.this.getX(), Wall2D.this.getY());
            mouseLocation = point;
            selectEdge(mouseLocation, 140f);
            return true;
        }

        @Override
        public boolean keyDown(InputEvent event, int keycode) {
            return true;
        }

        public void draw(Batch batch) {
            if (selectedShape != null && mouseLocation != null) {
                //draw direction to closest point
                Vector2 project = selectedShape.projectPoint(mouseLocation);
                float scale = ((AbstractScreen) Scene.game.getScreen()).getController().getScales()[0];
                int distance = Math.round(mouseLocation.dst(project) * 1000 / scale);
                DrawingHelper.drawCutLine(mouseLocation, project, batch, Color.BLUE, 2f, 6, 3);
                DrawingHelper.drawText(distance + "", new Vector3(mouseLocation, 0), 0, Color.BLACK, 0.5f, batch);
            }
        }

        /**
         * Select the closest edge if the distance to that edge is below the specified maximum distance
         *
         * @param point        the point used to compute the distance to the edge
         * @param maxDistance  maximum distance to be selected by this operation
         */
        public void selectEdge(Vector2 point, float maxDistance) {
            // Sides are built lazily on the first selection if nothing has built them yet.
            if (sides == null)
                Wall2D.this.calculateSides();

            float distance = 10000000f;
            Shape closest = null;
            // Only sides strictly closer than maxDistance qualify. Among those the smallest
            // distance wins and the first one found keeps a tie; when none qualifies, null is
            // stored and the selection clears.
            for (Shape shape : sides) {
                float currentDistance = shape.distanceTo(point);
                if (currentDistance < maxDistance) {
                    if (closest == null) {
                        closest = shape;
                        distance = currentDistance;
                    } else if (currentDistance < distance) {
                        closest = shape;
                        distance = currentDistance;
                    }
                }
            }
            this.selectedShape = closest;
        }
    }

    @Override
    public boolean overlap(Polygon poly) {


        // The local triangles are copied and moved into scene coordinates before testing, leaving
        // the stored ones unchanged. Every pair is tested until the first overlap, so the cost
        // grows with the product of both triangle counts.
        for(Triangle triangle:this.triangles){
            //transform triangle
            Triangle t = new Triangle(triangle.getV0().cpy(),triangle.getV1().cpy(),triangle.getV2().cpy());
            t.transform(this.model);

            for(Triangle tri :poly.getTriangles()){
                if(t.overlap(tri)){
                    return true;
                }
            }

        }

        return false;
    }
}
