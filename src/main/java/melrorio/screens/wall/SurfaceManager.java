package melrorio.screens.wall;

import com.badlogic.gdx.utils.Array;

import melrorio.object3d.Object2D;

/** the objects set on a wall surface, kept in order along the surface (left to right) */
public class SurfaceManager {

	private final Array<Object2D> objects = new Array<>();

	public SurfaceManager() {
	}

	public SurfaceManager(SurfaceController controller) {
		update(controller);
	}

	/** takes the objects the controller has attached to its surface */
	public void update(SurfaceController controller) {
		objects.clear();
		for (Object2D object : controller.getAttachedActors())
			addActor(object);
	}

	public void addActor(Object2D object) {
		if (objects.contains(object, true))
			return;
		int index = 0;
		while (index < objects.size && objects.get(index).getX() <= object.getX())
			index++;
		objects.insert(index, object);
	}

	public void removeActor(Object2D object) {
		objects.removeValue(object, true);
	}
}
