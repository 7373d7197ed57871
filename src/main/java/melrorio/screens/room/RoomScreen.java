/*
 * The singleton screen of the 2D plan, driven by the RoomController singleton. Each frame it looks
 * up the project service's current scene and rebuilds the plan (actors, stage size, dimensions)
 * when that scene has changed or asks for a refresh. It then draws the grid, the plan stage, the
 * QuotationSorter's dimensions over it, and the UI stage on top.
 */
package melrorio.screens.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import melrorio.Commun.AbstractScreen;
import melrorio.quotation.QuotationSorter;
import melrorio.scenes.Scene;

import java.util.Optional;

/** the 2D plan of the current kitchen, seen from above */
public class RoomScreen extends AbstractScreen {

	private static RoomScreen instance;
	private IProjectService projectService;
	/** the scene the plan shows */
	private Scene shownScene;

	private RoomScreen() {
		// If injection leaves projectService null, refresh records no scene and render never
		// triggers a refresh.
		OSGIUtilities.getInstance().injetcService(this, "projectService");
	}

	public static RoomScreen getInstance() {
		synchronized (RoomScreen.class) {
			if (instance == null)
				instance = new RoomScreen();
			return instance;
		}
	}

	@Override
	public RoomController getController() {
		return RoomController.getInstance();
	}

	@Override
	public void show() {
		RoomController controller = getController();
		// The controller handles events and input only while the screen is shown; hide turns
		// handling off again.
		controller.setHandle(true);
		controller.setUpInputListener();
		refresh();
		controller.getUiStageManager().onResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	/** brings the plan's actors in line with the current scene */
	public void refresh() {
		RoomController controller = getController();
		controller.reloadActors();
		controller.resizeStage();
		controller.createQuotations();
		// Recording the shown scene and clearing its requireRefresh flag stops render from
		// rebuilding on every frame.
		Optional<Scene> scene = projectService == null ? Optional.empty() : projectService.getCurrentScene();
		shownScene = scene.orElse(null);
		if (shownScene != null)
			shownScene.requireRefresh = false;
	}

	@Override
	public void render(float delta) {
		Optional<Scene> scene = projectService == null ? Optional.empty() : projectService.getCurrentScene();
		// For example, when the user switches kitchen, the new current scene differs from
		// shownScene, so refresh runs once and the two then match. When no scene is current, the
		// last plan stays on screen.
		if (scene.isPresent() && (scene.get() != shownScene || scene.get().requireRefresh))
			refresh();
		RoomController controller = getController();
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		controller.getStageCamera().update();
		controller.drawGrid();
		controller.getStage().act(delta);
		controller.getStage().draw();
		// The dimensions are drawn after the plan stage so they lie over its actors, and before
		// the UI stage so its panels cover them.
		QuotationSorter.getInstance().draw(controller.getStage().getBatch(), controller.getStageCamera());
		controller.getUIStage().act(delta);
		controller.getUIStage().draw();
	}

	@Override
	public void resize(int width, int height) {
		RoomController controller = getController();
		// Passing false keeps the camera where it is instead of recentring it, so resizing the
		// window does not move the plan view.
		controller.getStage().getViewport().update(width, height, false);
		controller.getUiStageManager().onResize(width, height);
		controller.getStageCamera().update();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		getController().setHandle(false);
	}

	@Override
	public void dispose() {
		getController().clear();
	}

	@Override
	public Vector3 toWorldCoordiantes(Vector3 screenCoords) {
		// Screen coordinates go to stage coordinates first; the controller then turns that point,
		// at z 0, into world coordinates.
		Vector2 stage = getController().getStage().screenToStageCoordinates(new Vector2(screenCoords.x, screenCoords.y));
		return getController().toRealWorldCoordinate(new Vector3(stage, 0));
	}
}
