/*
 * Saves a Wall's thickness, height and material on top of the Object3D fields. from copies them
 * out of a wall. create supplies a blank Wall, fill runs the Object3D fill first and then sets
 * these fields, and get casts the inherited result to Wall.
 */
package dressing.model.persistence.dpos;

import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;

public class WallDPO extends Object3D {

	private float thickness;
	private float height;
	private PbrMaterialDPO material;

	public WallDPO() {
	}

	public WallDPO(Wall wall) {
		from(wall);
	}

	@Override
	public WallDPO from(WorldObject entity) {
		super.from(entity);
		Wall wall = (Wall) entity;
		thickness = wall.getThickness();
		height = wall.getHeight();
		material = new PbrMaterialDPO().from(wall.getMaterial());
		return this;
	}

	@Override
	protected WorldObject create() {
		return new Wall();
	}

	@Override
	protected void fill(WorldObject object) {
		super.fill(object);
		Wall wall = (Wall) object;
		wall.setThickness(thickness);
		wall.setHeight(height);
		// A null material, for example one absent from the saved data, leaves the rebuilt wall's
		// default material unchanged.
		if (material != null)
			wall.setMaterial(material.get());
	}

	@Override
	public Wall get() {
		return (Wall) super.get();
	}
}
