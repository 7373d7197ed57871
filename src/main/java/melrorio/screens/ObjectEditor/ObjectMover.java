/*
 * Moves the selected 3D object along one axis by mouse drag, and draws a red, green and blue arrow
 * gizmo on it. An OBJECT_SELECTED event sets the target and snaps the gizmo to the target's
 * transform. Each mouse move reads the depth buffer under the cursor, turns that into a world
 * point, and lets the gizmo pick the arrow containing it. A left press records the click point and
 * arms dragging. Each later drag event shifts the target along the picked axis and re-syncs the
 * gizmo, using the depth and axis left by the latest mouse move.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;

import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;

public class ObjectMover implements DrawableInputProcessor, EventHandler {

    public static Model model;
    private Object3D target;
    /**
     * Scratch copy of the last world point found under the cursor in mouseMoved.
     */
    Vector3 tmp = new Vector3();
    private boolean enableDrag;
    /**
     * Depth-buffer value under the cursor at the last mouse move; drag unprojection reuses it for
     * both screen points, so they lie at the same depth.
     */
    float lastDepth;
    /**
     * Stays NaN until the first left press; touchDragged measures every drag step from this press
     * point, not from the previous drag position.
     */
    private final Vector2 lastClickLocation = new Vector2(Float.NaN, Float.NaN);
    private Vector3 elementaryTranslation;
    private final AxisSystem axisSystem = new AxisSystem();
    Camera camera;

    public ObjectMover(Camera camera) {
        this.camera = camera;
        subscribe(SceneEvent.OBJECT_SELECTED.name());
    }

    @Override
    public void draw(ModelBatch batch) {
        axisSystem.draw(batch);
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

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.LEFT) {
            lastClickLocation.set(screenX, screenY);
            enableDrag = true;
            return true;
        }
        // Any other button disarms dragging, so a right or middle drag never moves the target.
        enableDrag = false;
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (enableDrag && target != null) {
            Vector3 v1 = camera.unproject(new Vector3(screenX, screenY, lastDepth));
            Vector3 v0 = camera.unproject(new Vector3(lastClickLocation, lastDepth));
            // Copied because getTranslationAxis returns shared Vector3 constants, which scl below
            // would otherwise overwrite.
            Vector3 v = axisSystem.getTranslationAxis().cpy();
            // The drag direction is normalized, so amount lies in [-0.1, 0.1]: dragging straight
            // along the selected X arrow gives 1/10 = 0.1 per event, and dragging across it gives
            // about 0. With no arrow selected the axis is zero and nothing moves; a zero drag
            // vector also normalizes to zero.
            float amount = v1.sub(v0).nor().dot(v) / 10;
            target.translate(v.scl(amount));
            axisSystem.setTransform(target.transform);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // The depth buffer's origin is bottom-left, so y is flipped against the window height.
        float z = ScreenUtilities.getDepthFromBuffer(screenX, Gdx.graphics.getHeight() - screenY);
        Vector3 realWorldPoint = camera.unproject(new Vector3(screenX, screenY, z));
        EventDriver.getDriver().deliverEvent(new Event(SceneEvent.MSG.name(), realWorldPoint.toString()));
        tmp.set(realWorldPoint);
        lastDepth = z;
        axisSystem.selectAxis(tmp);
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public void handle(Event event) {
        // valueOf throws IllegalArgumentException if the topic is not the name of a SceneEvent
        // constant.
        SceneEvent ev = SceneEvent.valueOf(event.getTopic());
        switch (ev) {
            case OBJECT_SELECTED:
                handleSelection(event.getData());
                return;
            default:
                return;
        }
    }

    private void handleSelection(Object data) {
        if (data instanceof Object3D object3d) {
            setTarget(object3d);
        }
    }
   /**
    * getter and setter 
    */
    public Object3D getTarget() {
        return target;
    }

    public void setTarget(Object3D target) {
        this.target = target;
        // Requires a non-null target; the gizmo copies the target's transform so the arrows sit on
        // it.
        axisSystem.setTransform(target.transform);
    }
  /**
    * The three arrows (x, y, z) shown on the target and used to pick the translation axis.
    */
    class AxisSystem {

        Object3D xAxis;
        Object3D yAxis;
        Object3D zAxis;
        private Object3D selectedAxis;

        public AxisSystem() {
            create();
        }

        /**
         * Copies the same matrix into all three arrows and recomputes each arrow's properties
         * after its transform changes.
         */
        public void setTransform(Matrix4 transform) {
            xAxis.transform.set(transform);
            xAxis.calculateProperties();
            yAxis.transform.set(transform);
            yAxis.calculateProperties();
            zAxis.transform.set(transform);
            zAxis.calculateProperties();
        }
       
  /**
    *  This method creates it's 3d models
    */
        public void create() {
            int attributes = VertexAttributes.Usage.Position;
            ModelBuilder modelBuilder = new ModelBuilder();
            // Each arrow runs one unit from the local origin along its axis, with position-only
            // vertices and a solid diffuse colour.
            Model xModel = modelBuilder.createArrow(0, 0, 0, 1, 0, 0, 0.1f, 0.3f, 50, 4, new Material(ColorAttribute.createDiffuse(Color.RED)), attributes);
            Model yModel = modelBuilder.createArrow(0, 0, 0, 0, 1, 0, 0.1f, 0.3f, 50, 4, new Material(ColorAttribute.createDiffuse(Color.GREEN)), attributes);
            Model zModel = modelBuilder.createArrow(0, 0, 0, 0, 0, 1, 0.1f, 0.3f, 50, 4, new Material(ColorAttribute.createDiffuse(Color.BLUE)), attributes);
            xAxis = new Object3D(xModel);
            yAxis = new Object3D(yModel);
            zAxis = new Object3D(zModel);
        }
 /**
 * Renders the three arrows on top of everything, the selected one enlarged.
 */
        public void draw(ModelBatch batch) {
            // GL_ALWAYS lets every arrow pass the depth test, so the gizmo stays visible inside or
            // behind the object.
            batch.getRenderContext().setDepthTest(GL20.GL_ALWAYS);
            if (selectedAxis != null) {
                // Scaling mutates the stored transform in place; the inverse scale after rendering
                // restores it, so hit tests in selectAxis keep using the unscaled arrow.
                selectedAxis.transform.scale(1.2f, 1.2f, 1.2f);
            }
            batch.render(xAxis);
            batch.render(yAxis);
            batch.render(zAxis);
            if (selectedAxis != null) {
                selectedAxis.transform.scale(1 / 1.2f, 1 / 1.2f, 1 / 1.2f);
            }
        }

        Vector3 selectAxis(Vector3 point) {
            // Checks run x, y, z, and later matches overwrite earlier ones, so where arrows
            // overlap z wins over y and y over x; a point outside all arrows clears the selection.
            selectedAxis = null;
            if (xAxis.contains(point)) {
                selectedAxis = xAxis;
            }
            if (yAxis.contains(point)) {
                selectedAxis = yAxis;
            }
            if (zAxis.contains(point)) {
                selectedAxis = zAxis;
            }
            return getTranslationAxis();
        }

        public Vector3 getTranslationAxis() {
            if (selectedAxis == null) {
                // Returns shared libGDX constants; callers must copy before mutating.
                return Vector3.Zero;
            }
            if (selectedAxis.equals(xAxis)) {
                return Vector3.X;
            }
            if (selectedAxis.equals(yAxis)) {
                return Vector3.Y;
            }
            return Vector3.Z;
        }

    }

}
