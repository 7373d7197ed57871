package dressing.model.persistence.dpos;

import melrorio.object3d.Led;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.WorldObject;

import geometry.CompoundObject;

/** persistable form of a LED strip or a plinth: a world object's form with its height and thickness */
public class LedDPO extends Object3D {

	private float height;
	private float thickness;

	@Override
	public LedDPO from(WorldObject entity) {
		super.from(entity);
		height = ((PlinthObject) entity).getHeight();
		thickness = ((PlinthObject) entity).getThickness();
		return this;
	}

	@Override
	protected WorldObject create() {
		return new Led(new CompoundObject());
	}

	@Override
	protected void fill(WorldObject object) {
		super.fill(object);
		((PlinthObject) object).setHeight(height);
		((PlinthObject) object).setThickness(thickness);
	}
}
