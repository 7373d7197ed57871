/*
 * Lets the user sketch an axis-aligned box in three steps: a left press fixes the first corner at
 * the world point last hovered, dragging picks the opposite base corner from the depth buffer, and
 * after release mouse movement sets an extrusion height until the next left click. The input
 * callbacks fill shared state (two corners, the normal axis and the height). draw reads that state
 * to rebuild a yellow line mesh of the base rectangle, adding the top face and side edges once a
 * height exists. The final click builds a box model, sends it out as an OBJECT_CREATED event and
 * clears the state, while TARGET_CAMERA_CHANGED events swap the camera used for projection.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;

import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;
import melrorio.shaders.DiffuseShader;

import java.util.ArrayList;
import java.util.Collections;

public class BoxBuilder implements DrawableInputProcessor, EventHandler {

    Camera camera;
    /**
     * NaN in x marks a corner as not yet chosen; every check tests only x.
     */
    private final Vector3 firstPoint, secondPoint;
    /**
     * Negative infinity means no height yet; Float.isFinite gates both the top face in draw and
     * the final click.
     */
    private float height;
    /**
     * tmp is the world point under the cursor from the last mouseMoved and becomes the first
     * corner on press; tmpNormal is the unit extrusion axis, set in touchDragged before draw can
     * read it.
     */
    private final Vector3 tmp, tmpNormal;
    /**
     * Base rectangle corners in winding order, so pairs 0-1, 1-2, 2-3 and 3-0 are its edges.
     */
    private final Vector3 basePoint0, basePoint1, basePoint2, basePoint3;
    /**
     * The base corners after the small shift toward the camera; the mesh is built from these.
     */
    private final Vector3 drawPoint0, drawPoint1, drawPoint2, drawPoint3;
    /**
     * Owned by this object and disposed whenever it is replaced or reset.
     */
    private Mesh mesh;

    /**
     * True while the base is fixed and mouse movement drives the height.
     */
    boolean acquireSecondPoint = false;

    /**
     * Raw depth-buffer value read at the second corner during the last drag.
     */
    float secondPointDepth;
    float screenY1 = Float.NEGATIVE_INFINITY;
    float screenY2 = Float.NEGATIVE_INFINITY;

    public BoxBuilder(Camera camera) {

        firstPoint = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        secondPoint = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        height = Float.NEGATIVE_INFINITY;
        tmp = new Vector3();
        tmpNormal = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        basePoint0 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        basePoint1 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        basePoint2 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        basePoint3 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        drawPoint0 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        drawPoint1 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        drawPoint2 = new Vector3(Float.NaN, Float.NaN, Float.NaN);
        drawPoint3 = new Vector3(Float.NaN, Float.NaN, Float.NaN);

        this.camera = camera;
        subscribe(SceneEvent.TARGET_CAMERA_CHANGED.name());

    }

    public void draw(ShaderProgram shader)
    {
        // The mesh is rebuilt every frame while both corners are set, so it follows the latest
        // drag or height.
        if(!Float.isNaN(firstPoint.x) && !Float.isNaN(secondPoint.x))
        {
            calculateVertices();
            updateDrawingPoints();

            // Each pair of positions is one GL_LINES segment: the bottom face gives 8 vertices (24
            // floats), and with a height the top and side edges add 16 more, for 72 floats.
            ArrayList<Float> vertices = new ArrayList<>();

            Float[] bottom_face = {
                    drawPoint0.x, drawPoint0.y, drawPoint0.z,
                    drawPoint1.x, drawPoint1.y, drawPoint1.z,
                    drawPoint1.x, drawPoint1.y, drawPoint1.z,
                    drawPoint2.x, drawPoint2.y, drawPoint2.z,
                    drawPoint2.x, drawPoint2.y, drawPoint2.z,
                    drawPoint3.x, drawPoint3.y, drawPoint3.z,
                    drawPoint3.x, drawPoint3.y, drawPoint3.z,
                    drawPoint0.x, drawPoint0.y, drawPoint0.z
            };

            Collections.addAll(vertices, bottom_face);

            if (Float.isFinite(height))
            {
                // A negative height scales the normal the other way and extrudes to the opposite
                // side of the base.
                Vector3 translation = tmpNormal.cpy().scl(height);

                Float[] top_face = {
                        drawPoint0.x + translation.x, drawPoint0.y + translation.y, drawPoint0.z + translation.z,
                        drawPoint1.x + translation.x, drawPoint1.y + translation.y, drawPoint1.z + translation.z,
                        drawPoint1.x + translation.x, drawPoint1.y + translation.y, drawPoint1.z + translation.z,
                        drawPoint2.x + translation.x, drawPoint2.y + translation.y, drawPoint2.z + translation.z,
                        drawPoint2.x + translation.x, drawPoint2.y + translation.y, drawPoint2.z + translation.z,
                        drawPoint3.x + translation.x, drawPoint3.y + translation.y, drawPoint3.z + translation.z,
                        drawPoint3.x + translation.x, drawPoint3.y + translation.y, drawPoint3.z + translation.z,
                        drawPoint0.x + translation.x, drawPoint0.y + translation.y, drawPoint0.z + translation.z
                };

                Float[] side_edges = {

                        drawPoint0.x, drawPoint0.y, drawPoint0.z,
                        drawPoint0.x + translation.x, drawPoint0.y + translation.y, drawPoint0.z + translation.z,
                        drawPoint1.x, drawPoint1.y, drawPoint1.z,
                        drawPoint1.x + translation.x, drawPoint1.y + translation.y, drawPoint1.z + translation.z,
                        drawPoint2.x, drawPoint2.y, drawPoint2.z,
                        drawPoint2.x + translation.x, drawPoint2.y + translation.y, drawPoint2.z + translation.z,
                        drawPoint3.x, drawPoint3.y, drawPoint3.z,
                        drawPoint3.x + translation.x, drawPoint3.y + translation.y, drawPoint3.z + translation.z
                };

                Collections.addAll(vertices, top_face);
                Collections.addAll(vertices, side_edges);
            }

            float[] vertexData = new float[vertices.size()];

            for(int i=0;i<vertices.size();i++)
                vertexData[i] = vertices.get(i);

            // Frees the previous frame's GPU buffers before allocating new ones.
            if (mesh != null)
                mesh.dispose();

            mesh = new Mesh(true, vertices.size(), 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"));

            mesh.setVertices(vertexData);
        }

        // Renders whatever mesh was last built, even when the rebuild above was skipped.
        if(mesh != null)
        {
            shader.begin();
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            // LEQUAL lets lines that land at the same depth as existing geometry still pass the
            // test.
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            shader.setUniformf("color", 1f, 1f, 0f, 1f);
            // Identity model matrix because the vertices are already in world space.
            shader.setUniformMatrix("model", new Matrix4());
            mesh.render(shader, GL20.GL_LINES);
            shader.end();
        }
    }

    private void calculateVertices()
    {
        // Example with normal Y: first (0,0,0) and second (2,0.1,3) give corners (0,0,0), (2,0,0),
        // (2,0.1,3), (0,0.1,3).
        Vector3 v = secondPoint.cpy().sub(firstPoint);
        basePoint0.set(firstPoint);
        // A nonzero x means the normal is the X axis, so the base spans Y and Z.
        if (tmpNormal.x != 0)
        {
            basePoint1.set(0, v.y, 0).add(firstPoint);
            basePoint2.set(secondPoint);
            basePoint3.set(0, 0, v.z).add(firstPoint);
        }
        else
        {
            // Y or Z normal: the first edge runs along X and the opposite corner takes both
            // remaining components.
            basePoint1.set(v.x, 0, 0).add(firstPoint);
            basePoint2.set(secondPoint);
            basePoint3.set(0, v.y, v.z).add(firstPoint);
        }
    }

    private void updateDrawingPoints()
    {
        // shift the outline slightly along the normal towards the camera
        float deviation = Math.signum(camera.position.cpy().sub(firstPoint).dot(tmpNormal)) * 0.01f;

        drawPoint0.set(basePoint0).add(tmpNormal.cpy().scl(deviation));
        drawPoint1.set(basePoint1).add(tmpNormal.cpy().scl(deviation));
        drawPoint2.set(basePoint2).add(tmpNormal.cpy().scl(deviation));
        drawPoint3.set(basePoint3).add(tmpNormal.cpy().scl(deviation));
    }

    private void reset()
    {
        // Returns to the idle state that touchDown and draw test for.
        firstPoint.set(Float.NaN, Float.NaN, Float.NaN);
        secondPoint.set(Float.NaN, Float.NaN, Float.NaN);
        height = Float.NEGATIVE_INFINITY;
        screenY1 = Float.NEGATIVE_INFINITY;
        if (mesh != null)
            mesh.dispose();
        mesh = null;
    }

    private void buildBox(Vector3 center, Vector3 dimensions)
    {
        ModelBuilder modelBuilder = new ModelBuilder();

        // createBox centres the box on its own origin, so translating the instance to center
        // places it.
        Model model = modelBuilder.createBox(
                dimensions.x,
                dimensions.y,
                dimensions.z,
                new Material(ColorAttribute.createDiffuse(Color.WHITE)),
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);

        Object3D instance = new Object3D(model);
        instance.transform.setToTranslation(center);
        instance.calculateProperties();

        // The finished object reaches the scene only through this event.
        Event event = new Event(SceneEvent.OBJECT_CREATED.name(), instance);
        EventDriver.getDriver().deliverEvent(event);

        reset();
    }

    // picks the axis least aligned with the dragged diagonal as the extrusion normal
    private void calculateNormal()
    {
        Vector3 v = secondPoint.cpy().sub(firstPoint).nor();
        float dotX = Math.abs(v.dot(1,0,0));
        float dotY = Math.abs(v.dot(0,1,0));
        float dotZ = Math.abs(v.dot(0,0,1));

        // Example: diagonal (2, 0.1, 3) normalises to about (0.55, 0.03, 0.83), so dotY is
        // smallest and the base lies in the XZ plane; ties prefer X, then Y.
        float min = Math.min(dotX, Math.min(dotY, dotZ));

        if(min == dotX)
            tmpNormal.set(1,0,0);
        else if(min == dotY)
            tmpNormal.set(0,1,0);
        else tmpNormal.set(0,0,1);
    }

    /**
     * Key events are not handled; returning false passes them on to other processors.
     */
    public boolean keyDown(int keycode) {
        return false;
    }

    public boolean keyUp(int keycode) {
        return false;
    }

    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {

        if(button == Input.Buttons.LEFT)
        {
            // The first corner is the last hovered point from mouseMoved, not recomputed from this
            // press.
            if(Float.isNaN(firstPoint.x))
                firstPoint.set(tmp);

            else if(Float.isFinite(height))
            {
                // Example: first (0,0,0), second (2,0.1,3), normal Y, height 1.5 give v (2,1.6,3),
                // dims (2,1.6,3) and center (1,0.8,1.5).
                Vector3 center = secondPoint.cpy().add(firstPoint).add(tmpNormal.cpy().scl(height)).scl(0.5f);
                Vector3 v = secondPoint.cpy().sub(firstPoint).add(tmpNormal.cpy().scl(height));

                Vector3 dims = new Vector3(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z));
                buildBox(center, dims);
                reset();
            }
            // Any left click is consumed, including one in height mode before the mouse has moved,
            // which does nothing.
            return true;
        }

        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // A completed drag enters height mode; a click with no drag clears the first corner so the
        // next press starts over.
        if (!Float.isNaN(firstPoint.x) && !Float.isNaN(secondPoint.x))
        {
            acquireSecondPoint = true;
            return true;
        }
        else
            firstPoint.set(Float.NaN, Float.NaN, Float.NaN);

        // Also reached after the final click, since reset has cleared the corners.
        acquireSecondPoint = false;

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {

        if(!Float.isNaN(firstPoint.x))
        {
            // The depth lookup gets a bottom-up y, while unproject below takes the raw top-down
            // screenY with that depth.
            float z = ScreenUtilities.getDepthFromBuffer(screenX, Gdx.graphics.getHeight() - screenY);
            secondPoint.set(camera.unproject(new Vector3(screenX, screenY, z)));

            secondPointDepth = z;
            // The normal is recomputed on each drag event, so the base plane can flip between axes
            // as the diagonal changes.
            calculateNormal();
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {

        // Runs on every move, keeping tmp ready as the next first corner.
        float z = ScreenUtilities.getDepthFromBuffer(screenX, Gdx.graphics.getHeight() - screenY);
        tmp.set(camera.unproject(new Vector3(screenX, screenY, z)));
        // Publishes the hovered world coordinates as text.
        Event event = new Event(SceneEvent.MSG.name(), tmp.toString());
        EventDriver.getDriver().deliverEvent(event);


        if(acquireSecondPoint)
        {
            // project returns bottom-up screen y, so the cursor y is flipped before comparing.
            Vector3 v1Screen = camera.project(secondPoint.cpy());
            Vector3 v2Screen = new Vector3(screenX, screenY, v1Screen.z);
            // Unprojects the cursor at the second corner's depth; its distance from that corner is
            // the height, positive when the cursor is above the corner on screen. Example: window
            // 720 high, corner at y 300, screenY 320 gives 400 minus 300, sign plus one.
            height = camera.unproject(v2Screen.cpy()).sub(secondPoint).len() * Math.signum((Gdx.graphics.getHeight() - screenY) - v1Screen.y);
        }

        // Always consumes the move.
        return true;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public void draw(ModelBatch batch) {

        // The cast requires the batch's shader provider to return a DiffuseShader for an empty
        // Renderable.
        DiffuseShader shader = (DiffuseShader)batch.getShaderProvider().getShader(new Renderable());
        draw(shader.getProgram());
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void handle(Event event) {
        // Enum.valueOf throws for a topic that is not a SceneEvent name.
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
        switch (sceneEvent)
        {
            case TARGET_CAMERA_CHANGED:
                cameraChanged(event);
                break;
            default:
                break;
        }
    }

    private void cameraChanged(Event event) {
        // Events whose data is not a Camera leave the current camera in place.
        if (event.getData() instanceof Camera)
            setCamera((Camera) event.getData());
    }
}
