/*
 * Exports a light that has only a direction, adding it to the base type and intensity entries.
 */
package api.graphics.lights;

import java.util.Map;

import org.joml.Vector3f;

public class DirectionalLight extends Light {

	private final Vector3f direction;

	public DirectionalLight(Vector3f intensity, Vector3f direction) {
		super(intensity);
		// Normalizes a copy and leaves the caller's vector untouched.
		this.direction = new Vector3f(direction).normalize();
	}

	@Override
	public String getType() {
		return "directional";
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("direction", list(direction));
		return map;
	}
}
