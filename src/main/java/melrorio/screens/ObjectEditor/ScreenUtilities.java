package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.FloatBuffer;

/** screen to world helpers of the 3D views (GL thread only) */
public class ScreenUtilities {

	private static final FloatBuffer depth = BufferUtils.newFloatBuffer(1);

	/** the depth (0 near, 1 far) drawn at a pixel; y counted from the bottom */
	public static float getDepthFromBuffer(int x, int y) {
		depth.clear();
		Gdx.gl.glReadPixels(x, y, 1, 1, GL20.GL_DEPTH_COMPONENT, GL20.GL_FLOAT, depth);
		return depth.get(0);
	}

	/** the world point drawn under a screen position (y counted from the top) */
	public static Vector3 getRealWorldPoint(int screenX, int screenY, Camera camera) {
		float z = getDepthFromBuffer(screenX, Gdx.graphics.getHeight() - screenY);
		return camera.unproject(new Vector3(screenX, screenY, z));
	}

	/** the mouse position, y counted from the bottom */
	public static Vector2 getMouseLocation() {
		return new Vector2(Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY());
	}
}
