package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.model.Mould;

import dressing.mathutils.MathUtilities;
import dressing.model.persistence.dpos.MoldDpo;
import dressing.model.persistence.mappers.Persistable;

import melrorio.shaders.PbrMaterial;

import geometry.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Sweeps a 2D mould profile along a 2D path placed on the plane z and moved into 3D by
 * pathTransform, giving a molded world object. create normalises the profile, builds either a
 * sharp-cornered or a spline-smoothed SweptVolume, and posts model building to the application
 * thread. Only once that runnable runs are the model, position and dimension set, so callers
 * should set the mould, path, z, pathTransform, sharp and material before calling create.
 */
@Persistable(persistableForm = MoldDpo.class)
public class Mold extends WorldObject {

	private Mould mould;
	private List<Vector2> path;
	private float z;// The mould path lies on this plane
	private final Matrix4 pathTransform = new Matrix4();
	private PbrMaterial material;

	private transient SweptVolume volume;
	private boolean sharp;

	public Mold(Mould mould, List<Vector2> path) {
		super();
		type = ObjectType.MOLDED;
		this.mould = mould;
		this.path = path;
	}

	public void create() {
		Vector2[] mouldBounds = MathUtilities.getBoundariesPlane(mould.getPoints());
		List<Vector2> mouldPoints = mould.getPoints();
		// The profile points are shifted by sub so the corner at mouldBounds[0] becomes the
		// origin.
		mouldPoints.forEach(p -> p.sub(mouldBounds[0]));

		Vector2 dim = mouldBounds[1].cpy().sub(mouldBounds[0]);
		float scale = 10000;
		// Profile width times 10000; a width of 0.03 gives 300, so the smoothing argument below is
		// 200.
		float length = dim.x * scale;

		if (sharp) {
			List<Vector3> sharpPath = path.stream().map(v2 -> new Vector3(v2.x, v2.y, z).mul(pathTransform)).toList();
			volume = new SharpCornerSweptVolume(mouldPoints, sharpPath);
		} else {
			// Create a spline to smooth the path
			Polygon poly = new Polygon(path.toArray(new Vector2[0]));
			ArrayList<Vector2> smoothed = poly.getSmoothed(2 * length / 3f, 32);
			List<Vector3> sweepingPath = smoothed.stream().map(v2 -> new Vector3(v2.x, v2.y, z).cpy().mul(pathTransform))
					.toList();

			volume = new SweptVolume(mouldPoints, sweepingPath);

		}

		volume.setMaterial(material);
		// A local copy is captured so the posted runnable builds this volume even if setVolume is
		// called before it runs.
		SweptVolume built = volume;

		// Model creation is deferred to the application thread via Gdx.app.postRunnable; position
		// and size stay unchanged until then.
		Gdx.app.postRunnable(() -> {
			Model m = built.buildModel();
			setModel(new ObjectModel(m, null));

			Object3D obj3D = new Object3D(built.getModel());
			RotatedBoundingBox box = obj3D.getRotatedBoundingBox();
			Vector3 center = new Vector3();
			Vector3 size = new Vector3();
			box.getCenter(center);
			box.getDimensions(size);
			setRealWorldPosition(center);
			setRealWorldDimension(size);
		});
	}

	@Override
	public Mold2D create2DObject() {
		return new Mold2D(this);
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

	public void setPathTransform(Matrix4 transform) {
		// Values are copied into the final matrix, so later changes to the argument do not affect
		// this object.
		this.pathTransform.set(transform);
	}

	public SweptVolume getVolume() {
		return volume;
	}

	public void setVolume(SweptVolume volume) {
		this.volume = volume;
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

	public boolean isSharp() {
		return sharp;
	}

	public void setSharp(boolean sharp) {
		this.sharp = sharp;
	}

}
