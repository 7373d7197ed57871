/*
 * Loads a properties file once, when a subclass is built, and serves typed reads from that loaded
 * copy; saveProperties writes the whole set back after creating the parent folders. A missing file
 * leaves the set empty, so every read gives its default until a value is set and saved. Values are
 * trimmed before use. The int read goes through the double read, and getBoolean goes through the
 * boolean read, so blank or unparsable text gives the default in each case.
 */
package dressing.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Preferences kept as a properties file of the workspace.
 */
public abstract class PropertiesPreferences {
	protected final Properties properties = new Properties();
	protected final File file;

	protected PropertiesPreferences(String path) {
		this.file = new File(path);
		// Only an existing regular file is read; a missing path or a folder leaves the properties
		// empty, and a read error is reported without stopping the construction.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.err.println("Preferences not readable: " + file);
				e.printStackTrace();
			}
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public void saveProperties() throws IOException {
		// Taking the absolute form first means a bare file name still has a parent folder to
		// create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	public String getProperty(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	public boolean getProperty(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// Boolean.parseBoolean gives true only for "true" in any case, so other non-blank text
		// such as "yes" reads as false, not as the default.
		return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public double getProperty(String key, double defaultValue) {
		String value = properties.getProperty(key);
		try {
			// For example "12.5" gives 12.5, while "abc" is reported below and gives the default.
			return value == null || value.isBlank() ? defaultValue : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			System.err.println("Preference " + key + " is not a number: " + value);
			return defaultValue;
		}
	}

	public int getProperty(String key, int defaultValue) {
		// The cast truncates toward zero: "7.9" gives 7 and "-2.5" gives -2; a value beyond the
		// int range becomes Integer.MAX_VALUE or Integer.MIN_VALUE.
		return (int) getProperty(key, (double) defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getProperty(key, defaultValue);
	}
}
