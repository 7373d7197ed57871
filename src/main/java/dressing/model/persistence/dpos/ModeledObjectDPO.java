package dressing.model.persistence.dpos;

import melrorio.object3d.ModeledObject;
import melrorio.object3d.WorldObject;

/** a library model placed in the scene: the model is found again by its uuid */
public class ModeledObjectDPO extends Object3D {

	@Override
	protected WorldObject create() {
		return new ModeledObject();
	}
}
