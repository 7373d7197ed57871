/*
 * Holds a kitchen scene's look: wall, floor, ceiling, worktop and plinth sizes, camera
 * sensitivity, plinth color, surface materials, textures and door handle. Listeners register
 * through a PropertyChangeSupport and are told only when set(other) copies a whole set of values
 * in; the single setters notify nobody. The support is transient, so after reading, initAfterRead
 * must restore it before set or removal is used. clone() builds a bare instance, fills it through
 * set(other), then swaps the shared materials for copies.
 */
package melrorio.scenes;

import com.badlogic.gdx.math.Vector3;

import dressing.ui.engine3d.SceneTexture;

import melrorio.object3d.DoorHandle;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** the appearance of a kitchen's scene: walls, floor, ceiling, worktop, plinth, default materials and handle (metres) */
public class ScenePreferences implements Cloneable {

	/**
	 * Transient, so it is not stored and can be null on a read instance until initAfterRead runs.
	 */
	private transient PropertyChangeSupport support = new PropertyChangeSupport(this);

	private float wallHeight = 2.6f;
	private float wallThickness = 0.1f;
	private float floorThickness = 0.02f;
	private float ceilingThickness = 0.02f;
	private float marbleThickness = 0.03f;
	private float plinthHeight = 0.1f;
	private float plinthThickness = 0.018f;
	private float WORLD_WIDTH = 10f;
	private float WORLD_HEIGHT = 10f;
	private int cameraSensitivity = 50;
	/**
	 * A grey by default; set(other) gives each instance its own vector, while setPlinthColor keeps
	 * the caller's vector as is.
	 */
	private Vector3 plinthColor = new Vector3(0.2f, 0.2f, 0.2f);
	private PbrMaterial wallMtl;
	private PbrMaterial floorMtl;
	private PbrMaterial ceilingMaterial;
	private PbrMaterial marbleMtl;
	private PbrMaterial facadeMtl;
	private PbrMaterial boxMtl;
	private PbrMaterial backMtl;
	private SceneTexture facadeTexture;
	private SceneTexture boxTexture;
	private SceneTexture backTexture;
	private SceneTexture ceilingTexture;
	private DoorHandle doorHandle;

	public ScenePreferences() {
		// Any instance built this way gets the default colored materials and a handle.
		this(true);
	}

	/** @param defaultMaterials gives every surface a plain colored material */
	public ScenePreferences(boolean defaultMaterials) {
		// With false, every material field and doorHandle stay null; clone() relies on this to
		// skip building defaults that set(other) would overwrite at once.
		if (defaultMaterials) {
			wallMtl = colored("Mur", 0.92f, 0.92f, 0.9f);
			floorMtl = colored("Sol", 0.7f, 0.65f, 0.6f);
			ceilingMaterial = colored("Plafond", 1f, 1f, 1f);
			marbleMtl = colored("Plan de travail", 0.3f, 0.3f, 0.32f);
			facadeMtl = colored("Facade", 0.95f, 0.95f, 0.95f);
			boxMtl = colored("Caisson", 0.9f, 0.9f, 0.9f);
			backMtl = colored("Fond", 0.85f, 0.85f, 0.85f);
			// Takes cpy() of the provider's default handle rather than the default itself.
			doorHandle = zaldalix.provider.FacadeHandleProvider.getInstance().getDefaultHandle().cpy();
		}
	}

	/**
	 * A material named after its surface with only its albedo set from r, g, b, e.g. 0.92, 0.92,
	 * 0.9 for the walls.
	 */
	private static PbrMaterial colored(String name, float r, float g, float b) {
		PbrMaterial material = new PbrMaterial(name);
		material.setAlbedo(new Vector3(r, g, b));
		return material;
	}

	/** copies every value of other into this one */
	public void set(ScenePreferences other) {
		wallHeight = other.wallHeight;
		wallThickness = other.wallThickness;
		floorThickness = other.floorThickness;
		ceilingThickness = other.ceilingThickness;
		marbleThickness = other.marbleThickness;
		plinthHeight = other.plinthHeight;
		plinthThickness = other.plinthThickness;
		WORLD_WIDTH = other.WORLD_WIDTH;
		WORLD_HEIGHT = other.WORLD_HEIGHT;
		cameraSensitivity = other.cameraSensitivity;
		// A null color stays null; otherwise this instance gets its own vector.
		plinthColor = other.plinthColor == null ? null : other.plinthColor.cpy();
		// Materials and textures are taken by reference, so both instances share them; clone()
		// replaces the materials afterwards but the textures stay shared.
		wallMtl = other.wallMtl;
		floorMtl = other.floorMtl;
		ceilingMaterial = other.ceilingMaterial;
		marbleMtl = other.marbleMtl;
		facadeMtl = other.facadeMtl;
		boxMtl = other.boxMtl;
		backMtl = other.backMtl;
		facadeTexture = other.facadeTexture;
		boxTexture = other.boxTexture;
		backTexture = other.backTexture;
		ceilingTexture = other.ceilingTexture;
		// The handle goes through cpy(); a null handle is carried as null.
		doorHandle = other.doorHandle == null ? null : other.doorHandle.cpy();
		// The old value is null, so PropertyChangeSupport always fires, since it skips only when
		// old and new are equal and non-null.
		support.firePropertyChange("preferences", null, this);
	}

