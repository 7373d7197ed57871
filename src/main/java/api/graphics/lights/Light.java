package api.graphics.lights;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/** a light of an exported scene, written as a map of its type and values */
public abstract class Light {

	protected final Vector3f intensity;

	protected Light(Vector3f intensity) {
		this.intensity = intensity;
	}

	public abstract String getType();

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("type", getType());
		map.put("intensity", list(intensity));
		return map;
	}

	protected static List<Float> list(Vector3f v) {
		return Arrays.asList(v.x, v.y, v.z);
	}
}
