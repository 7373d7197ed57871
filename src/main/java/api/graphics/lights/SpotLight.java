/*
 * Exports a cone light, adding its position, unit direction and opening angle to the base map.
 */
package api.graphics.lights;

import java.util.Map;

import org.joml.Vector3f;

public class SpotLight extends Light {

	private final Vector3f position;
	private final Vector3f direction;
	/** cone opening in degrees */
	private final float angle;

	public SpotLight(Vector3f intensity, Vector3f position, Vector3f direction, float angle) {
		super(intensity);
		// The position is stored by reference, unlike the direction, so later changes to that
		// vector show up in toMap.
		this.position = position;
		this.direction = new Vector3f(direction).normalize();
		this.angle = angle;
	}

	@Override
	public String getType() {
		return "spot";
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("position", list(position));
		map.put("direction", list(direction));
		// The angle is stored in degrees as given, boxed as a Float.
		map.put("angle", angle);
		return map;
	}
}
