/*
 * Base scene object holding a name, a real-world position, a four-component dimension, a rotation
 * in degrees, an optional model and a Properties bag from which the constraint and light-source
 * flags are read. Identity rests on uuid and sceneID: equals and hashCode use only those, and
 * clone keeps both, so a clone equals its original. Several values are created on first access:
 * dimension, position, properties, and the ContainerBox that getSurface takes faces from. Listener
 * management goes through a PropertyChangeSupport whose event source is the object itself.
 */
package melrorio.object3d;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import dressing.mathutils.Direction;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Surface;
import dressing.mathutils.Vector4;
import dressing.model.Copyable;

import melrorio.scenes.Scene;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

public class WorldObject implements Copyable, Disposable {
	
	protected String name;
	/**
	 * x is the plain width used by getActiveWidth, while z and w are compared when activeWidth is
	 * set; setRealWorldDimension(Vector3) writes only x, y and z.
	 */
	protected Vector4 realWorldDimension;	
	protected Vector3 realWorldPosition;
	protected ObjectModel  model;
	protected ObjectType type;
	/**
	 * Together with sceneID this is the object's identity for equals and hashCode.
	 */
	protected UUID uuid;
	
	protected UUID sceneID;
	protected transient boolean isSelected;
	protected float rotation;
	
	/**
	 * isConstraint and isLightSource read flags from here; values may be Boolean or String.
	 */
	protected Properties properties = new Properties();
		
	protected Direction selectedSurface;
	public ContainerBox containerBox;
	protected ArrayList<Surface> surfaces = new ArrayList<>();
    /**
     * Starts true, so a new object counts as needing a rebuild until something clears it.
     */
    protected boolean requireRefrech = true;
    
	protected transient boolean moveable = true;
	public transient boolean drawInnerQuotations = false;
	public transient boolean drawOuterQuotation = false;
	public transient boolean hidden = false;
	/**
	 * Written by setConstraint but not read by isConstraint, which looks in properties instead.
	 */
	public boolean constraint = false;
	
	public boolean activeWidth = false;
	
	private ArrayList<Vector3> vertices;
	
	public Object userData;
	
	protected transient Scene scene;
	
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	public  WorldObject() {
		properties = new Properties();
		moveable = true;
	} 
	
