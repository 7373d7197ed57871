/*
 * Runs a move and rotate gizmo for one selected 3D scene object. The gizmo is a model of three
 * arrows, three plane squares and a ring, placed on the object's rotated bounding box. As an
 * InputProcessor it carries state from one event to the next: mouseMoved records the hovered world
 * point and picks the hovered operator, and touchDown decides whether the press is over the
 * object. touchDragged then applies incremental moves and computes a snap hint, and touchUp
 * applies that snap to a nearby actor corner or aligns a kitchen element against a close wall.
 * Scene events attach the gizmo to a newly selected object only while the manager is active. draw
 * expects an open ModelBatch, because it ends and reopens the batch to draw screen-space hints
 * between model renders.
 */
package com.gardaria.zaldalix.graphics.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.gardaria.zaldalix.model.shape3d.Arrow;
import com.gardaria.zaldalix.model.shape3d.Torus;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.mathutils.Vector4;

import melrorio.assets.DrawingHelper;
import melrorio.fabs3d.Quad;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Object3D;
import melrorio.object3d.Wall;
import melrorio.object3d.WallSide;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.ScreenUtilities;
import melrorio.screens.room3d.MouseOnlyCameraController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.frs.svg.Line;

/**
 * Every input callback's return value decides whether later input processors still receive the
 * event; a true result consumes it.
 */
public class TransformManager implements InputProcessor, EventHandler {
    /**
     * The plane matrices are only used through their inverses in moveOnPlane. libGDX reads these
     * arrays column-major, so the XZ inverse maps unit x and y onto x and z, the YZ inverse maps
     * them onto z and y, and the identity XY keeps x and y.
     */
    private final Matrix4 XY_TRANSFORM = new Matrix4();
    private final Matrix4 XZ_TRANSFORM = new Matrix4(new float[]{1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1});
    private final Matrix4 YZ_TRANSFORM = new Matrix4(new float[]{0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1});
    private MouseOnlyCameraController cameraProvider;
    /**
     * Gizmo instance whose nodes are hit-tested by their id strings in selectOperator.
     */
    private ModelInstance movementController;
    private Object3D subject;
    private List<Object3D> actors;
    /**
     * Gizmo placement: the rotation and translation of the subject's rotated bounding box with a
     * uniform scale of 0.5. Direction vectors pass through it with w set to 0, and its inverse
     * maps world points into gizmo model space for picking.
     */
    private Matrix4 transform = new Matrix4();
    private final Matrix4 inverseTransform = new Matrix4();
    /**
     * At most one of activeAxis, activeRotationAxis and activePlane is set by selectOperator, and
     * touchDragged tests them in that order.
     */
    private final Vector3 activeAxis = new Vector3();
    private Vector3 activeRotationAxis = new Vector3();
    private Matrix4 activePlane;
    /**
     * Reset to the current pointer at the end of each drag event, so it holds the previous pointer
     * position and each drag step moves the object by a small delta.
     */
    private Vector2 touchDownLocation = new Vector2();
    private boolean active;
    /**
     * Set when a drag has moved the subject; touchUp consumes it to run the snap or wall alignment
     * once.
     */
    private boolean assist = false;
    /**
     * subjectCorner and candidateCorner hold the closest corner pair in view space, not world
     * space, and stay infinite when no pair is close enough.
     */
    private final Vector3 subjectCorner = new Vector3();
    private final Vector3 candidateCorner = new Vector3();
    /**
     * World-space offset from the subject's corner to the candidate's corner, or zero when there
     * is no snap.
     */
    private Vector3 suggestedTranslation = new Vector3();
    private ShapeRenderer shapeRenderer;
    /**
     * Last hovered world point from mouseMoved; touchDown tests it against the subject instead of
     * the press position.
     */
    private Vector3 mouseWorldLocation = new Vector3();
    private Quad displacementQuad;
    private Torus torusObject;
    private float suggestedRotation = 0;
    private boolean mouseOverSubject;
    private transient Node selectedNode = null;
    private Quad quadObject;
    private final Vector3 baseScale = new Vector3(0.02f, 0.02f, 0.02f);
    /**
     * Scratch pair filled by Line.dst in projectOnAxis; mouseMoved reads joints[0] right after
     * each call.
     */
    private Vector3[] joints = new Vector3[]{new Vector3(), new Vector3()};
    private List<Wall> walls;
    /**
     * Wall side chosen by computeProjectionPoints as close enough to align with, or null.
     */
    private Quad projectionQuad;
    /**
     * referencePoints gets one entry per wall fragment; axisPrjPoints holds the X-key debug
     * points: the mouse point, then one pair per axis.
     */
    private ArrayList<Vector3> referencePoints = new ArrayList<>();
    private ArrayList<Vector3> axisPrjPoints = new ArrayList<>();

    public TransformManager(MouseOnlyCameraController cameraProvider) {
        this.cameraProvider = cameraProvider;
        shapeRenderer = new ShapeRenderer();

        // The gizmo model must exist before any event arrives, because attachToObject writes into
        // movementController.transform.
        buildModel();

        subscribe(SceneEvent.OBJECT_SELECTED.name(), SceneEvent.CAMERA_CHANGED.name());
    }

