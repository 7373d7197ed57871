/*
 * Captures a world object in a serializable form and rebuilds it. from records the concrete class
 * name as kind, plus identity, placement, properties and, when present, kitchen-element or
 * geometry details. get chooses the class from kind, and fill applies the saved values. Subclasses
 * such as LedDPO extend this round trip by overriding from, create and fill and calling the
 * superclass versions.
 */
package dressing.model.persistence.dpos;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.parametric_model.api.core.ParametricModel;

import dressing.mathutils.Vector4;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.GeometryObject;
import melrorio.object3d.GolaProfile;
import melrorio.object3d.JPullProfile;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.WorldObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import geometry.CompoundObject;

/** persistable form of a world object of the scene: its kind, identity, place, size and properties */
public class Object3D implements DPO<WorldObject> {

	/**
	 * Transient, so only the saved fields survive serialization; it links the form to the object
	 * it came from or last rebuilt.
	 */
	private transient WorldObject worldActor;

	private String kind;
	private String name;
	private String uuid;
	private String sceneId;
	private float[] position;
	private float[] dimension;
	private float rotation;
	private String objectType;
	private boolean hidden;
	/**
	 * A form built by the no-arg constructor and never filled rebuilds a movable object.
	 */
	private boolean moveable = true;
	private HashMap<String, String> properties = new HashMap<>();
	private String profile;
	private HashMap<String, DoorHandle> doorHandles;
	private HashMap<UUID, ParametricModel> facadeModels;
	private CompoundShapeDPO border;

	public Object3D() {
	}

	public Object3D(WorldObject worldObject) {
		from(worldObject);
	}

	@Override
	public Object3D from(WorldObject entity) {
		worldActor = entity;
		kind = entity.getClass().getSimpleName();
		name = entity.getName();
		uuid = entity.getUuid() == null ? null : entity.getUuid().toString();
		sceneId = entity.getSceneId() == null ? null : entity.getSceneId().toString();
		Vector3 p = entity.getRealWorldPosition();
		position = new float[] { p.x, p.y, p.z };
		Vector4 d = entity.getRealWorldDimension();
		// The dimension keeps all four components of the Vector4: x, y, z and w.
		dimension = new float[] { d.x, d.y, d.z, d.w };
		rotation = entity.getRotation();
		objectType = entity.getType() == null ? null : entity.getType().name();
		hidden = entity.isHidden();
		moveable = entity.isMoveable();
		// Keys and values are stored as strings through String.valueOf, so after fill the object's
		// properties hold strings whatever their original types.
		for (Map.Entry<Object, Object> e : entity.getProperties().entrySet())
			properties.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		if (entity instanceof KitchenElement element) {
			if (element.getProfile() != null)
				profile = element.getProfile() instanceof GolaProfile ? "GOLA" : "JPULL";
			doorHandles = new HashMap<>(element.getDoorHandles());
			facadeModels = new HashMap<>(element.getFacadeModels());
		}
		if (entity instanceof GeometryObject geometry && geometry.getGeometry() != null
				&& geometry.getGeometry().getBorder() != null)
			border = new CompoundShapeDPO().from(geometry.getGeometry().getBorder());
		return this;
	}

	/** the world object of this form: the one it was made from, or a new one rebuilt from it */
	public WorldObject getWorldActor() {
		if (worldActor == null)
			worldActor = get();
		return worldActor;
	}

	/** a new object of the saved kind, filled with the saved values */
	@Override
	public WorldObject get() {
		// Kinds not matched here, including a null kind, fall through to create, which subclasses
		// override; for example, LedDPO rebuilds a Led whatever the kind.
		WorldObject object = switch (kind == null ? "" : kind) {
			case "KitchenElement" -> new KitchenElement();
			case "GeometryObject" -> new GeometryObject();
			case "PlinthObject" -> new PlinthObject();
			default -> create();
		};
		fill(object);
		return object;
	}

	/** the object a subclass form rebuilds */
	protected WorldObject create() {
		return new WorldObject();
	}

	protected void fill(WorldObject object) {
		object.setName(name);
		if (uuid != null)
			object.setUuid(UUID.fromString(uuid));
		if (sceneId != null)
			object.setSceneId(UUID.fromString(sceneId));
		// The border is wrapped in a new CompoundObject only when the rebuilt object is a
		// GeometryObject.
		if (border != null && object instanceof GeometryObject geometry) {
			CompoundObject compound = new CompoundObject();
			compound.setBorder(border.get());
			geometry.setGeometry(compound);
		}
		if (position != null)
			object.setRealWorldPosition(new Vector3(position[0], position[1], position[2]));
		if (dimension != null)
			object.setRealWorldDimension(new Vector4(dimension[0], dimension[1], dimension[2], dimension[3]));
		object.setRotation(rotation);
		// valueOf throws IllegalArgumentException if the saved name no longer matches an
		// ObjectType constant.
		if (objectType != null)
			object.setType(WorldObject.ObjectType.valueOf(objectType));
		object.setHidden(hidden);
		object.setMoveable(moveable);
		// Properties are added to whatever the new object already holds, replacing any equal keys.
		object.getProperties().putAll(properties);
		if (object instanceof KitchenElement element) {
			if (profile != null)
				element.setProfile(profile.equals("GOLA") ? new GolaProfile() : new JPullProfile());
			if (doorHandles != null)
				element.getDoorHandles().putAll(doorHandles);
			if (facadeModels != null)
				facadeModels.forEach(element::addFacadeConfiguration);
		}
		// The rebuilt object is flagged for refresh and becomes this form's world actor, so
		// getWorldActor then returns it.
		object.setRequireRefrech(true);
		worldActor = object;
	}
}