	/** a copy with copied materials and handle */
	@Override
	public ScenePreferences clone() {
		ScenePreferences copy = new ScenePreferences(false);
		// This fires on the copy's own support, which has no listeners yet.
		copy.set(this);
		// Overwrites the references set(other) copied, so editing the copy's materials leaves this
		// instance's untouched.
		copy.wallMtl = cpy(wallMtl);
		copy.floorMtl = cpy(floorMtl);
		copy.ceilingMaterial = cpy(ceilingMaterial);
		copy.marbleMtl = cpy(marbleMtl);
		copy.facadeMtl = cpy(facadeMtl);
		copy.boxMtl = cpy(boxMtl);
		copy.backMtl = cpy(backMtl);
		return copy;
	}

	private static PbrMaterial cpy(PbrMaterial material) {
		return material == null ? null : material.cpy();
	}

	/** restores what reading does not: the listeners' support */
	public void initAfterRead() {
		// Leaves an existing support and its listeners in place, so calling it twice is harmless.
		if (support == null)
			support = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Restores the support first, so listeners can be added even to an instance read without
		// initAfterRead.
		initAfterRead();
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void dispose() {
		// getPropertyChangeListeners returns an array, so removing while looping over it leaves
		// none registered.
		for (PropertyChangeListener listener : support.getPropertyChangeListeners())
			support.removePropertyChangeListener(listener);
	}

	public float getWallHeight() {
		return wallHeight;
	}

	/**
	 * Like every single setter here, this changes the value without notifying listeners.
	 */
	public void setWallHeight(float wallHeight) {
		this.wallHeight = wallHeight;
	}

	public float getWallThickness() {
		return wallThickness;
	}

	public void setWallThickness(float wallThickness) {
		this.wallThickness = wallThickness;
	}

	public float getFloorThickness() {
		return floorThickness;
	}

	public void setFloorThickness(float floorThickness) {
		this.floorThickness = floorThickness;
	}

	public float getCeilingThickness() {
		return ceilingThickness;
	}

	public void setCeilingThickness(float ceilingThickness) {
		this.ceilingThickness = ceilingThickness;
	}

	public float getMarbleThickness() {
		return marbleThickness;
	}

	public void setMarbleThickness(float marbleThickness) {
		this.marbleThickness = marbleThickness;
	}

	public float getPlinthHeight() {
		return plinthHeight;
	}

	public void setPlinthHeight(float plinthHeight) {
		this.plinthHeight = plinthHeight;
	}

	public float getPlinthThickness() {
		return plinthThickness;
	}

	public void setPlinthThickness(float plinthThickness) {
		this.plinthThickness = plinthThickness;
	}

	public float getWORLD_WIDTH() {
		return WORLD_WIDTH;
	}

	public void setWORLD_WIDTH(float WORLD_WIDTH) {
		this.WORLD_WIDTH = WORLD_WIDTH;
	}

	public float getWORLD_HEIGHT() {
		return WORLD_HEIGHT;
	}

	public void setWORLD_HEIGHT(float WORLD_HEIGHT) {
		this.WORLD_HEIGHT = WORLD_HEIGHT;
	}

	public int getCameraSensitivity() {
		return cameraSensitivity;
	}

	public void setCameraSensitivity(int cameraSensitivity) {
		this.cameraSensitivity = cameraSensitivity;
	}

	public Vector3 getPlinthColor() {
		return plinthColor;
	}

	/**
	 * Stores the given vector itself, so later changes made by the caller show up here.
	 */
	public void setPlinthColor(Vector3 plinthColor) {
		this.plinthColor = plinthColor;
	}

	public PbrMaterial getWallMtl() {
		return wallMtl;
	}

	public void setWallMtl(PbrMaterial wallMtl) {
		this.wallMtl = wallMtl;
	}

	public PbrMaterial getFloorMtl() {
		return floorMtl;
	}

	public void setFloorMtl(PbrMaterial floorMtl) {
		this.floorMtl = floorMtl;
	}

	public PbrMaterial getCeilingMaterial() {
		return ceilingMaterial;
	}

	public void setCeilingMaterial(PbrMaterial ceilingMaterial) {
		this.ceilingMaterial = ceilingMaterial;
	}

	public PbrMaterial getMarbleMtl() {
		return marbleMtl;
	}

	public void setMarbleMtl(PbrMaterial marbleMtl) {
		this.marbleMtl = marbleMtl;
	}

	public PbrMaterial getFacadeMtl() {
		return facadeMtl;
	}

	public void setFacadeMtl(PbrMaterial facadeMtl) {
		this.facadeMtl = facadeMtl;
	}

	public PbrMaterial getBoxMtl() {
		return boxMtl;
	}

	public void setBoxMtl(PbrMaterial boxMtl) {
		this.boxMtl = boxMtl;
	}

	public PbrMaterial getBackMtl() {
		return backMtl;
	}

	public void setBackMtl(PbrMaterial backMtl) {
		this.backMtl = backMtl;
	}

	public void setFacadeTexture(SceneTexture facadeTexture) {
		this.facadeTexture = facadeTexture;
	}

	public void setBoxTexture(SceneTexture boxTexture) {
		this.boxTexture = boxTexture;
	}

	public void setBackTexture(SceneTexture backTexture) {
		this.backTexture = backTexture;
	}

	public SceneTexture getCeilingTexture() {
		return ceilingTexture;
	}

	public void setCeilingTexture(SceneTexture ceilingTexture) {
		this.ceilingTexture = ceilingTexture;
	}

	public DoorHandle getDoorHandle() {
		return doorHandle;
	}

	/**
	 * Stores the given handle itself, unlike set(other), which copies it with cpy().
	 */
	public void setDoorHandle(DoorHandle doorHandle) {
		this.doorHandle = doorHandle;
	}
}
