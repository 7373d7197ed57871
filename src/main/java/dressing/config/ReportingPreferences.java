package dressing.config;

/**
 * Options of the reports, the cutting lists and the G-code (report.*, superoupe.*, Gcode.*, user.dev), from the
 * workspace's config/reporting.properties.
 */
public class ReportingPreferences extends PropertiesPreferences {
	private static ReportingPreferences instance;

	private ReportingPreferences() {
		super(WorkspaceConfiguration.REPORTING_PREFERENCE);
	}

	public static synchronized ReportingPreferences getInstance() {
		if (instance == null) {
			instance = new ReportingPreferences();
		}
		return instance;
	}
}
