/*
 * Saves a Mold's mould, outline path, z, path transform, material and sharp flag for persistence,
 * then rebuilds a fresh Mold from them. from() copies the state out of a live Mold and returns
 * this for chaining, and get() constructs a new Mold from the held values.
 */
package dressing.model.persistence.dpos;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.gardaria.zaldalix.model.Mould;

import melrorio.object3d.Mold;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.List;

public class MoldDpo implements DPO<Mold> {
	private Mould mould;
	private List<Vector2> path;
	private float z;
	private Matrix4 pathTransform = new Matrix4();
	private PbrMaterial material;
	private boolean sharp;

	@Override
	public DPO<Mold> from(Mold entity) {
		this.mould = entity.getMould();
		// The list is copied so later edits to the entity's own list leave the saved path
		// unchanged; the Vector2 elements themselves are still shared.
		this.path = new ArrayList<>(entity.getPath());
		this.z = entity.getZ();
		// Kept by reference, not copied.
		this.pathTransform = entity.getPathTransform();
		this.material = entity.getMaterial();
		this.sharp = entity.isSharp();
		return this;
	}

	@Override
	public Mold get() {
		Mold mold = new Mold(this.mould, this.path);
		mold.setPathTransform(this.pathTransform);
		mold.setZ(this.z);
		mold.setMaterial(this.material);
		mold.setSharp(this.sharp);
		// Called after every setter, so create() runs with the restored values.
		mold.create();
		return mold;
	}

	public Mould getMould() {
		return mould;
	}

	public void setMould(Mould mould) {
		this.mould = mould;
	}

	public List<Vector2> getPath() {
		return path;
	}

	public void setPath(List<Vector2> path) {
		this.path = path;
	}

	public Matrix4 getPathTransform() {
		return pathTransform;
	}

	public void setPathTransform(Matrix4 pathTransform) {
		this.pathTransform = pathTransform;
	}

	public PbrMaterial getMaterial() {
		return material;
	}

	public void setMaterial(PbrMaterial material) {
		this.material = material;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

}
