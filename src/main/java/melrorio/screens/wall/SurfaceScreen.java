/*
 * One screen per wall surface, each owning a SurfaceController built from that surface. show turns
 * on the controller's event handling and input and reloads the actors; hide turns handling off.
 * Each frame draws the surface stage, the grid over it, then the UI stage.
 */
package melrorio.screens.wall;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Surface;

import melrorio.Commun.AbstractScreen;

/** the view of one wall surface (elevation), with the objects set on it */
public class SurfaceScreen extends AbstractScreen {

	private final SurfaceController controller;

	public SurfaceScreen(Surface surface) {
		controller = new SurfaceController(surface);
	}

	public Surface getSurface() {
		return controller.getSurface();
	}

	@Override
	public SurfaceController getController() {
		return controller;
	}

	@Override
	public void show() {
		controller.setHandleEvent(true);
		controller.setUpInputMultiplexer();
		controller.reloadActors();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		controller.getStage().getCamera().update();
		controller.getStage().act(delta);
		controller.getStage().draw();
		// Here the grid is drawn after the stage, so its lines lie over the objects on the wall.
		controller.drawGrid();
		controller.getUIStage().act(delta);
		controller.getUIStage().draw();
	}

	@Override
	public void resize(int width, int height) {
		controller.getStage().getViewport().update(width, height, false);
		// The UI viewport recentres its camera (true) so the UI stays fitted to the window, while
		// the surface stage keeps its camera position (false).
		controller.getUIStage().getViewport().update(width, height, true);
		controller.resize();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		controller.setHandleEvent(false);
	}

	@Override
	public void dispose() {
		controller.dispose();
	}

	@Override
	public Vector3 toWorldCoordiantes(Vector3 screenCoords) {
		Vector2 stage = controller.getStage().screenToStageCoordinates(new Vector2(screenCoords.x, screenCoords.y));
		// Stage coordinates lie in the surface's own plane; the surface-to-world matrix maps that
		// point, at z 0, onto the wall in 3D.
		return new Vector3(stage, 0).mul(getSurface().getSurfaceToWorldTransform());
	}
}
