package melrorio.object3d;

import java.util.Properties;
import java.util.UUID;

/** description of a 3D model of the library (read from its properties file) */
public class ModelInfo {

	public static enum Category { FURNITURE, APPLIANCE, SANITARY, DECORATION, OPENING, OTHER }

	private String name;
	private UUID uuid;
	private float elevation;
	private Properties properties = new Properties();

	public ModelInfo() {
	}

	public ModelInfo(Properties properties) {
		setProperties(properties);
	}

	public String getName() {
		return name != null ? name : properties.getProperty("name");
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getUuid() {
		if (uuid == null && properties.getProperty("uuid") != null)
			uuid = UUID.fromString(properties.getProperty("uuid"));
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public float getElevation() {
		if (elevation == 0 && properties.getProperty("elevation") != null)
			return Float.parseFloat(properties.getProperty("elevation"));
		return elevation;
	}

	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties != null ? properties : new Properties();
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
		copy.name = name;
		copy.uuid = uuid;
		copy.elevation = elevation;
		copy.properties = (Properties) properties.clone();
		return copy;
	}
}
