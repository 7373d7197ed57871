/*
 * Draws the 3D room view each frame. render() reloads the current scene from the injected project
 * service and refreshes the shared Room3DController when the scene asks for it. It then clears the
 * colour and depth buffers, runs renderScene and draws the UI stage. renderScene draws the
 * controller's actor snapshot and the scene's wall fragments, then transform gizmos over
 * everything, orange outlines for selected objects, the controller UI and the camera view
 * selector, and finally advances animations. getInstance lazily creates one shared screen under a
 * class lock.
 */
package melrorio.screens.room3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.FrameBufferCubemap;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import gdx.app.camera.CameraViewSelector;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.GroupSelection;
import melrorio.animation.AnimationManager;
import melrorio.object3d.Object3D;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;

public class Room3DScreen extends AbstractScreen {
	private final String TAG = Room3DScreen.class.getName();

	Room3DController controller;
	FrameBuffer frameBuffer = null;
	FrameBufferCubemap fbCubeMap;

	Camera camera;

	private static Room3DScreen instance;

	ShaderProgram program;

	CameraViewSelector cameraViewSelector = new CameraViewSelector();
	private Scene scene;

	private IProjectService projectService;

	public Room3DScreen() {
		controller = Room3DController.getInstance();
		// The injection names the target field as a string, so this argument must follow any
		// rename of projectService; show and render dereference it.
		OSGIUtilities.getInstance().injetcService(this, "projectService");
	}

	public static Room3DScreen getInstance() {
		synchronized (Room3DScreen.class) {
			if (instance == null)
				instance = new Room3DScreen();
			return instance;
		}
	}

	@Override
	public void show() {
		controller.refresh();
		controller.setHandleEvent(true);
		controller.getSurfaceAnchor().setHandleEvents(true);

		cameraViewSelector
				.setCameraController(controller.getCameraController());
		controller.getUIStage().addActor(cameraViewSelector.getUiComponent());
		cameraViewSelector.getUiComponent().setPosition(64, 64);
		cameraViewSelector.centerRenderable();
		
		
		this.scene = projectService.getCurrentScene().get();

	}

	public void renderScene(float delta) {

		controller.sceneBatch.begin(controller.getCameraController()
				.getCurrentCamera());

		Gdx.gl.glLineWidth(1f);

		try {
			for (Object3D rend : controller.getActorsSnapshot()) {

				if (rend instanceof Object3D) {
					WorldObject wo = rend.getWorldObject();
					if (wo != null && wo.isHidden())
						continue;
					rend.render(controller.sceneBatch);
				}
			}
			
			// Wall fragments come from the current scene rather than the controller's actor
			// snapshot, so they are drawn even if the controller does not list them.
			for(Wall wall : scene.getWalls()){
				for(Object3D frag : wall.get3DObjects()){
					if(! frag.getWorldObject().isHidden())
						frag.render(controller.sceneBatch);
				}
			}

			if (controller.getTestObject() != null){
				// Culling is turned off so both faces of the test object show, and nothing in this
				// method turns it back on.
				Gdx.gl.glDisable(GL20.GL_CULL_FACE);
				controller.sceneBatch.render(controller.getTestObject());
			}

			controller.sceneBatch.end();

			// GL_ALWAYS makes the gizmos pass the depth test, so they draw over scene geometry;
			// LEQUAL is restored right after for the outlines that follow.
			Gdx.gl.glDepthFunc(GL20.GL_ALWAYS);
			controller.getGizmoBatch().begin(
					controller.getCameraController().getCurrentCamera());
			controller.getTransformManager().draw(controller.getGizmoBatch());
			controller.getGizmoBatch().end();
			Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);

			for (WorldObject e : GroupSelection.getInstance().getSelection()) {
				Object3D o = controller.getObject(e);
				if (o == null)
					continue;
				o.drawBoundaries(controller.getCameraController()
						.getCurrentCamera().combined, Color.ORANGE, 3);
			}

			controller.renderUI();

			controller.draw();
			// The selector receives delta scaled by 1000, so a 0.016 s frame passes 16.
			cameraViewSelector.draw(controller.getUiStage().getCamera(), 1000f * delta);

			AnimationManager.getInstance().animate(delta);

		} catch (Exception e) {
			// A failing frame is only printed, and the finally block still closes the batch so the
			// next frame can begin it again.
			e.printStackTrace();
		} finally {
			// the batch still holds a camera only if rendering aborted before end()
			if (controller.sceneBatch.getCamera() != null)
				controller.sceneBatch.end();
		}
	}

	@Override
	public void render(float delta) {
		
		// the walls drawn are those of the current scene, which a project opened or created replaces
		this.scene = projectService.getCurrentScene().get();
		// requireRefresh lets a scene change rebuild the controller's objects before this frame
		// draws them.
		if(scene.requireRefresh)
			controller.refresh();
		
		controller.getCameraController().handleKeyEvents();
		controller.getUiStage().act();

		
		// The clear colour is (1, 1, about 0.78), a pale yellow.
		Gdx.gl20.glClearColor(1, 1, 200f/ 255f, 1);

		// The coverage bit is OR-ed in only when the buffer format uses coverage sampling;
		// otherwise 0 leaves the mask unchanged.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT
				| (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV
						: 0));

		renderScene(delta);
		
		controller.getUiStage().draw();
	}

	@Override
	public void resize(int width, int height) {

		// The viewport is set to the new size in pixels, and update() recomputes the camera
		// matrices from it.
		Camera camera = controller.getCameraController().getCamera();
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		
		controller.onHide();
	}

	@Override
	public void dispose() {
		controller.dispose();
		if (frameBuffer != null)
			frameBuffer.dispose();
	}

	@Override
	public Room3DController getController() {
		return controller;
	}

	public void setController(Room3DController controller) {
		this.controller = controller;
	}

	@Override
	public Vector3 toWorldCoordiantes(Vector3 screenCoords) {
		return null;
	}

}
