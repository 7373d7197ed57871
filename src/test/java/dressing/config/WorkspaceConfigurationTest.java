/*
 * Checks WorkspaceConfiguration against the system property it reads. With the property set, the
 * data, library, kitchen catalog and project backup paths resolve under that root, and the data
 * folder exists once its path has been asked for. Without the property, the root is the workspace
 * folder under the working directory.
 */
package dressing.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceConfigurationTest {

	/**
	 * The property is global to the JVM; clearing it after each test stops a root set by one test
	 * from reaching the default-root test.
	 */
	@AfterEach
	void clearProperty() {
		System.clearProperty(WorkspaceConfiguration.WORKSPACE_PROPERTY);
	}

	@Test
	void resolvesTheFoldersUnderTheConfiguredRoot(@TempDir Path root) {
		System.setProperty(WorkspaceConfiguration.WORKSPACE_PROPERTY, root.toString());

		Path data = Path.of(WorkspaceConfiguration.getDataPath());
		assertEquals(root.resolve("data"), data);
		assertTrue(Files.isDirectory(data));
		assertEquals(data.resolve("library").resolve("library.library"), Path.of(WorkspaceConfiguration.getLibraryPath()));
		assertTrue(Path.of(WorkspaceConfiguration.getKitchenCatalogsPath()).startsWith(data));
		assertEquals(root.resolve("projects").resolve("backup"), Path.of(WorkspaceConfiguration.getProjectsBackupFolder()));
	}

	@Test
	void defaultsToTheWorkspaceFolderOfTheProgram() {
		assertEquals(Path.of(System.getProperty("user.dir"), "workspace"),
				Path.of(WorkspaceConfiguration.getWorkspaceRoot()));
	}
}
