/*
 * Renders objects into an off-screen frame buffer and reads the result back as a Pixmap, the rows
 * flipped into image order. Every renderable is drawn with the one scene shader owned here. The
 * cabinet overload places the element at the origin, frames it with an orthographic camera and
 * returns the image; the caller owns the Pixmap.
 */
package melrorio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ScreenUtils;

import dressing.mathutils.Vector4;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.Object3D;
import melrorio.object3d.Object3DFactory;
import melrorio.shaders.SceneShader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** renders objects off screen into an image (GL thread only) */
public class ModelViewer implements Disposable {

	private final int width, height;
	private final FrameBuffer frameBuffer;
	private final SceneShader shader = new SceneShader();
	private final ModelBatch batch;

	/** @param resolution width in pixels; @param aspect width / height */
	public ModelViewer(int resolution, float aspect) {
		width = resolution;
		// For example resolution 400 and aspect 1.6 give height 250; never below 1 pixel.
		height = Math.max(1, Math.round(resolution / aspect));
		// With a depth buffer, so the faces of a cabinet hide each other correctly.
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, true);
		shader.init();
		// The same shader serves every renderable; the provider's dispose is empty because dispose
		// below frees the shader.
		batch = new ModelBatch(new ShaderProvider() {
			@Override
			public Shader getShader(Renderable renderable) {
				return shader;
			}

			@Override
			public void dispose() {
			}
		});
	}

	public FrameBuffer getFrameBuffer() {
		return frameBuffer;
	}

	public Pixmap render(ArrayList<Object3D> objects, OrthographicCamera camera) {
		return render(objects, camera, Color.WHITE);
	}

	/** a view of a cabinet from the front-right, the camera framing a box of the given size around it */
	public Pixmap render(KitchenElement element, Vector3 box, Vector4 background) {
		// Mutates the given element: its bottom rests on y = 0 at the origin, unrotated.
		element.setRealWorldPosition(new Vector3(0, element.getRealWorldDimension().y / 2, 0));
		element.setRotation(0);
		Object3D object = Object3DFactory.create3DObject(element);
		object.updatePosition();
		Vector3 center = new Vector3(0, element.getRealWorldDimension().y / 2, 0);
		// The box height is scaled by width/height so it fits vertically too; e.g. 400x200 pixels
		// and a box of 0.6 x 0.8 x 0.5 give 1.6, hence a view of 1.92 by 0.96.
		float extent = Math.max(box.x, Math.max(box.y * width / (float) height, box.z));
		OrthographicCamera camera = new OrthographicCamera(extent * 1.2f, extent * 1.2f * height / width);
		// Ten units away, inside the near and far planes of 0.1 and 30.
		camera.position.set(center).add(new Vector3(1, 0.6f, 1.6f).nor().scl(10));
		camera.near = 0.1f;
		camera.far = 30f;
		camera.lookAt(center);
		camera.update();
		ArrayList<Object3D> objects = new ArrayList<>();
		objects.add(object);
		Pixmap pixmap = render(objects, camera, new Color(background.x, background.y, background.z, background.w));
		// The model exists only for this image, so it is freed right after reading the pixels.
		object.model.dispose();
		return pixmap;
	}

	private Pixmap render(List<Object3D> objects, Camera camera, Color background) {
		frameBuffer.begin();
		Gdx.gl.glViewport(0, 0, width, height);
		Gdx.gl.glClearColor(background.r, background.g, background.b, background.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		batch.begin(camera);
		for (Object3D object : objects)
			object.render(batch);
		batch.end();
		// Read while the frame buffer is still bound, before end.
		Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, width, height);
		frameBuffer.end();
		flip(pixmap);
		return pixmap;
	}

	/** GL rows go bottom-up, image rows top-down */
	private static void flip(Pixmap pixmap) {
		ByteBuffer pixels = pixmap.getPixels();
		int rowSize = pixmap.getWidth() * 4;
		byte[] top = new byte[rowSize], bottom = new byte[rowSize];
		// Swaps row y with its mirror; an odd middle row stays in place.
		for (int y = 0; y < pixmap.getHeight() / 2; y++) {
			int opposite = pixmap.getHeight() - 1 - y;
			pixels.position(y * rowSize);
			pixels.get(top);
			pixels.position(opposite * rowSize);
			pixels.get(bottom);
			pixels.position(y * rowSize);
			pixels.put(bottom);
			pixels.position(opposite * rowSize);
			pixels.put(top);
		}
		// Rewinds the buffer so later readers start at the first pixel.
		pixels.position(0);
	}

	@Override
	public void dispose() {
		batch.dispose();
		shader.dispose();
		frameBuffer.dispose();
	}
}
