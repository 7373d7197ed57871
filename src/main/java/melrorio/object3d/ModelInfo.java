package melrorio.object3d;

import java.util.Properties;
import java.util.UUID;

/** description of a 3D model of the library: the properties it was loaded with (name, uuid, elevation, category...) */
public class ModelInfo {

	public static enum Category { FURNITURE, APPLIANCE, SANITARY, DECORATION, OPENING, OTHER }

	private Properties properties = new Properties();

	public String getName() {
		return properties.getProperty("name");
	}

	public UUID getUuid() {
		String uuid = properties.getProperty("uuid");
		return uuid == null ? null : UUID.fromString(uuid.trim());
	}

	/** height above the floor (m) */
	public float getElevation() {
		return Float.parseFloat(properties.getProperty("elevation", "0"));
	}

	public Properties getProperties() {
		return properties;
	}

	public Category getCategory() {
		String category = properties.getProperty("category");
		if (category == null)
			return Category.OTHER;
		try {
			return Category.valueOf(category.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return Category.OTHER;
		}
	}

	public ModelInfo cpy() {
		ModelInfo copy = new ModelInfo();
		copy.properties = (Properties) properties.clone();
		return copy;
	}
}
