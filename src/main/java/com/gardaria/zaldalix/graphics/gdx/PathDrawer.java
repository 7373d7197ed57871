/*
 * Lets the user draw a path in world space and turns it into a 3D swept shape. begin must be
 * called first with a camera. mouseMoved tracks the world point under the cursor, and each left
 * click stores that point. draw shows the stored points as red dots joined by lines. Enter sweeps
 * a small triangular profile along the points with a marble material and builds the model on the
 * render thread. Escape, or finishing the build, delivers a revoke event.
 */
package com.gardaria.zaldalix.graphics.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.EventDriver;
import dressing.ui.engine3d.SceneTexture;

import melrorio.object3d.Object3D;
import melrorio.object3d.SharpCornerSweptVolume;
import melrorio.object3d.SweptVolume;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.DrawableInputProcessor;
import melrorio.screens.ObjectEditor.ScreenUtilities;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.Arrays;

public class PathDrawer implements DrawableInputProcessor {

    /**
     * Last world point under the cursor, updated only by mouseMoved. Clicks copy this point rather
     * than projecting the click position, so a click with no earlier move adds the stale or
     * initial zero point.
     */
    private final Vector3 mouseOver = new Vector3();
    /**
     * path and screenPoints grow together in addPoint, so they always have equal length; draw
     * relies on this when it indexes path by screenPoints.size().
     */
    private final ArrayList<Vector3> path = new ArrayList<>();
    private final ArrayList<Vector2> screenPoints = new ArrayList<>();
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    private Matrix4 worldTransform;
    private IPbrMaterialService materialService;
    private Camera camera;

    public PathDrawer() {
        // Fills the materialService field by name; keyUp needs it when Enter is pressed.
        OSGIUtilities.getInstance().injetcService(this, "materialService");
    }

    /**
     * Must run before any input or draw, because both use camera; it clears both lists so each
     * drawing starts empty.
     */
    public void begin(Camera camera) {
        this.camera = camera;
        path.clear();
        screenPoints.clear();
    }


    @Override
    public void draw() {
        if (path.isEmpty())
            return;
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.setColor(1f, 0f, 0f, 1f);

        // Each point gets a dot of radius 0.03, and every point but the last gets a 0.01-wide
        // segment to the next one; only x and y are drawn, so z is ignored.
        for(int i = 0;i < screenPoints.size(); i++) {
            Vector3 currentPoint = path.get(i);
            shapeRenderer.circle(currentPoint.x, currentPoint.y,  0.03f);
            if(i + 1 < screenPoints.size()) {
                Vector3 nextPoint = path.get(i + 1);
                shapeRenderer.rectLine(currentPoint.x, currentPoint.y, nextPoint.x, nextPoint.y, 0.01f);
            }
        }
        shapeRenderer.end();
    }


    private void addPoint() {
        // Copies keep later mouse moves from changing points already stored.
        Vector3 screenPoint = camera.project(mouseOver.cpy());
        path.add(mouseOver.cpy());
        screenPoints.add(new Vector2(screenPoint.x, screenPoint.y));
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.LEFT) {
            addPoint();
            return true;
        }
        return false;
    }


    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        mouseOver.set(ScreenUtilities.getRealWorldPoint(screenX, screenY, camera));
        System.out.println(mouseOver);
        return false;
    }


    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // escape cancels drawing
        if (keycode == Input.Keys.ESCAPE) {
            EventDriver.getDriver().deliverEvent(SceneEvent.REVOKE_PATH_DRAWER, null);
        } else if (keycode == Input.Keys.ENTER) {
            // Triangle cross-section 0.02 wide and 0.1 tall, swept along the path.
            Vector2 section[] = {
                    new Vector2(-0.01f, 0.05f),
                    new Vector2(-0.01f, -0.05f),
                    new Vector2(0.01f, 0f)};
            // Passes a copy of path, so a later begin that clears the list does not alter the
            // pending sweep.
            SweptVolume sweptVolume = new SharpCornerSweptVolume(Arrays.asList(section), new ArrayList<>(path));
            sweptVolume.setMaterial((PbrMaterial) materialService.getMaterialsByCategory(SceneTexture.CATEGORY.MARBLE).get(0));
            // Model building is deferred to the libGDX render thread, where GL resources can be
            // created.
            Gdx.app.postRunnable(() -> {
                Model model = sweptVolume.buildModel();
                Object3D object3D = new Object3D(model);
                EventDriver.getDriver().deliverEvent(SceneEvent.REVOKE_PATH_DRAWER, null);
            });
        }
        // Returns false so key events still reach other input processors.
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

}