	/**
	 * Creates the box once, then recomputes it on every call.
	 */
	public void calculateBounds() {
		if (containerBox == null)
			containerBox = new ContainerBox(this);
		containerBox.update();
	}
	
	
	@Override
	public WorldObject clone() {
		WorldObject clone = null;
		if (model != null) {
			try {
				clone = WorldObjectFactory.getFactory().createObjectFromModel(model.clone());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			clone = new WorldObject();
		}
		
		clone.setRealWorldDimension(this.getRealWorldDimension().cpy());
		clone.setRealWorldPosition(getRealWorldPosition().cpy());
		// Keeps the factory's model when it set one; otherwise shares this object's model
		// instance.
		if (clone.getModel() == null)
			clone.setModel(this.getModel());
		clone.setUuid(this.getUuid());
		clone.setSceneId(this.getSceneId());
		return clone;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Never returns null; a missing name reads as "undefined".
		if (name != null)
		return name;
		else 
			return "undefined";
		}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the realWorldDimension
	 */
	public Vector4 getRealWorldDimension() {
		// Created on demand, so this getter never returns null.
		if (realWorldDimension == null)
			realWorldDimension = new Vector4();
		return realWorldDimension;
	}

	/**
	 * @param realWorldDimension the realWorldDimension to set
	 */
	public void setRealWorldDimension(Vector4 realWorldDimension) {
		this.realWorldDimension = realWorldDimension;
	}
	
	/**
	 * Copies only x, y and z into the existing Vector4, keeping its w; a fresh Vector4 is made
	 * first if none exists.
	 */
	public void setRealWorldDimension(Vector3 realWorldDimension) {
		if (this.realWorldDimension == null)
			this.realWorldDimension = new Vector4();
		this.realWorldDimension.x = realWorldDimension.x;
		this.realWorldDimension.y = realWorldDimension.y;
		this.realWorldDimension.z = realWorldDimension.z;		
	}

	/**
	 * @return the realWorldPosition
	 */
	public Vector3 getRealWorldPosition() {
		if (realWorldPosition == null)
			realWorldPosition = new Vector3();
		return realWorldPosition;
	}
	
	/**
	 * @param realWorldPosition the realWorldPosition to set
	 */
	public void setRealWorldPosition(Vector3 realWorldPosition) {
		this.realWorldPosition = realWorldPosition;
	}

	/**
	 * @return the model
	 */
	public ObjectModel getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(ObjectModel model) {
		this.model = model;
	}

	/**
	 * @return the type
	 */
	public ObjectType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(ObjectType type) {
		this.type = type;
	}

	
	/**
	 * @return the uuid
	 */
	public UUID getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * @return the moveable
	 */
	public boolean isMoveable() {
		return moveable;
	}
	/**
	 * @param moveable the moveable to set
	 */
	public void setMoveable(boolean moveable) {
		this.moveable = moveable;
	}

	/**
	 * @return the rotation
	 */
	public float getRotation() {
		return rotation;
	}

	/**
	 * @param rotation the rotation to set
	 */
	public void setRotation(float rotation) {
		// Adding 360 before % maps inputs from -360 upward into [0, 360): -90 becomes 270 and 370
		// becomes 10. Java's % keeps the sign, so inputs below -360 stay negative; for example,
		// -450 gives -90. A change of 0.01 degrees or less is ignored.
		float rot = (rotation + 360) % 360;
		if (Math.abs(rot - this.rotation) > 0.01f)
			this.rotation = rot;
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		if (properties == null)
			properties = new Properties();
		return properties;
	}

	/**
	 * @return the selectedSurface
	 */
	public Direction getSelectedSurface() {
		return selectedSurface;
	}

	/**
	 * @param selectedSurface the selectedSurface to set
	 */
	public void setSelectedSurface(Direction selectedSurface) {
		this.selectedSurface = selectedSurface;
	}

	/**
	 * @param surfaces the surfaces to set
	 */
	public void setSurfaces(ArrayList<Surface> surfaces) {
		this.surfaces = surfaces;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public <T extends dressing.model.persistence.dpos.Object3D >T toDPO() {
		return (T) new dressing.model.persistence.dpos.Object3D(this);
	}

	public boolean isDrawInnerQuotations() {
		return drawInnerQuotations;
	}

	public void setDrawInnerQuotations(boolean drawInnerQuotations) {
		this.drawInnerQuotations = drawInnerQuotations;
	}
	
	public float getActiveWidth() {
		// With activeWidth the larger of z and w is used, otherwise x. realWorldDimension is read
		// directly here, so it must already exist. The NaN start value is always overwritten.
		float width = Float.NaN;
		if (activeWidth) {
			width =  Math.max(realWorldDimension.z, realWorldDimension.w);
		} else {
			width= realWorldDimension.x;
		}
		return width;
	}

	public void setActiveWidth(boolean activeWidth) {
		this.activeWidth = activeWidth;
	}

	public ContainerBox getContainerBox() {
		// Builds only when missing; an existing box is returned without update, unlike
		// calculateBounds.
		if (containerBox == null)
			calculateBounds();
		return containerBox;
	}

	public boolean isDrawOuterQuotation() {
		return drawOuterQuotation;
	}

	public void setDrawOuterQuotation(boolean drawOuterQuotation) {
		this.drawOuterQuotation = drawOuterQuotation;
	}
	
	/**
	 * Add PropertyChangeListener.
	 *
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Add PropertyChangeListener for a specific property.
	 *
	 * @param propertyName
	 * @param listener
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Remove PropertyChangeListener.
	 *
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Remove PropertyChangeListener for a specific property.
	 *
	 * @param propertyName
	 * @param listener
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Fire PropertyChangeListener.
	 *
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {

		// PropertyChangeSupport sends no event when oldValue and newValue are equal and non-null.
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);

	}

	
	public PropertyChangeListener[] getListeners() {
		if (propertyChangeSupport == null)
			return null;
		return propertyChangeSupport.getPropertyChangeListeners();
	}

	public void removeAllLsteners() {
		// getPropertyChangeListeners returns a new array, so removing entries while looping over
		// it does not disturb the loop.
		PropertyChangeListener[] listeners = getListeners();
		if (listeners == null)
			return;
		for (PropertyChangeListener listener : listeners ){
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	public ArrayList<Surface> getSurfaces() {
		return surfaces;
	}

	public Surface getSurface(Direction direction) {
		Surface surface = null;
		
		// TOP maps to the box's right, LEFT to its back, BOTTOM to its left, and any other
		// direction to its face; getContainerBox builds the box first if needed.
		switch (direction) {
			case TOP:
				surface = getContainerBox().getRight();
			break;
			case LEFT:
				surface = getContainerBox().getBack();
			break;
			case BOTTOM:
				surface = getContainerBox().getLeft();
			break;
			default:
				surface = getContainerBox().getFace();
			break;
		}
		
		return surface;
	}

	
	/**
	 * Linear scan that skips this object and entries without a position. Because the start value
	 * is 10000000, objects at that distance or farther are never chosen, and null is returned for
	 * an empty list or when nothing qualifies.
	 */
	public WorldObject getClosest(ArrayList<WorldObject> wallObjects) {
		WorldObject wallObject = null;
		float distance = 10000000;
		for(WorldObject obj: wallObjects) {
			if (obj == this)
				continue;
			if (obj.getRealWorldPosition() == null)
				continue;
			float newDistance = getRealWorldPosition().dst(obj.getRealWorldPosition());
			if (newDistance < distance) {
				wallObject = obj;
				distance = newDistance;
			}
		}
		return wallObject;
	}


	public <T extends Object2D> T create2DObject () {
		return (T) new Object2D(this);
	}

	/**
	 * @return the vertices
	 */
	public ArrayList<Vector3> getVertices() {
		return vertices;
	}
	
	public UUID getSceneId() {
		return sceneID;
	}
	
	public void setSceneId(UUID sceneId) {
		this.sceneID  = sceneId;
	}
	
	public void calculatePropertiesFromVertices() {
		// The vertices list must be set before this call. rotation is assigned 0 directly,
		// bypassing setRotation's threshold.
		realWorldPosition = MathUtilities.calculateCenter(this.vertices);
		realWorldDimension = MathUtilities.calculateContainerBoxDimension(this.vertices);
		rotation = 0f;
	}

	public boolean isConstraint() {
		// Reads the "constraint" property. A String is parsed, so only "true" in any letter case
		// gives true, and a Boolean is unboxed. Any other value type makes the cast throw
		// ClassCastException.
		Object isConstraint = properties.getOrDefault("constraint", false);
		if (isConstraint instanceof String) {
			return Boolean.parseBoolean((String) isConstraint);
		} else {
			return (boolean) isConstraint;
		}
	}

	public void setConstraint(boolean constraint) {
		this.constraint = constraint;
	}

	
	public Vector4 getObjectDimention() {
		// Returns cpy() of the dimension; unlike getRealWorldDimension it does not create a
		// missing one.
		return this.realWorldDimension.cpy();
	}

	@Override
	public WorldObject copy() {
		// Returns a new, empty WorldObject; none of this object's state is carried over.
		return new WorldObject();
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public boolean isRequireRefrech() {
		return requireRefrech;
	}

	public void setRequireRefrech(boolean requireRefrech) {
		this.requireRefrech = requireRefrech;
	}
	
	
	public boolean isLightSource() {
		Object lightValue = properties.getOrDefault("is_light_src", false);
		// Same String-or-Boolean rule as isConstraint, for the "is_light_src" key.
		return lightValue instanceof String ? Boolean.parseBoolean((String) lightValue) : (boolean) lightValue;
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}
	
	public static enum ObjectType { DEFINED, MODELED, POLY, MOLDED}

	
	
	@Override
	public void dispose() {

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields that equals compares, so equal objects share a hash.
		result = prime * result + ((sceneID == null) ? 0 : sceneID.hashCode());
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain WorldObject with the same
		// ids.
		if (getClass() != obj.getClass())
			return false;
		WorldObject other = (WorldObject) obj;
		if (sceneID == null) {
			if (other.sceneID != null)
				return false;
		} else if (!sceneID.equals(other.sceneID))
			return false;
		// A null uuid never equals another instance, even one whose uuid is also null; only the
		// same reference matches, through the first check.
		if (uuid == null)
			return false;
		else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "WorldObject [name=" + name + ", realWorldDimension=" + realWorldDimension + ", realWorldPosition="
				+ realWorldPosition + ", type=" + type + ", uuid=" + uuid + ", rotation=" + rotation + ", vertices="
				+ vertices + "]";
	}

	

}
