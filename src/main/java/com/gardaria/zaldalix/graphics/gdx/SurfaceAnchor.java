/*
 * Draws, over an orthographic scene view, four red measuring lines from the edges of a selected
 * object out to the edges of a reference quad, each labelled with its length times 1000, and makes
 * each label clickable to open an AnchorWindow for that line. Scene events drive the state: a
 * camera-mode event attaches the actor to the UI stage only for orthographic cameras, and a
 * selection event sets the subject. Each frame, draw() recomputes the segments in view space when
 * the subject or camera has moved, draws lines and labels, and rebuilds the circular screen zones
 * that the touch listener tests.
 */
package com.gardaria.zaldalix.graphics.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.gardaria.zaldalix.model.shape2d.Circle;
import com.gardaria.zaldalix.ui.libgdx.AnchorWindow;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Vector4;

import melrorio.assets.AssetFont;
import melrorio.assets.AssetsTextures;
import melrorio.fabs3d.Quad;
import melrorio.object3d.Object3D;
import melrorio.object3d.WallSide;
import melrorio.scenes.SceneEvent;
import melrorio.shapes.LineSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SurfaceAnchor extends Actor implements EventHandler {
    private Quad displacementQuad;
    private Object3D subject;

    private ShapeRenderer shapeRenderer;
    private Batch fontBatch;
    /**
     * The four segments hold view-space x/y coordinates written by calculateAnchors, so they are
     * drawn with the camera projection alone.
     */
    private LineSegment leftAnchor = new LineSegment();
    private LineSegment rightAnchor = new LineSegment();
    private LineSegment topAnchor = new LineSegment();
    private LineSegment bottomAnchor = new LineSegment();
    private ClickableScreenZone leftZone;
    private ClickableScreenZone rightZone;
    private ClickableScreenZone topZone;
    private ClickableScreenZone bottomZone;
    /**
     * Set only in setSubject; draw compares the subject's current position against it to decide
     * whether to recompute.
     */
    private Vector3 subjectLastKnownPosition = new Vector3();
    /**
     * Camera x, y, z and zoom captured by the last calculateAnchors, compared in draw to skip
     * recomputing while the view is still.
     */
    private Vector4 cameraLastState = new Vector4();
    /**
     * Rebuilt on every visible frame; touchDown returns on the first zone that accepts the touch,
     * so list order decides overlaps.
     */
    private List<ClickableScreenZone> clickables = new ArrayList<>();
    private Camera camera;
    private final Stage uiStage;
    private Vector3 quadOrigin;
    private Vector3 quadEnd;
    /**
     * Recomputed at the start of each draw and read by the touch listener, so stale zones from a
     * hidden frame are never hit.
     */
    private transient boolean visible = false;
    private AnchorWindow anchorWindow;
    public boolean handleEvents;

    public SurfaceAnchor(Stage uiStage) {
        super();
        this.uiStage = uiStage;
        shapeRenderer = new ShapeRenderer();
        fontBatch = new SpriteBatch();

        InputListener anchorInputListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // x and y are actor-local; because spanOverScreen puts the actor at 0,0 with the
                // stage's size, they match the stage coordinates used to build the zones.
                if (visible) {
                    for(ClickableScreenZone clickable : clickables) {
                        if (clickable.touchDown(Math.round(x), Math.round(y), pointer, button)) {
                            // Returning true marks the event handled and lets this actor receive
                            // the rest of the touch.
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        addListener(anchorInputListener);
        createAnchorWindow();

        subscribe(SceneEvent.CAMERA_MODE_CHANGED.name(), SceneEvent.OBJECT_SELECTED.name());
    }

    /**
     * Needs a stage, so it is called only after the actor is added. Z index 0 puts it first among
     * the stage's children, so other UI actors draw over it and are hit-tested before it.
     */
    public void spanOverScreen() {
        setSize(getStage().getWidth(), getStage().getHeight());
        setPosition(0, 0);
        setZIndex(0);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The stage batch is ended so it is not drawing while the shape renderer and font batch
        // issue their own draws, then restarted for the actors that follow.
        batch.end();
        draw();
        batch.begin();
    }



    public void draw() {
        // The cast to OrthographicCamera below holds because onCameraModeChanged only ever stores
        // orthographic cameras.
        visible = camera != null && displacementQuad != null && subject != null;
        if (visible) {
            Vector4 cameraState = new Vector4(
                camera.position,
                ((OrthographicCamera) camera).zoom
            );
            if (
                !subject.getWorldObject().getRealWorldPosition().epsilonEquals(subjectLastKnownPosition, 0.001f) ||
                !cameraState.epsilonEquals(cameraLastState, 0.001f)
            ) {
                calculateAnchors();
            }
            // world-space size of one screen pixel
            Vector3 unzoomed = camera.unproject(new Vector3(1, 0, 0)).sub(camera.unproject(new Vector3()));
            float fontScale = unzoomed.len();
            // GAnchor
            shapeRenderer.setProjectionMatrix(camera.projection);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            leftAnchor.draw(shapeRenderer, Color.RED, fontScale, false);
            rightAnchor.draw(shapeRenderer, Color.RED, fontScale, false);
            topAnchor.draw(shapeRenderer, Color.RED, fontScale, false);
            bottomAnchor.draw(shapeRenderer, Color.RED, fontScale, false);
            shapeRenderer.end();
            // GText
            shapeRenderer.setProjectionMatrix(new Matrix4().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
            Matrix4 screenSpaceTransfrom = MathUtilities.screenSpaceTransform(camera);
            Vector3 left = new Vector3(leftAnchor.getMiddle(), 0);
            Vector3 right = new Vector3(rightAnchor.getMiddle(), 0);
            Vector3 top = new Vector3(topAnchor.getMiddle(), 0);
            Vector3 bottom = new Vector3(bottomAnchor.getMiddle(), 0);
            Matrix4 oldProjection = fontBatch.getProjectionMatrix().cpy();
            // Matrix4.mul changes the batch's own matrix in place, which is why a copy was taken
            // above and is restored after drawing.
            Matrix4 transfrom = fontBatch.getProjectionMatrix().mul(screenSpaceTransfrom);
            fontBatch.setProjectionMatrix(transfrom);
            fontBatch.begin();
            // The label is the length scaled by 1000 and rounded, so a segment 0.4567 long reads
            // 457.
            AssetFont.getInstance().getSmallFont().drawTransformed(fontBatch, String.format("%d", Math.round(leftAnchor.getLength() * 1000.0)),
                left.x, left.y, fontScale * 24, 0, 0, 0, Color.RED);
            AssetFont.getInstance().getSmallFont().drawTransformed(fontBatch, String.format("%d", Math.round(rightAnchor.getLength() * 1000.0)),
                right.x, right.y, fontScale * 24, 0, 0, 0, Color.RED);
            AssetFont.getInstance().getSmallFont().drawTransformed(fontBatch, String.format("%d", Math.round(topAnchor.getLength() * 1000.0)),
                top.x, top.y, fontScale * 24, 0, 0, 0, Color.RED);
            AssetFont.getInstance().getSmallFont().drawTransformed(fontBatch, String.format("%d", Math.round(bottomAnchor.getLength() * 1000.0)),
                bottom.x, bottom.y, fontScale * 24, 0, 0, 0, Color.RED);
            fontBatch.end();
            fontBatch.setProjectionMatrix(oldProjection);
            // Applying the same transform used for the text moves each midpoint to screen
            // coordinates, so the 30-pixel click circles sit on the labels.
            left.mul(screenSpaceTransfrom);
            right.mul(screenSpaceTransfrom);
            top.mul(screenSpaceTransfrom);
            bottom.mul(screenSpaceTransfrom);

            // Each anchor gets its own Runnable that hands the window the inverse view matrix, the
            // subject and that segment, then shows it centred horizontally with its bottom edge at
            // the stage's vertical middle.
            Function<LineSegment, Runnable> cmd = (anchor) -> () -> {
                anchorWindow.setInverseViewTransform(camera.view.cpy().inv());
                anchorWindow.setSubject(subject);
                anchorWindow.setAnchor(anchor);
                uiStage.addActor(anchorWindow);
                anchorWindow.setPosition(
                    uiStage.getWidth() / 2 - anchorWindow.getWidth() / 2,
                    uiStage.getHeight() / 2
                );
            };
            clickables.clear();
            leftZone = new ClickableScreenZone(new Circle(left.x, left.y, 30f), cmd.apply(leftAnchor));
            rightZone = new ClickableScreenZone(new Circle(right.x, right.y, 30f), cmd.apply(rightAnchor));
            topZone = new ClickableScreenZone(new Circle(top.x, top.y, 30f), cmd.apply(topAnchor));
            bottomZone = new ClickableScreenZone(new Circle(bottom.x, bottom.y, 30f), cmd.apply(bottomAnchor));
            clickables.add(leftZone);
            clickables.add(rightZone);
            clickables.add(bottomZone);
            clickables.add(topZone);
        }
    }

    /**
     * Both callers run this with a non-null subject. The quad's corners go to view space and are
     * sorted by x; of the two leftmost the lower one becomes quadOrigin, of the two rightmost the
     * higher one becomes quadEnd. Corners (0,0), (0,2), (3,0), (3,2) give origin (0,0) and end
     * (3,2).
     */
    private void calculateAnchors() {
        if (camera == null || displacementQuad == null) return;

        cameraLastState.set(camera.position.x, camera.position.y, camera.position.z,  ((OrthographicCamera) camera).zoom);
        Matrix4 view = camera.view;
        List<Vector3> corners = Arrays.asList(displacementQuad.getVertices()).stream()
            .map(v -> v.cpy().mul(view))
            .collect(Collectors.toCollection(ArrayList::new));
        // x differences under 0.0005 round to 0 and count as equal.
        corners.sort((a, b) -> Math.round(1000 * (a.x - b.x)));
        quadOrigin =  (corners.get(0).y <= corners.get(1).y ? corners.get(0) : corners.get(1));
        quadEnd = (corners.get(2).y <= corners.get(3).y ? corners.get(3) : corners.get(2));
        Vector3 subjectLocation = new Vector3();
        Vector3 subjectSize = subject.getDimension();
        subject.getRotatedBoundingBox().getCenter(subjectLocation);
        subjectLocation.mul(view);
        Matrix4 transform = new Matrix4().setToRotation(Vector3.Y, subject.getWorldObject().getRotation());
        transform.mulLeft(camera.view);
        // Dimensions are rotated by the object's Y rotation and the view with w 0, so they act as
        // a direction, then halved to half-extents.
        Vector3 viewHalfSize = new Vector4(subjectSize, 0).mul(transform).scl(0.5f);
        // Rotation can flip signs, for example (2,1,0.5) turned 180 degrees becomes (-2,1,-0.5);
        // the absolute value keeps the left edge at the smaller x.
        MathUtilities.abs(viewHalfSize, viewHalfSize);

        // With centre (1.5,1), half-extents (0.5,0.25) and the quad above, the left segment runs
        // from (1,1) to (0,1), length 1, label 1000; the top one runs from (1.5,1.25) to (1.5,2),
        // label 750.
        Vector3 left = subjectLocation.cpy().add(viewHalfSize.cpy().scl(-1f, 0f, 0f));
        leftAnchor.setStart(left.x, left.y);
        leftAnchor.setEnd(quadOrigin.x, left.y);

        Vector3 right = subjectLocation.cpy().add(viewHalfSize.cpy().scl(1f, 0f, 0f));
        rightAnchor.setStart(right.x, right.y);
        rightAnchor.setEnd(quadEnd.x, right.y);

        Vector3 top = subjectLocation.cpy().add(viewHalfSize.cpy().scl(0f, 1f, 0f));
        topAnchor.setStart(top.x, top.y);
        topAnchor.setEnd(top.x, quadEnd.y);

        Vector3 bottom = subjectLocation.cpy().add(viewHalfSize.cpy().scl(0f, -1f, 0f));
        bottomAnchor.setStart(bottom.x, bottom.y);
        bottomAnchor.setEnd(bottom.x, quadOrigin.y);
    }

    private void createAnchorWindow() {
        anchorWindow = new AnchorWindow("", AssetsTextures.getInstance().getSkin());
    }

    /**
     * Releases the sprite batch created in the constructor.
     */
    public void dispose() {
        fontBatch.dispose();
    }

    public Quad getDisplacementQuad() {
        return displacementQuad;
    }

    public void setDisplacementQuad(Quad displacementQuad) {
        this.displacementQuad = displacementQuad;
    }

    public Object3D getSubject() {
        return subject;
    }

    /**
     * A null subject or one whose world object is a WallSide clears the selection, which hides the
     * anchors. Selecting the same object again keeps the stored position and skips recomputing.
     */
    public void setSubject(Object3D subject) {
        if (subject != null && !(subject.getWorldObject() instanceof WallSide)) {
            if (subject != this.subject) {
                this.subject = subject;
                subjectLastKnownPosition.set(subject.getWorldObject().getRealWorldPosition());
                calculateAnchors();
            }
            return;
        }
        this.subject = null;
    }

    @Override
    public void handle(Event event) {
        // Events are ignored unless handleEvents is true. valueOf throws on a topic that is not a
        // SceneEvent name; the subscribed topics are both enum names.
        if (!handleEvents) return;
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
        switch (sceneEvent) {
            case OBJECT_SELECTED:
                subjectChanged((Object3D) event.getData());
                break;
            case CAMERA_MODE_CHANGED:
                onCameraModeChanged((Camera) event.getData());
                break;
            default:
                break;
        }
    }

    private void subjectChanged(Object3D selection) {
        setSubject(selection);
    }

    /**
     * Orthographic cameras attach the actor to the UI stage full screen; any other camera detaches
     * it and clears the camera, so draw reports not visible.
     */
    private void onCameraModeChanged(Camera cam) {
        if (cam instanceof OrthographicCamera) {
            this.camera = cam;
            uiStage.addActor(this);
            spanOverScreen();
        } else {
            this.remove();
            camera = null;
        }
    }

    public boolean isHandleEvents() {
        return handleEvents;
    }

    public void setHandleEvents(boolean value) {
        this.handleEvents = value;
    }
}
