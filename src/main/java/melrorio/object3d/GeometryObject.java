package melrorio.object3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import geometry.CompoundObject;

/** a world object defined by a 2D geometry (floor, ceiling, worktop, wall path...) */
public class GeometryObject extends WorldObject {

	protected CompoundObject geometry;

	public GeometryObject() {
		super();
		setType(ObjectType.POLY);
	}

	public GeometryObject(CompoundObject geometry) {
		this();
		this.geometry = geometry;
		calculateProperties();
	}

	public CompoundObject getGeometry() {
		return geometry;
	}

	public void setGeometry(CompoundObject geometry) {
		this.geometry = geometry;
		calculateProperties();
		setRequireRefrech(true);
	}

	/** position and size from the border's vertices placed in the world */
	public void calculateProperties() {
		if (geometry == null || geometry.getBorder() == null || geometry.getBorder().getVertices() == null
				|| geometry.getBorder().getVertices().isEmpty()) {
			// no shape yet (a form being read back): at the origin until its border is set
			if (realWorldPosition == null)
				setRealWorldPosition(new Vector3());
			return;
		}
		Matrix4 transform = geometry.getBorder().getWorldTransform();
		Vector3 min = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		Vector3 max = new Vector3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (Vector2 v : geometry.getBorder().getVertices()) {
			Vector3 w = new Vector3(v, 0).mul(transform);
			min.set(Math.min(min.x, w.x), Math.min(min.y, w.y), Math.min(min.z, w.z));
			max.set(Math.max(max.x, w.x), Math.max(max.y, w.y), Math.max(max.z, w.z));
		}
		float y = realWorldPosition != null ? realWorldPosition.y : 0;
		setRealWorldDimension(max.cpy().sub(min));
		Vector3 center = min.add(max).scl(0.5f);
		center.y = y;
		setRealWorldPosition(center);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Object2D> T create2DObject() {
		return (T) new GeometryObject2D(this);
	}
}
