package dressing.model.persistence.dpos;

import melrorio.object3d.Led;
import melrorio.object3d.WorldObject;

import geometry.CompoundObject;

public class LedDPO extends Object3D {

	private float height;
	private float thickness;

	@Override
	public LedDPO from(WorldObject entity) {
		super.from(entity);
		height = ((Led) entity).getHeight();
		thickness = ((Led) entity).getThickness();
		return this;
	}

	@Override
	protected WorldObject create() {
		return new Led(new CompoundObject());
	}

	@Override
	protected void fill(WorldObject object) {
		super.fill(object);
		((Led) object).setHeight(height);
		((Led) object).setThickness(thickness);
	}
}
