/*
 * Checks that values set on one PropertiesPreferences and saved are read back by a second instance
 * on the same file path, in the type of the default passed. The file sits under a config folder
 * the test never creates. It also checks that a missing key or a value that does not parse gives
 * back the default.
 */
package dressing.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesPreferencesTest {

	@Test
	void preferencesRoundTripThroughTheirFile(@TempDir Path dir) throws Exception {
		String file = dir.resolve("config").resolve("reporting.properties").toString();
		// The empty braces create an anonymous subclass bound to the file path.
		PropertiesPreferences saved = new PropertiesPreferences(file) {
		};
		saved.getProperties().setProperty("superoupe.SenseFil", "false");
		saved.getProperties().setProperty("Gcode.rainureDecalage", "1.5");
		saved.getProperties().setProperty("superoupe.caissonNameReplacers", "Caisson");
		saved.saveProperties();

		PropertiesPreferences read = new PropertiesPreferences(file) {
		};
		assertFalse(read.getProperty("superoupe.SenseFil", true));
		assertEquals(1.5, read.getProperty("Gcode.rainureDecalage", 0.0));
		assertEquals("Caisson", read.getProperty("superoupe.caissonNameReplacers", ""));
		// absent or unreadable values give the default
		assertTrue(read.getBoolean("report.accessoire", true));
		read.getProperties().setProperty("Gcode.rainureDepassement", "abc");
		// "abc" cannot be read as a double, so the 2.0 default is returned.
		assertEquals(2.0, read.getProperty("Gcode.rainureDepassement", 2.0));
	}
}
