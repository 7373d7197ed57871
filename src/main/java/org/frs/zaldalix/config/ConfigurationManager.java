/*
 * Loads key/value settings from the workspace configuration file into a Properties table when the
 * OSGi component is activated, and serves them through getString with a fallback default. Because
 * load clears the table first, a missing or unreadable file leaves no keys, and every lookup then
 * returns its default.
 */
package org.frs.zaldalix.config;

import dressing.config.WorkspaceConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The settings of the program (URL_CAD_STORE...), read from config/zaldalix.properties of the workspace.
 */
@Component(service = ConfigurationManager.class)
public class ConfigurationManager {
	private final Properties properties = new Properties();

	@Activate
	public void load() {
		File file = new File(WorkspaceConfiguration.CONFIGURATION_FILE);
		// Cleared before the file check, so a reload after the file is deleted drops the old keys
		// instead of keeping them.
		properties.clear();
		if (!file.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Configuration not readable: " + file);
			e.printStackTrace();
		}
	}

	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		// A blank value counts as absent, so "  " gives the default, while " 12 " comes back as
		// "12".
		return value == null || value.isBlank() ? defaultValue : value.trim();
	}
}
