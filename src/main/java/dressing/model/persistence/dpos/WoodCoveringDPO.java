/*
 * Saves a WoodCovering's band and extrusion sizes, its spaced flag and its material on top of the
 * Object3D fields. The three sizes go into the constructor in create. The spaced flag and the
 * material are applied later in fill, after the Object3D fill.
 */
package dressing.model.persistence.dpos;

import melrorio.fabs3d.WoodCovering;
import melrorio.object3d.WorldObject;

public class WoodCoveringDPO extends Object3D {

	private float bandWidth;
	private float extrusionWidth;
	private float extrusionDepth;
	private boolean spaced;
	private PbrMaterialDPO material;

	public WoodCoveringDPO() {
	}

	public WoodCoveringDPO(WoodCovering covering) {
		from(covering);
	}

	@Override
	public WoodCoveringDPO from(WorldObject entity) {
		super.from(entity);
		WoodCovering covering = (WoodCovering) entity;
		bandWidth = covering.getBandWidth();
		extrusionWidth = covering.getExtrusionWidth();
		extrusionDepth = covering.getExtrusionDepth();
		spaced = covering.isSpaced();
		// A covering without a material is saved with a null material, and fill then skips
		// setMaterial.
		material = covering.getMaterial() == null ? null : new PbrMaterialDPO().from(covering.getMaterial());
		return this;
	}

	@Override
	protected WorldObject create() {
		// The sizes must already be set, by from or by loading, because they are passed to the
		// constructor and fill does not set them again.
		return new WoodCovering(bandWidth, extrusionWidth, extrusionDepth);
	}

	@Override
	protected void fill(WorldObject object) {
		super.fill(object);
		WoodCovering covering = (WoodCovering) object;
		covering.setSpaced(spaced);
		if (material != null)
			covering.setMaterial(material.get());
	}
}
