package melrorio.Commun;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector3;

/** a screen of the room views: it is driven by a screen controller holding its actors */
public abstract class AbstractScreen implements Screen {

	@SuppressWarnings("rawtypes")
	public abstract ScreenController getController();

	/** the world point of a screen position */
	public abstract Vector3 toWorldCoordiantes(Vector3 screenCoords);
}
