/*
 * A singleton screen that shows one model, centred at the origin, under a perspective camera
 * turned by a CameraInputController. setRenderable posts the model building to the GL thread,
 * where show(Model) replaces the previous model, recentres the instance and places the camera to
 * fit it. The camera, shader and batch are created only in the first show(), so a model set before
 * then is framed when show() runs. render relies on show() having created them.
 */
package melrorio.screens.modelviewer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import dressing.model.DesignObject3D;
import dressing.model.Piece2D;

import melrorio.object3d.DesignModelFactory;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.PolygonBuilder;
import melrorio.shaders.SceneShader;

import java.io.File;

/** shows one model alone (a piece, or a library model file), turned with the mouse */
public class ViewerScreen extends ScreenAdapter {

	private static ViewerScreen screen;

	private PerspectiveCamera camera;
	private CameraInputController cameraController;
	private ModelBatch batch;
	private SceneShader shader;
	private Model model;
	private ModelInstance instance;

	public static synchronized ViewerScreen getScreen() {
		if (screen == null)
			screen = new ViewerScreen();
		return screen;
	}

	/** a Piece2D, a design object, a Model, or the path of a Wavefront OBJ file; the model is built on the GL thread */
	public void setRenderable(Object renderable) {
		// Building meshes needs the GL context, so the work runs on the render thread rather than
		// on the caller's thread.
		Gdx.app.postRunnable(() -> {
			Model newModel = null;
			if (renderable instanceof Piece2D piece) {
				ModelBuilder builder = new ModelBuilder();
				builder.begin();
				PolygonBuilder.createPiece3D(builder, DesignModelFactory.planche(piece, null));
				newModel = builder.end();
			} else if (renderable instanceof DesignObject3D design) {
				newModel = DesignModelFactory.getFactory().createModelFromVertices(new KitchenElement(design));
			} else if (renderable instanceof Model m) {
				newModel = m;
			} else if (renderable instanceof String path && new File(path).exists() && path.toLowerCase().endsWith(".obj")) {
				newModel = new ObjLoader().loadModel(Gdx.files.absolute(path));
			}
			if (newModel != null)
				show(newModel);
		});
	}

	private void show(Model newModel) {
		// The old model is disposed only when a different one replaces it, so passing the same
		// Model again, as show() does, keeps it alive.
		if (model != null && model != newModel)
			model.dispose();
		model = newModel;
		instance = new ModelInstance(model);
		BoundingBox box = instance.calculateBoundingBox(new BoundingBox());
		Vector3 center = box.getCenter(new Vector3());
		// Translating by minus the box centre puts the model's centre at the origin, where the
		// camera looks. For example, a box from (0,0,0) to (2,1,1) has centre (1,0.5,0.5) and is
		// moved by (-1,-0.5,-0.5).
		instance.transform.setToTranslation(center.scl(-1));
		if (camera != null) {
			// The distance is 1.5 times the box diagonal, at least 0.5. For dimensions (2,1,1) the
			// diagonal is about 2.45, so the distance is about 3.67, the camera sits near (2.2,
			// 1.47, 3.67), near is 0.037 and far is 36.7. The far/near ratio stays 1000 at any
			// size.
			float distance = Math.max(box.getDimensions(new Vector3()).len() * 1.5f, 0.5f);
			camera.position.set(distance * 0.6f, distance * 0.4f, distance);
			camera.lookAt(0, 0, 0);
			camera.near = distance / 100f;
			camera.far = distance * 10f;
			camera.update();
		}
	}

	@Override
	public void show() {
		if (camera == null) {
			camera = new PerspectiveCamera(50, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			camera.position.set(1, 1, 2);
			camera.lookAt(0, 0, 0);
			camera.update();
			shader = new SceneShader();
			shader.init();
			// Every renderable gets the one SceneShader. This provider's dispose does nothing, so
			// the shader is disposed separately in dispose().
			batch = new ModelBatch(new ShaderProvider() {
				@Override
				public Shader getShader(Renderable renderable) {
					return shader;
				}

				@Override
				public void dispose() {
				}
			});
			cameraController = new CameraInputController(camera);
			if (model != null)
				show(model);
		}
		// This is set on every show, not only the first, so the camera controller takes the input
		// again whenever the screen is shown.
		Gdx.input.setInputProcessor(cameraController);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.95f, 0.95f, 0.95f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		cameraController.update();
		if (instance == null)
			return;
		batch.begin(camera);
		batch.render(instance);
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		if (camera == null)
			return;
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}

	@Override
	public void dispose() {
		if (batch != null)
			batch.dispose();
		if (shader != null)
			shader.dispose();
		// This also disposes a Model that a caller handed in through setRenderable.
		if (model != null)
			model.dispose();
	}
}
