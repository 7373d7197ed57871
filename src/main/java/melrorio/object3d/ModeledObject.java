/*
 * Wraps an ObjectModel as a world object. Setting a model copies its name, properties, uuid,
 * constraint flag and movability from the model's info. getModel loads the model by uuid when none
 * is set yet. clone builds a new object through the factory with its own scene id, while copy
 * shares the same model instance.
 */
package melrorio.object3d;

import dressing.model.ModelProvider;
import dressing.model.persistence.dpos.ModeledObjectDPO;
import dressing.model.persistence.mappers.Persistable;

import java.io.IOException;
import java.util.UUID;

@Persistable(persistableForm = ModeledObjectDPO.class)
public class ModeledObject extends WorldObject {

	public ModeledObject() {
		super();
		type = ObjectType.MODELED;
	}

	public ModeledObject(ObjectModel model) {
		// this() sets the MODELED type before setModel copies the model's info.
		this();
		setModel(model);
	}

	@Override
	public ObjectModel getModel() {
		// Loads the model by uuid on first access; a failure is printed and null is returned.
		if (model == null && uuid != null) {
			try {
				this.setModel(ModelProvider.get3DObjectModel(uuid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	public void initFromModelInfo() {
		if (model == null || model.getInfo() == null) {
			return;
		}
		ModelInfo info = model.getInfo();
		try {
			setProperties(info.getProperties());
			setName(info.getName());
			// A missing constraint property counts as false; an isStatic value of "true" makes the
			// object immovable.
			setConstraint(Boolean.valueOf(info.getProperties().getProperty("constraint", "false")));
			setUuid(info.getUuid());
			setMoveable(!Boolean.valueOf((String) getProperties().getOrDefault("isStatic", "false")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setModel(ObjectModel model) {
		this.model = model;
		initFromModelInfo();
	}

	public float getElevation() {
		return getModel().getInfo().getElevation();
	}

	@Override
	public ModeledObject clone() {
		ModeledObject clone = null;
		if (model != null) {
			try {
				clone = WorldObjectFactory.getFactory().createObjectFromModel(model.clone());
			} catch (IOException e) {
				e.printStackTrace();
				clone = new ModeledObject();
			}
		} else {
			clone = new ModeledObject();
		}

		// Dimension and position are copied, and the model is replaced with a fresh clone. The
		// uuid is kept, but a random sceneId makes the scene treat the clone as a separate
		// instance.
		clone.setRealWorldDimension(getRealWorldDimension().cpy());
		clone.setRealWorldPosition(getRealWorldPosition().cpy());
		if (getModel() != null) {
			clone.setModel(getModel().clone());
		}
		clone.setUuid(getUuid());
		clone.setSceneId(UUID.randomUUID());
		return clone;
	}

	@Override
	public WorldObject copy() {
		ModeledObject copie = new ModeledObject(getModel());
		copie.setRealWorldDimension(getRealWorldDimension().xyz());
		return copie;
	}

}
