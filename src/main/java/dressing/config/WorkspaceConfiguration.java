/*
 * Builds every path of the workspace from one root folder: the system property when set and not
 * blank, else "workspace" under the working directory, always made absolute. The constants are
 * computed once, when the class loads, from the root at that moment, while the getters compute the
 * root again on each call. The folder helper also creates the folder on disk, so getters built on
 * it create their folders as a side effect, and those built on path only name a file or folder.
 */
package dressing.config;

import java.io.File;

/**
 * The folders and files of the workspace. The root is the system property {@value #WORKSPACE_PROPERTY}, by default
 * the folder "workspace" in the folder the program runs from. The EMF library files all live under the data folder
 * (the transactions of {@link dressing.config.persistence.TransactionPersistanceEmf} require it).
 */
public class WorkspaceConfiguration {

	/**
	 * Setting this system property before the class is first used moves the whole workspace.
	 */
	public static final String WORKSPACE_PROPERTY = "zaldalix.workspace";

	/**
	 * Evaluated once at class load; the constants below are built from it, so they keep this root
	 * even if the property changes later, unlike the getters.
	 */
	public static final String ROOT = getWorkspaceRoot();
	public static final String ICONS = ROOT + File.separator + "icons";
	public static final String TEXTURES_FOLDER = ROOT + File.separator + "pictures";
	public static final String DRESSING_TEXTURES_FOLDER = ROOT + File.separator + "dressing" + File.separator + "textures";
	public static final String MATERIALS_FOLDER = ROOT + File.separator + "materials";
	public static final String MATERIALS_FILE = MATERIALS_FOLDER + File.separator + "materials.json";
	public static final String MATERIALSWall = MATERIALS_FOLDER + File.separator + "wall";
	public static final String WALL_STYLES = MATERIALS_FOLDER + File.separator + "wallStyles.json";
	public static final String MOULD_FOLDER = ROOT + File.separator + "moulds";
	public static final String UI_SKIN = ROOT + File.separator + "ui" + File.separator + "uiskin.json";
	public static final String ELEMENT_FOOT_PATH = ROOT + File.separator + "models" + File.separator + "foot.obj";
	public static final String APP = ROOT + File.separator + "app";
	public static final String RESIZE_TOOLS = APP + File.separator + "resize";
	public static final String MONKEY_ENGINE = APP + File.separator + "engine" + File.separator + "MonkeyEngine.exe";
	public static final String TMP_FOLDER = ROOT + File.separator + "tmp";
	public static final String minifiedPictureFolders = TMP_FOLDER + File.separator + "minified";
	public static final String MINIFIED_LABEL_PICTURE_FOLDERS = TMP_FOLDER + File.separator + "labels";
	public static final String DATA = ROOT + File.separator + "data";
	public static final String APP_CONFIG = DATA + File.separator + "app.config";
	public static final String COMPANY_CONFIG = DATA + File.separator + "company.org";
	public static final String APP_PREFERENCE = DATA + File.separator + "preferences.pref";
	public static final String CONFIG = ROOT + File.separator + "config";
	public static final String USER_PREFERENCE = CONFIG + File.separator + "user.properties";
	public static final String MODULES_PREFERENCE = CONFIG + File.separator + "modules.properties";
	public static final String REPORTING_PREFERENCE = CONFIG + File.separator + "reporting.properties";
	public static final String CONFIGURATION_FILE = CONFIG + File.separator + "zaldalix.properties";

	public static String getWorkspaceRoot() {
		String root = System.getProperty(WORKSPACE_PROPERTY);
		if (root == null || root.isBlank()) {
			// For example, run from /opt/app with no property set, the root is /opt/app/workspace.
			root = System.getProperty("user.dir") + File.separator + "workspace";
		}
		// getAbsolutePath resolves a relative property value against the working directory, so
		// every path built from the root is absolute.
		return new File(root).getAbsolutePath();
	}

	private static String path(String... names) {
		// For example path("data", "library", "library.library") gives
		// <root>/data/library/library.library.
		return getWorkspaceRoot() + File.separator + String.join(File.separator, names);
	}

	/** a folder of the workspace, created if missing */
	private static String folder(String... names) {
		String path = path(names);
		// mkdirs also creates missing parent folders; its result is ignored, so the path is
		// returned whether the folder already existed, was created or could not be created.
		new File(path).mkdirs();
		return path;
	}

	public static String getDefaultConfDir() {
		return getWorkspaceRoot();
	}

	/**
	 * @param relative the name is relative to the workspace (else a full path)
	 */
	public static File getimage(String filename, boolean relative) {
		if (filename == null) {
			return null;
		}
		// A relative name is resolved under the workspace root; a null name gives null instead of
		// a File.
		return relative ? new File(getDefaultConfDir(), filename) : new File(filename);
	}

	public static String getIconsPath() {
		return path("icons");
	}

	public static String getDataPath() {
		// Creates the data folder; the file getters below such as getMaterialsPath only name files
		// inside it and create nothing.
		return folder("data");
	}

	public static String getLibraryPath() {
		// Only names the file; its folder is created by getKitchenLibrariesPath.
		return path("data", "library", "library.library");
	}

	public static String getKitchenLibrariesPath() {
		return folder("data", "library");
	}

	public static String getKitchenCatalogsPath() {
		return folder("data", "catalogs");
	}

	public static String getDynamicTypesPath() {
		return folder("data", "types");
	}

	public static String getConfigurationPreferencePath() {
		return path("data", "preferences.pref");
	}

	public static String getAccessoiresPath() {
		return path("data", "accessoires.data");
	}

	public static String getARTICLE_FAMILIES() {
		return path("data", "articleFamilies.data");
	}

	public static String getQuincailleriesPath() {
		return path("data", "quincailleries.data");
	}

	public static String getAssembliesPath() {
		return path("data", "assemblies.data");
	}

	public static String getAssemblySystemsPath() {
		return path("data", "assemblySystems.data");
	}

	public static String getKitchenLibraryUtilitiesPath() {
		return path("data", "utilities.data");
	}

	public static String getMaterialsPath() {
		return path("data", "materials.data");
	}

	public static String getSystemMaterialsPath() {
		return path("data", "systemMaterials.data");
	}

	public static String getMaterialsTypesPath() {
		return path("data", "materialTypes.data");
	}

	public static String getGestionsPath() {
		return path("data", "gestion.data");
	}

	public static String getChantsPath() {
		return path("data", "chants.data");
	}

	public static String getAccessoireImagesPath() {
		return folder("pictures", "accessoires");
	}

	public static String getProjectsPath() {
		return folder("projects");
	}

	/** the "backup" folder that FileSystemProjectRepo skips among the projects */
	public static String getProjectsBackupFolder() {
		// mkdirs creates projects as well when it is missing.
		return folder("projects", "backup");
	}

	public static String getDressingProjectsTemporaryFolder() {
		return folder("projects", "tmp");
	}
}