    /**
     * Renders the gizmo, then ends the batch so the shape renderers can draw 2D hints, and
     * restarts it with the same camera. The caller's batch must already have begun.
     */
    public void draw(ModelBatch batch) {
        try {
            if (active && subject != null) {
                batch.render(movementController);

                Camera camera = batch.getCamera();
                batch.end();
                drawDisplacementHint();
                batch.begin(camera);

                // The blue line joins the two snap corners; it appears only when the offset's
                // squared length is above 0.001, about 0.032 units.
                if (suggestedTranslation != null && suggestedTranslation.len2() > 0.001f) {
                    batch.end();
                    // The corners were stored in view space, so the inverse view matrix brings
                    // them back to world space before camera.project turns them into screen
                    // points.
                    Matrix4 invView = cameraProvider.getCurrentCamera().view.cpy().inv();
                    Vector3 subjectCorner2D = cameraProvider.getCurrentCamera().project(subjectCorner.cpy().mul(invView));
                    Vector3 candidateCorner2D = cameraProvider.getCurrentCamera().project(candidateCorner.cpy().mul(invView));

                    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                    shapeRenderer.setColor(Color.BLUE);
                    shapeRenderer.rectLine(subjectCorner2D.x, subjectCorner2D.y, candidateCorner2D.x, candidateCorner2D.y, 3);
                    shapeRenderer.end();
                    batch.begin(camera);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws dashed screen-space guides around the subject's box center: the selected axis, the
     * path to the chosen wall, and the debug axes while X is held.
     */
    private void drawDisplacementHint() {
        Camera camera = cameraProvider.getCurrentCamera();
        Vector3 center = new Vector3();
        subject.getRotatedBoundingBox().getCenter(center);
        DrawingHelper.getDebugRenderer().setProjectionMatrix(shapeRenderer.getProjectionMatrix());

        // A selected axis is a unit vector with len2 of 1, and a cleared one has 0, so 0.9
        // separates the two.
        if (activeAxis.len2() > 0.9f) {
            // With w set to 0 only rotation and scale apply; nor removes the gizmo's 0.5 scale, so
            // the guide reaches 1 unit on each side of the center.
            Vector3 axis = new Vector4(activeAxis, 0).mul(transform).nor();

            Vector3 start = camera.project(center.cpy().add(axis));
            Vector3 end = camera.project(center.cpy().sub(axis));
            DrawingHelper.drawCutLine(start.x, start.y, end.x, end.y, Color.BLACK, 1, 8, 3);
        }

        if (projectionQuad != null) {
            Vector3 start = camera.project(center.cpy());
            Vector3 projection = new Vector3();
            projectionQuad.project(center, projection);
            Vector3 projectionViewPos = projection.cpy().mul(cameraProvider.getCurrentCamera().view);
            // A view-space z above -near means the wall point is not in front of the near plane,
            // so its screen projection is not usable. Returning here also skips the X-key overlay.
            if (projectionViewPos.z > -camera.near)
                return;

            Vector3 end = camera.project(projection.cpy());

            DrawingHelper.drawCutLine(start.x, start.y, end.x, end.y, Color.BLACK, 1, 8, 3);
        }

        // This overlay needs axisPrjPoints filled by mouseMoved while X was held. Entry 0 is the
        // mouse point, and each later pair is an axis point and the joint found for it.
        if (Gdx.input.isKeyPressed(Input.Keys.X)) {
            if (!axisPrjPoints.isEmpty()) {
                Vector3 cameraRayOrigin = axisPrjPoints.get(0).cpy();
                camera.project(cameraRayOrigin);

                Vector3[] relativeAxis = new Vector3[]{
                        new Vector4(1, 0, 0, 0).mul(transform).nor().scl(2f),
                        new Vector4(0, 1, 0, 0).mul(transform).nor().scl(2f),
                        new Vector4(0, 0, 1, 0).mul(transform).nor().scl(2f)
                };

                for (Vector3 dir : relativeAxis) {
                    Vector3 start = camera.project(center.cpy().add(dir));
                    Vector3 end = camera.project(center.cpy().sub(dir));
                    DrawingHelper.drawCutLine(start.x, start.y, end.x, end.y, Color.BLACK, 1, 8, 3);
                }

                Color[] debugColors = new Color[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
                Vector3 projection = camera.project(axisPrjPoints.get(0).cpy());
                DrawingHelper.getDebugRenderer().setColor(debugColors[0]);
                DrawingHelper.getDebugRenderer().begin(ShapeRenderer.ShapeType.Filled);
                DrawingHelper.getDebugRenderer().circle(projection.x, projection.y, 8);
                DrawingHelper.getDebugRenderer().end();

                // With c at 1, 3 and 5, (c + 1) / 2 gives 1, 2 and 3, so the x, y and z pairs are
                // red, green and blue. The loop reads i + 1, so the list needs an odd size, such
                // as the 7 entries mouseMoved writes.
                int c = 1;
                for (int i = 1; i < axisPrjPoints.size(); i += 2) {
                    projection = camera.project(axisPrjPoints.get(i).cpy());
                    Vector3 nearest = camera.project(axisPrjPoints.get(i + 1).cpy());

                    projection.cpy().mul(cameraProvider.getCurrentCamera().view);
                    Color color = debugColors[(c + 1) / 2];
                    DrawingHelper.getDebugRenderer().setColor(color);
                    DrawingHelper.getDebugRenderer().begin(ShapeRenderer.ShapeType.Filled);
                    DrawingHelper.getDebugRenderer().circle(projection.x, projection.y, 8);
                    DrawingHelper.getDebugRenderer().circle(nearest.x, nearest.y, 8);
                    DrawingHelper.getDebugRenderer().end();

                    DrawingHelper.drawCutLine(nearest.x, nearest.y, projection.x, projection.y, Color.BLACK, 1, 8, 3);
                    c += 2;
                }
            }
        }
    }

    /**
     * Picks the gizmo part under a world point and turns it into an axis, a rotation axis or a
     * plane; with no hit, all three stay cleared and a drag falls through to free movement.
     */
    public void selectOperator(Vector3 worldPoint) {
        if (subject == null)
            return;

        selectedNode = null;
        activeAxis.set(0, 0, 0);
        activeRotationAxis.set(0, 0, 0);
        activePlane = null;

        // Picking happens in gizmo model space, so the box tests and quad tests use the gizmo's
        // unscaled, unrotated sizes.
        Vector3 modelPoint = worldPoint.cpy().mul(inverseTransform);

        // Nodes are visited in build order (arrows, then planes, then the ring). break keeps the
        // first hit, and continue moves on to the next node.
        for (Node node : movementController.nodes) {
            if (node.id.contains("plane")) {
                // The inverse local transform undoes the rotation given to the plane node in
                // buildModel, so every plane is tested against the same XZ square in quadObject.
                Vector3 localPoint = modelPoint.cpy().mul(node.localTransform.cpy().inv());
                if (quadObject.hit(localPoint))
                    selectedNode = node;
                else
                    continue;
            } else {
                // Non-plane nodes first need a bounding-box hit; the ring then needs a finer hit
                // on torusObject, because its box covers the empty center.
                BoundingBox box = new BoundingBox();
                node.calculateBoundingBox(box, false);
                if (!box.contains(modelPoint))
                    continue;

                if (node.id.contains("torus")) {
                    Vector3 localPoint = modelPoint.cpy().mul(node.localTransform);
                    if (torusObject.hit(localPoint))
                        selectedNode = node;
                } else
                    selectedNode = node;

                if (selectedNode == null)
                    continue;
            }

            break;
        }

        if (selectedNode != null) {
            if (selectedNode.id.equals("arrow_x"))
                activeAxis.set(1, 0, 0);
            else if (selectedNode.id.equals("arrow_y"))
                activeAxis.set(0, 1, 0);
            else if (selectedNode.id.equals("arrow_z"))
                activeAxis.set(0, 0, 1);
            else if (selectedNode.id.equals("torus_y"))
                activeRotationAxis.set(0, 1, 0);
            else if (selectedNode.id.equals("xz-plane")) {
                activePlane = XZ_TRANSFORM;
            } else if (selectedNode.id.equals("xy-plane")) {
                activePlane = XY_TRANSFORM;
            } else if (selectedNode.id.equals("yz-plane")) {
                activePlane = YZ_TRANSFORM;
            }
        }
    }

    /**
     * Clears the subject first, so a rejected object (null, a wall side or not moveable) leaves no
     * subject and draw shows nothing. walls must be set before a call succeeds, because
     * computeProjectionPoints loops over them.
     */
    public void attachToObject(Object3D object3D) {
        subject = null;
        if (object3D == null || object3D.getWorldObject() instanceof WallSide || !object3D.getWorldObject().isMoveable()) {
            return;
        }
        subject = object3D;

        // The box's own scale is replaced with 0.5, so the gizmo size does not follow the object's
        // dimensions. getRotation with true normalizes the axes before the rotation is read.
        transform = object3D.getRotatedBoundingBox().getTransform().cpy();
        Quaternion quaternion = new Quaternion();
        Vector3 translatin = new Vector3();
        transform.getRotation(quaternion, true);
        transform.getTranslation(translatin);
        Vector3 scale = new Vector3(0.5f, 0.5f, 0.5f);

        transform.set(translatin, quaternion, scale);
        movementController.transform.set(transform);
        inverseTransform.set(transform.cpy().inv());
        // This runs after subject is assigned, because computeProjectionPoints returns early when
        // there is no subject.
        computeProjectionPoints();

        onCameraChanged();
    }

    /**
     * Searches every other actor for the closest pair of box corners, one on the subject and one
     * on the actor, within 0.05 units. It then stores the offset between them as a snap
     * suggestion.
     */
    private void findPossibleTranslation() {
        if (actors == null || actors.isEmpty())
            return;

        Matrix4 view = cameraProvider.getCurrentCamera().view;
        Matrix4 invView = view.cpy().inv();
        // The camera view matrix is a rotation plus a translation, so distances measured in view
        // space equal world distances.
        List<Vector3> subjectCorners = subject.getRotatedBoundingBox().getCorners().stream().map(c -> c.cpy().mul(view)).toList();
        subjectCorner.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        candidateCorner.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

        float maxDst = 0.05f;
        float closestDst = Float.POSITIVE_INFINITY;

        for (Object3D candidate : actors) {
            if (candidate == subject)
                continue;

            List<Vector3> corners = candidate.getRotatedBoundingBox().getCorners().stream().map(v -> v.cpy().mul(view)).toList();
            for (Vector3 subjectCornerX : subjectCorners) {
                for (Vector3 candidateCornerX : corners) {
                    float currentDst = subjectCornerX.dst(candidateCornerX);
                    // Example: corners at x 1.00 and 1.03 are 0.03 apart, which is under 0.05, so
                    // that pair replaces any pair found earlier that was farther apart.
                    if (currentDst < maxDst && currentDst < closestDst) {
                        subjectCorner.set(subjectCornerX.cpy());
                        candidateCorner.set(candidateCornerX.cpy());
                        closestDst = currentDst;
                    }
                }
            }
        }

        if (Float.isFinite(closestDst)) {
            // Both corners are taken back to world space before subtracting, so the suggestion can
            // be added directly to the object's world position.
            Vector3 translation = candidateCorner.cpy().mul(invView).sub(subjectCorner.cpy().mul(invView));
            suggestedTranslation.set(translation);
        } else
            suggestedTranslation.setZero();
    }

    /**
     * Runs when the pointer is released after a drag. It is skipped for objects that are not
     * kitchen elements and while left shift is held, so the user can place an object without
     * snapping.
     */
    private void assistPosition(Object3D subject) {
        if (!(subject.getWorldObject() instanceof KitchenElement) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT))
            return;

        // 0.0001 in squared length is an offset of 0.01 units. This is lower than the 0.001 draw
        // threshold, so a short snap can be applied without its line having been drawn.
        if (suggestedTranslation != null && suggestedTranslation.len2() > 0.0001f) {
            subject.getWorldObject().getRealWorldPosition().add(suggestedTranslation);
            subject.updatePosition();
            // After the position changes, the gizmo is re-attached so its placement and wall
            // projection match the new position.
            attachToObject(subject);
            suggestedTranslation.setZero();
        } else {
            // With no corner snap, the object is aligned against the nearby wall side, if there is
            // one.
            projectOnWall();
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Only records the press. Returning false lets later processors, such as a camera controller,
     * handle it too.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        touchDownLocation.set(screenX, screenY);

        if (subject != null) {
            float sdf = subject.getRotatedBoundingBox().sdf(mouseWorldLocation);
            // A signed distance below 0.02 means the last hover point is inside the box or within
            // 0.02 of its surface.
            mouseOverSubject = sdf < 0.02f;
        } else
            mouseOverSubject = false;

        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // assist is only true after a drag that moved the subject, so a plain click is not
        // consumed.
        if (assist) {
            assistPosition(subject);
            assist = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {

        // Dragging does anything only with the left button held and an attached subject.
        if (!Gdx.input.isButtonPressed(Input.Buttons.LEFT) || subject == null)
            return false;

        final Vector2 mouseLocation = new Vector2(screenX, screenY);
        boolean positionChanged = false;

        // Screen y grows downward, so the y component is negated to make an upward drag positive.
        final Vector2 screenTranslation = mouseLocation.cpy().sub(touchDownLocation).scl(1, -1);

        // The operator was chosen on hover. libGDX sends touchDragged, not mouseMoved, while a
        // button is held, so the choice stays fixed for the whole drag.
        if (activeAxis.len() >= 0.99f) {
            moveAlignAxis(touchDownLocation, mouseLocation, false);
            positionChanged = true;
        } else if (activeRotationAxis.len() >= 0.99f) {
            rotateOverAxis(screenTranslation);
            positionChanged = true;

        } else if (activePlane != null) {
            moveOnPlane(touchDownLocation, mouseLocation);
            positionChanged = true;
        } else if (mouseOverSubject && cameraProvider.getCurrentCamera() instanceof OrthographicCamera) {
            Vector3 worldPoint = ScreenUtilities.getRealWorldPoint(screenX, screenY, cameraProvider.getCurrentCamera());
            Vector3 viewPoint = worldPoint.mul(cameraProvider.getCurrentCamera().view);
            Vector3 touchDownView = ScreenUtilities.getRealWorldPoint((int) touchDownLocation.x, (int) touchDownLocation.y, cameraProvider.getCurrentCamera()).mul(cameraProvider.getCurrentCamera().view);
            Vector3 translation = viewPoint.sub(touchDownView);
            // Zeroing view-space z keeps the move in the screen plane, so the object's depth along
            // the view direction does not change.
            translation.z = 0;

            // Subtracting the transformed origin removes the inverse view's translation, which
            // leaves a pure world-space direction.
            translation.mul(cameraProvider.getCurrentCamera().view.cpy().inv()).sub(new Vector3().mul(cameraProvider.getCurrentCamera().view.cpy().inv()));
            subject.getWorldObject().getRealWorldPosition().add(translation);
            positionChanged = true;
        }

        touchDownLocation.set(mouseLocation);

        if (positionChanged) {
            // After any move, the wall projection is recomputed, the object is updated and the
            // gizmo re-attached. A new snap hint is found, and assist is armed for touchUp; true
            // consumes the drag so the camera does not also move.
            computeProjectionPoints();
            subject.updatePosition();
            attachToObject(subject);

            findPossibleTranslation();

            assist = true;
            return true;
        }

        return false;
    }

    /**
     * For each wall fragment, finds the nearest box side onto which the subject's position
     * projects. It keeps the side whose projected point lies within 0.05 of the subject's box.
     */
    private void computeProjectionPoints() {
        if (subject == null)
            return;

        referencePoints.clear();
        projectionQuad = null;

        HashMap<Vector3, Quad> projections = new HashMap<>();
        Vector3 subjectPosition = subject.getPosition();

        // walls must be non-null here; attachToObject reaches this loop through every successful
        // attach.
        for (Wall wall : walls) {
            for (Object3D wallFragment : wall.get3DObjects()) {
                List<Quad> quads = wallFragment.getRotatedBoundingBox().getSides();
                float nearestDst = Float.MAX_VALUE;
                Vector3 projection = new Vector3();
                Quad projectionQuad = null;

                Vector3 tmpProjection = new Vector3();
                for (Quad quad : quads) {
                    // Only sides whose project call returns true are considered; if none does, the
                    // fragment adds (0,0,0) to referencePoints.
                    if (quad.project(subjectPosition, tmpProjection)) {
                        float currentDst = tmpProjection.dst(subjectPosition);
                        if (currentDst < nearestDst) {
                            nearestDst = currentDst;
                            projection.set(tmpProjection);
                            projectionQuad = quad;
                        }
                    }
                }

                referencePoints.add(projection);
                // Sides more than 1 unit away are ignored. Vector3 keys compare by value, so equal
                // projection points collapse into one entry, and the later quad wins.
                if (nearestDst < 1f)
                    projections.put(projection, projectionQuad);
            }
        }

        if (projections.isEmpty())
            return;

        Vector3[] projectionArray = projections.keySet().toArray(new Vector3[0]);
        List<Vector3> projectionList = Arrays.asList(projectionArray);

        // Sorts by the absolute box distance, so the point closest to the box surface comes first,
        // from inside or outside. signum keeps the comparator result at -1, 0 or 1.
        projectionList.sort((left, right) -> {
            float sdf0 = Math.abs(subject.getRotatedBoundingBox().sdf(left));
            float sdf1 = Math.abs(subject.getRotatedBoundingBox().sdf(right));
            return (int) Math.signum(sdf0 - sdf1);
        });

        float threshhold = 0.05f;
        Vector3 nearestProjPoint = projectionList.get(0);
        // The signed distance is compared here, so a point inside the box, which is negative,
        // always passes the 0.05 test.
        float dst = subject.getRotatedBoundingBox().sdf(nearestProjPoint);

        if (dst < threshhold)
            this.projectionQuad = projections.get(nearestProjPoint);
    }

    /**
     * Turns the subject to face the chosen wall side. It then moves the subject so its back, half
     * its depth behind its center, touches the projected point.
     */
    private void projectOnWall() {
        if (subject == null || projectionQuad == null)
            return;

        Vector3 projection = new Vector3();
        projectionQuad.project(subject.getPosition(), projection);

        Vector3 wallNormal = projectionQuad.getNormal();
        Vector3 cross = new Vector3(0, 0, 1).cpy().crs(wallNormal);

        // atan2 of the cross length and the dot product gives the unsigned angle from +Z to the
        // wall normal, and the sign of cross along Y sets the turn direction. Example: normal
        // (1,0,0) gives cross (0,1,0) and +90 degrees; normal (-1,0,0) gives -90.
        float angle = (float) Math.atan2(cross.len(), wallNormal.dot(Vector3.Z));
        if (cross.dot(Vector3.Y) < 0)
            angle *= -1;

        angle = (float) Math.toDegrees(angle);
        subject.getWorldObject().setRotation(angle);
        subject.updatePosition();

        Vector3 translation = projection.cpy().sub(subject.getPosition());
        // Example: the center is 0.8 from the wall and the depth is 0.6, so the move is 0.8 - 0.3
        // = 0.5. A zero translation stays zero after nor, so no pull-back is added.
        Vector3 translationFromCenter = translation.cpy().nor().scl(-subject.getWorldObject().getRealWorldDimension().z / 2f);
        translation.add(translationFromCenter);

        subject.getWorldObject().getRealWorldPosition().add(translation);
        subject.updatePosition();
        attachToObject(subject);
        suggestedTranslation.setZero();

    }

    /**
     * Moves the subject along one axis by finding, for the start and end pointer positions, the
     * point on the axis line closest to each camera ray. The difference between those two points
     * is added to the position.
     */
    public void moveAlignAxis(Vector2 dragStart, Vector2 dragEnd, boolean useGlobalAxis) {
        if (activeAxis.len() < 0.99f || subject == null) return;

        // The selected axis is taken either as a world axis or turned into the gizmo's
        // orientation; w is 0, so the gizmo translation does not apply.
        final Vector3 translationAxis = useGlobalAxis ? activeAxis : new Vector4(activeAxis, 0).mul(transform).nor();
        final Vector3 dragStartWorld = ScreenUtilities.getRealWorldPoint((int) dragStart.x, (int) dragStart.y, cameraProvider.getCurrentCamera());
        final Vector3 dragEndWorld = ScreenUtilities.getRealWorldPoint((int) dragEnd.x, (int) dragEnd.y, cameraProvider.getCurrentCamera());

        final Vector3 axisStart = projectOnAxis(translationAxis, dragStartWorld);
        final Vector3 axisEnd = projectOnAxis(translationAxis, dragEndWorld);

        final Vector3 viewSpaceEnd = axisEnd.cpy().mul(cameraProvider.getCurrentCamera().view);
        // The move is dropped when the end point is not in front of the near plane. Near-parallel
        // rays can give such a point far away or behind the camera.
        if (viewSpaceEnd.z >= -cameraProvider.getCurrentCamera().near)
            return;

        final Vector3 worldTranslation = axisEnd.sub(axisStart);

        subject.getWorldObject().getRealWorldPosition().add(worldTranslation);
    }

    /**
     * Moves the subject within the selected plane. It projects the drag onto each of the plane's
     * two axes on its own and adds the two results.
     */
    public void moveOnPlane(Vector2 dragStart, Vector2 dragEnd) {
        Camera camera = cameraProvider.getCurrentCamera();

        final Vector3 dragStartWorld = ScreenUtilities.getRealWorldPoint((int) dragStart.x, (int) dragStart.y, camera);
        final Vector3 dragEndWorld = ScreenUtilities.getRealWorldPoint((int) dragEnd.x, (int) dragEnd.y, camera);

        // The inverse plane matrix gives the plane's two in-plane unit axes; the gizmo transform
        // then orients them in world space.
        Vector3 xAxis = new Vector3(1, 0, 0).mul(activePlane.cpy().inv());
        Vector3 yAxis = new Vector3(0, 1, 0).mul(activePlane.cpy().inv());

        xAxis = new Vector4(xAxis, 0).mul(transform).nor();
        yAxis = new Vector4(yAxis, 0).mul(transform).nor();

        final Vector3 xAxisStart = projectOnAxis(xAxis, dragStartWorld);
        Vector3 xAxisEnd = projectOnAxis(xAxis, dragEndWorld);

        Vector3 viewSpaceXAxisEnd = xAxisEnd.cpy().mul(camera.view);
        // An axis whose end point has a view-space z of at least near contributes no movement,
        // while the other axis still moves.
        if (viewSpaceXAxisEnd.z >= camera.near)
            xAxisEnd = xAxisStart;

        final Vector3 yAxisStart = projectOnAxis(yAxis, dragStartWorld);
        Vector3 yAxisEnd = projectOnAxis(yAxis, dragEndWorld);

        final Vector3 viewSpaceYAxisEnd = yAxisEnd.cpy().mul(camera.view);
        if (viewSpaceYAxisEnd.z >= camera.near)
            yAxisEnd = yAxisStart;

        final Vector3 xTranslation = xAxisEnd.sub(xAxisStart);
        final Vector3 yTRanslation = yAxisEnd.sub(yAxisStart);

        final Vector3 translation = xTranslation.add(yTRanslation);
        // The combined step is capped at length 5. Example: (6,0,8) has length 10 and becomes
        // (3,0,4).
        if (translation.len2() > 25)
            translation.nor().scl(5);

        subject.getWorldObject().getRealWorldPosition().add(translation);
    }

    /**
     * Adds half the vertical drag, rounded, to the object's rotation. Example: a 7-pixel upward
     * drag gives 3.5, which rounds to 4.
     */
    public void rotateOverAxis(Vector2 screenTranslation) {
        float rotation = subject.getWorldObject().getRotation();
        subject.getWorldObject().setRotation(rotation + (int) Math.round(screenTranslation.y / 2f));
    }

    /**
     * Finds the nearest other actor and, when it is within 0.05, copies its rotation as a
     * suggestion; otherwise the suggestion stays 0. actors must be non-null.
     */
    private void findPossibleRotation() {
        suggestedRotation = 0;
        if (subject == null)
            return;

        Object3D closest = null;
        float minDst = Float.MAX_VALUE;
        for (Object3D object : actors) {
            if (object == subject)
                continue;

            float distance = subject.dst(object);
            if (distance < minDst) {
                minDst = distance;
                closest = object;
            }
        }

        if (minDst < 0.05f) {
            suggestedRotation = closest.getWorldObject().getRotation();
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // Keeps the hovered world point for touchDown and re-picks the operator on every move
        // without a button held.
        Vector3 worldPoint = ScreenUtilities.getRealWorldPoint(screenX, screenY, cameraProvider.getCurrentCamera());
        mouseWorldLocation.set(worldPoint);
        selectOperator(worldPoint);

        if (Gdx.input.isKeyPressed(Input.Keys.X) && subject != null) {

            Vector3 xAxis = new Vector4(1, 0, 0, 0).mul(transform);
            Vector3 yAxis = new Vector4(0, 1, 0, 0).mul(transform);
            Vector3 zAxis = new Vector4(0, 0, 1, 0).mul(transform);

            Vector3 xPoint = projectOnAxis(xAxis, worldPoint);
            // Each of these copies is taken right after its own projectOnAxis call, so it holds
            // the joint from that axis, not from a later one.
            Vector3 xPointNearest = joints[0].cpy();

            Vector3 yPoint = projectOnAxis(yAxis, worldPoint);
            Vector3 yPointNearest = joints[0].cpy();

            Vector3 zPoint = projectOnAxis(zAxis, worldPoint);
            Vector3 zPointNearest = joints[0].cpy();


            axisPrjPoints.clear();
            axisPrjPoints.add(worldPoint);
            axisPrjPoints.add(xPoint);
            axisPrjPoints.add(xPointNearest);
            axisPrjPoints.add(yPoint);
            axisPrjPoints.add(yPointNearest);
            axisPrjPoints.add(zPoint);
            axisPrjPoints.add(zPointNearest);
            System.out.println(zPoint);
        }
        return false;
    }

    /**
     * Returns the point on the axis line through the subject's position nearest to the camera ray
     * through the given point, or null with no subject.
     */
    private Vector3 projectOnAxis(Vector3 axis, Vector3 point) {
        if (subject == null)
            return null;

        Vector3 cameraPosition = cameraProvider.getCurrentCamera().position.cpy();

        Line line = new Line(cameraPosition, point.cpy().sub(cameraPosition).nor());
        Vector3 subjectPosition = subject.getPosition();
        Line axisLine = new Line(subjectPosition, axis);

        // Line.dst writes two points into the shared joints array. The second one is returned as a
        // copy, so later calls cannot change the returned value.
        line.dst(axisLine, joints);
        return joints[1].cpy();
    }

    @Override
    public boolean scrolled(int amount) {

        // With left shift held, each scroll notch turns the object 15 degrees in the scroll
        // direction. The rotation is truncated to a whole number first, so 37.6 becomes 37 and
        // then 52.
        if (subject != null && Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)) {
            int rotation = (int) subject.getWorldObject().getRotation();
            rotation += (int) (15 * Math.signum(amount));
            // Java's % keeps the sign, so 350 + 15 wraps to 5, while 0 - 15 stays -15.
            subject.getWorldObject().setRotation(rotation % 360);

            subject.updatePosition();
            attachToObject(subject);
            return true;
        }
        return false;
    }

    /**
     * Builds the gizmo model once: arrows, plane squares and a ring, each as its own node, whose
     * ids selectOperator maps to operators.
     */
    public void buildModel() {
        // GL_ALWAYS draws the gizmo over the scene. Alpha 0.75 blending keeps it see-through, and
        // no face culling shows each flat square from both sides.
        DepthTestAttribute noDepthTest = new DepthTestAttribute(GL20.GL_ALWAYS, true);
        BlendingAttribute blendAttr = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.75f);
        IntAttribute noCullFaceAttr = IntAttribute.createCullFace(GL20.GL_NONE);

        final Material xMtl = new Material(
                ColorAttribute.createDiffuse(1f, 0f, 0f, 0.75f),
                blendAttr,
                noDepthTest,
                noCullFaceAttr
        );

        final Material yMtl = new Material(
                ColorAttribute.createDiffuse(0f, 1f, 0, 0.75f),
                blendAttr,
                noDepthTest,
                noCullFaceAttr
        );

        final Material zMtl = new Material(
                ColorAttribute.createDiffuse(0, 0f, 1f, 0.75f),
                blendAttr,
                noDepthTest,
                noCullFaceAttr
        );

        ModelBuilder modelBuilder = new ModelBuilder();
        Arrow arrowObject = new Arrow(0.03f, 0.15f, 0.35f, 0.01f, yMtl);
        final Model arrow = arrowObject.createModel(64, 64);
        // The plane handle is a 0.1 square lying in XZ between 0.2 and 0.3 on x and z, off the
        // origin in the space between the arrows.
        Vector3 min = new Vector3(0.2f, 0, 0.2f);
        Vector3 max = new Vector3(0.3f, 0, 0.3f);
        quadObject = new Quad(new Vector3(min), new Vector3(min.x, 0, max.z), new Vector3(max.x, 0, max.z), new Vector3(max.x, 0, min.z));
        final Model quad = quadObject.createModel(yMtl);
        torusObject = new Torus(0.6f, 0.01f, yMtl);
        final Model torus = torusObject.createModel(8, 64);

        modelBuilder.begin();

        Node xArrowNode = modelBuilder.node();
        xArrowNode.id = "arrow_x";
        attachAndApplyMaterial(xArrowNode, arrow, xMtl);
        // The arrow is built along +Y. -90 degrees about Z turns it to +X, and +90 degrees about X
        // below turns it to +Z.
        xArrowNode.rotation.set(Vector3.Z, -90f);

        Node yArrowNode = modelBuilder.node();
        yArrowNode.id = "arrow_y";
        attachAndApplyMaterial(yArrowNode, arrow, yMtl);

        Node zArrowNode = modelBuilder.node();
        zArrowNode.id = "arrow_z";
        attachAndApplyMaterial(zArrowNode, arrow, zMtl);
        zArrowNode.rotation.set(Vector3.X, 90f);

        Node xzPlaneNode = modelBuilder.node();
        xzPlaneNode.id = "xz-plane";
        // Each plane square is colored like the axis normal to it: XZ is green, XY is blue and YZ
        // is red.
        attachAndApplyMaterial(xzPlaneNode, quad, yMtl);

        Node xyPlaneNode = modelBuilder.node();
        xyPlaneNode.id = "xy-plane";
        attachAndApplyMaterial(xyPlaneNode, quad, zMtl);
        // -90 degrees about X moves the XZ square into XY, and 90 degrees about Z below moves it
        // into YZ.
        xyPlaneNode.rotation.set(Vector3.X, -90f);

        Node yzPlaneNode = modelBuilder.node();
        yzPlaneNode.id = "yz-plane";
        attachAndApplyMaterial(yzPlaneNode, quad, xMtl);
        yzPlaneNode.rotation.set(Vector3.Z, 90f);

        Node yTorusNode = modelBuilder.node();
        yTorusNode.id = "torus_y";
        attachAndApplyMaterial(yTorusNode, torus, yMtl);

        final Model axisModel = modelBuilder.end();
        movementController = new ModelInstance(axisModel);
        // Node transforms are computed now, so the rotations set above apply before the first
        // render or pick.
        movementController.calculateTransforms();
    }

    /**
     * Copies the source model's nodes under the parent, so one source model can feed several gizmo
     * nodes.
     */
    private void attachAndApplyMaterial(Node parentNode, Model sourceModel, Material material) {
        for (Node child : sourceModel.nodes) {
            Node copiedChild = child.copy();
            parentNode.addChild(copiedChild);

            applyMaterialRecursive(copiedChild, material);
        }
    }

    private void applyMaterialRecursive(Node node, Material material) {
        for (NodePart part : node.parts) {
            // Each part gets its own material copy, so changing one node's material does not
            // affect another's.
            part.material = material.copy();
        }
        for (Node child : node.getChildren()) {
            applyMaterialRecursive(child, material);
        }
    }

    public ModelInstance getMovementController() {
        return movementController;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Snap suggestions are skipped while actors is null or empty.
     */
    public List<Object3D> getActors() {
        return actors;
    }

    public void setActors(List<Object3D> actors) {
        this.actors = actors;
    }

    public Quad getDisplacementQuad() {
        return displacementQuad;
    }

    public void setDisplacementQuad(Quad displacementQuad) {
        this.displacementQuad = displacementQuad;
    }

    public List<Wall> getWalls() {
        return walls;
    }

    /**
     * Must be set before any object is attached, because attachToObject loops over the walls.
     */
    public void setWalls(List<Wall> walls) {
        this.walls = walls;
    }

    @Override
    public void handle(Event event) {
        // While inactive, selections and camera changes are ignored, so the gizmo keeps its last
        // subject.
        if (!active)
            return;

        // Topics are parsed by enum name; valueOf throws for a topic name that is not a SceneEvent
        // constant.
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
        switch (sceneEvent) {
            case OBJECT_SELECTED:
                attachToObject((Object3D) event.getData());
                break;
            case CAMERA_CHANGED:
                onCameraChanged();
                break;
            default:
                throw new IllegalArgumentException("unhandled event: " + sceneEvent);
        }
    }

    private void onCameraChanged() {
    }

    /**
     * Rescales the gizmo with the subject's depth. In perspective the scale is depth over near,
     * with a fixed 10 otherwise, times the base 0.02. Example: near 0.1 and a view z of -3 give
     * 30, so the scale is 0.6.
     */
    private void computeTransform(Camera camera) {
        if (subject == null) {
            return; // Cannot compute transform if no subject
        }

        Vector3 subjectViewPosition = subject.getPosition().cpy().mul(camera.view);
        float scaling = 10;

        if (camera instanceof PerspectiveCamera)
            scaling = -subjectViewPosition.z / camera.near;

        Vector3 position = new Vector3();
        transform.getTranslation(position);

        Quaternion rotation = new Quaternion();
        transform.getRotation(rotation);

        Vector3 finalScale = new Vector3(baseScale).scl(scaling);
        transform.set(position, rotation, finalScale);
        inverseTransform.set(transform).inv();
        movementController.transform.set(transform);
    }
}
