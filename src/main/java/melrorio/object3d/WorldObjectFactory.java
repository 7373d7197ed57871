package melrorio.object3d;

import com.badlogic.gdx.math.Vector3;

import dressing.model.DesignObject3D;
import dressing.model.types.PositionReferenceType;

import java.io.IOException;

import utils.EmfUtils;

/** makes the world objects placed in a scene */
public class WorldObjectFactory {

	public static final int FAMILY_OTHER = 0;
	public static final int FAMILY_BOTTOM = 1;
	public static final int FAMILY_COLUMN = 2;
	public static final int FAMILY_TOP = 3;

	private static WorldObjectFactory factory;

	public static WorldObjectFactory getFactory() {
		if (factory == null)
			factory = new WorldObjectFactory();
		return factory;
	}

	/** the design object's outer size, from mm to m */
	public static Vector3 size(DesignObject3D design) {
		return new Vector3((float) design.getLongeurext(), (float) design.getHauteurext(),
				(float) design.getProfondeurext()).scl(0.001f);
	}

	/** a cabinet of the design object's size (mm to m); its height above the floor is its altitude */
	public KitchenElement createObjectFromDefinition(DesignObject3D design) {
		KitchenElement element = new KitchenElement(design);
		Vector3 size = size(design);
		element.setRealWorldDimension(size);
		element.setRealWorldPosition(new Vector3(0, (float) design.getYpos() * 0.001f + size.y / 2, 0));
		return element;
	}

	/** a modeled object (library 3D model) described by the model's info */
	public ModeledObject createObjectFromModel(ObjectModel model) throws IOException {
		if (model == null)
			throw new IOException("no model");
		ModeledObject object = new ModeledObject(model);
		if (model.getModel() != null) {
			Object3D instance = new Object3D(model.getModel());
			object.setRealWorldDimension(instance.getDimension());
		}
		object.setRealWorldPosition(new Vector3(0, model.getInfo() != null ? model.getInfo().getElevation() : 0, 0));
		return object;
	}

	/** a modeled object from an instance built in the object editor, at the instance's place */
	public static WorldObject create(Object3D object) {
		ModeledObject worldObject = new ModeledObject(new ObjectModel(object.model, new ModelInfo()));
		worldObject.setRealWorldDimension(object.getDimension());
		worldObject.setRealWorldPosition(object.getPosition());
		worldObject.setName(object.model.nodes.size > 0 ? object.model.nodes.first().id : "object");
		return worldObject;
	}

	/** 1 bottom cabinet, 2 column, 3 wall (top) cabinet, 0 other */
	public static int getDesignFamily(KitchenElement element) {
		DesignObject3D design = element.getDesignObject();
		if (design == null || design.getMechanicDesignDefinition() == null)
			return FAMILY_OTHER;
		String type = EmfUtils.getDesignCaissonType(design).toUpperCase();
		if (type.contains("COLONNE"))
			return FAMILY_COLUMN;
		if (type.contains("HAUT"))
			return FAMILY_TOP;
		if (type.contains("BAS"))
			return FAMILY_BOTTOM;
		return EmfUtils.getDesignAltitudeReference(design) == PositionReferenceType.HAUT ? FAMILY_TOP : FAMILY_BOTTOM;
	}
}
