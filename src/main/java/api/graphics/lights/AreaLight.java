/*
 * Exports a rectangular light as a map, adding its two-sided flag and the sixteen values of its
 * transform to the type and intensity entries from Light.
 */
package api.graphics.lights;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** a rectangular emitter: the unit square placed by its transform (column-major values) */
public class AreaLight extends Light {

	private final boolean twoSided;
	private final Matrix4f transform;

	public AreaLight(Vector3f intensity, boolean twoSided, Matrix4f transform) {
		super(intensity);
		this.twoSided = twoSided;
		// The matrix is copied, so later changes to the caller's Matrix4f do not alter the
		// exported transform.
		this.transform = new Matrix4f(transform);
	}

	@Override
	public String getType() {
		return "area";
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("twoSided", twoSided);
		// JOML's get(float[]) writes column-major, so the list reads column by column before being
		// boxed for the map.
		float[] values = transform.get(new float[16]);
		List<Float> list = new ArrayList<>();
		for (float v : values)
			list.add(v);
		map.put("transform", list);
		return map;
	}
}
