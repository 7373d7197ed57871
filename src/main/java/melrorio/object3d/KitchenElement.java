package melrorio.object3d;

import com.gardaria.zaldalix.parametric_model.api.core.ParametricModel;

import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.MechanicDesignCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;

import param.MechanicDesign;

/** a cabinet placed in the room, bound to its design object (Space3D) by its uuid */
public class KitchenElement extends WorldObject {

	private transient DesignObject3D designObject;
	/** handle of each facade, by facade name */
	private HashMap<String, DoorHandle> doorHandles = new HashMap<>();
	/** parametric model chosen for each facade, by facade id */
	private HashMap<UUID, ParametricModel> facadeModels = new HashMap<>();
	private Profile profile;

	public KitchenElement() {
		super();
		setType(ObjectType.DEFINED);
	}

	public KitchenElement(DesignObject3D designObject) {
		this();
		setDesignObject(designObject);
	}

	/** the design object; after a reload it is found again in the scene's kitchen by uuid */
	public DesignObject3D getDesignObject() {
		if (uuid != null && scene != null && scene.getKitchen() != null) {
			Kitchen kitchen = scene.getKitchen();
			if (designObject == null || !kitchen.containsElement(designObject)) {
				DesignObject3D found = kitchen.getElement(uuid);
				if (found == null) {
					// a reopened kitchen rebuilds its designs under new ids, in the order the cabinets were placed
					List<WorldObject> placed = scene.getSceneObjects().stream().filter(o -> o instanceof KitchenElement)
							.toList();
					int index = placed.indexOf(this);
					if (index >= 0 && index < kitchen.getElements().size()) {
						found = kitchen.getElements().get(index);
						setUuid(found.getID());
					}
				}
				if (found != null)
					designObject = found;
			}
		}
		return designObject;
	}

	public void setDesignObject(DesignObject3D designObject) {
		this.designObject = designObject;
		if (designObject != null) {
			setUuid(designObject.getID());
			setName(designObject.getName());
		}
		setRequireRefrech(true);
	}

	public MechanicDesign getMechanicDesign() {
		DesignObject3D design = getDesignObject();
		return design == null ? null : design.getMechanicDesignDefinition();
	}

	public HashMap<String, DoorHandle> getDoorHandles() {
		return doorHandles;
	}

	/** the handle of a facade, a copy of the scene's default handle the first time */
	public DoorHandle getDoorHandle(String facadeName) {
		DoorHandle handle = doorHandles.get(facadeName);
		if (handle == null) {
			DoorHandle model = scene != null ? scene.getPreferences().getDoorHandle() : null;
			if (model == null)
				model = zaldalix.provider.FacadeHandleProvider.getInstance().getDefaultHandle();
			handle = model.cpy();
			doorHandles.put(facadeName, handle);
		}
		return handle;
	}

	public ParametricModel getFacadeModel(UUID facadeId) {
		return facadeModels.get(facadeId);
	}

	public void addFacadeConfiguration(UUID facadeId, ParametricModel model) {
		facadeModels.put(facadeId, model);
		setRequireRefrech(true);
	}

	public Map<UUID, ParametricModel> getFacadeModels() {
		return facadeModels;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
		setRequireRefrech(true);
	}

	@Override
	public KitchenElement clone() {
		KitchenElement clone = new KitchenElement(designObject);
		clone.setRealWorldDimension(getRealWorldDimension().cpy());
		clone.setRealWorldPosition(getRealWorldPosition().cpy());
		clone.setRotation(getRotation());
		clone.setSceneId(getSceneId());
		clone.setProfile(profile);
		clone.doorHandles.putAll(doorHandles);
		clone.facadeModels.putAll(facadeModels);
		return clone;
	}

	@Override
	public KitchenElement copy() {
		KitchenElement copy = clone();
		copy.setSceneId(null);
		// a pasted cabinet is built again from a copy of its design: the scene adds it to the kitchen as a cabinet of its own
		MechanicDesign design = getMechanicDesign();
		if (design != null) {
			try {
				copy.setDesignObject(MechanicDesignCreator.getInstance().constructObject(EcoreUtil.copy(design)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return copy;
	}
}
