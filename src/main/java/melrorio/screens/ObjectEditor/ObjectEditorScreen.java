/*
 * Shows the object editor by delegating to an ObjectEditorController: show installs its input
 * chain, render clears the screen and has the controller draw, and hide hands the edited objects
 * to the scene.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;

import melrorio.object3d.WorldObject;

public class ObjectEditorScreen implements Screen {
    private ObjectEditorController controller;
    private ObjectSelector objectSelector;
    private static ObjectEditorScreen screen;

    private ObjectEditorScreen(ObjectSelector objectSelector) {
        controller = new ObjectEditorController(objectSelector);
    }

    @Override
    public void show() {
        controller.inputHandler.processInput();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.25f, 0.25f, 0.25f, 1f);
        // Clears color and depth each frame, plus the coverage buffer when the surface uses
        // coverage sampling, so no earlier frame's contents remain under the new drawing.
        Gdx.gl.glClear(
                GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT
                        | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0)
        );
        controller.render();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void hide() {
        controller.addObjectsToScene();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    public void setObject(WorldObject wobj) {
        controller.setObject(wobj);
    }
}
