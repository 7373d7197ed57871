package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

/** a handle-less profile (Gola or J pull) running along the facades; its model is scaled to each facade */
public abstract class Profile extends DoorHandle {

	public Profile() {
		super();
		relativePosition = new int[] { 0, 1 };
	}

	/** the profile's cross-section extruded over one unit of length */
	protected abstract Model buildModel();

	public void createModel() {
		if (model == null)
			model = buildModel();
		BoundingBox box = model.calculateBoundingBox(new BoundingBox());
		dimension = box.getDimensions(new Vector3());
	}

	@Override
	public Model getModel() {
		if (model == null)
			createModel();
		return model;
	}
}
