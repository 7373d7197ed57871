package dressing.config;

/**
 * Which parts of the windows are shown (ui.showCost, ui.showSalePrice...), from the workspace's
 * config/modules.properties.
 */
public class ModulesPreferences extends PropertiesPreferences {
	private static ModulesPreferences instance;

	private ModulesPreferences() {
		super(WorkspaceConfiguration.MODULES_PREFERENCE);
	}

	public static synchronized ModulesPreferences getInstance() {
		if (instance == null) {
			instance = new ModulesPreferences();
		}
		return instance;
	}
}
