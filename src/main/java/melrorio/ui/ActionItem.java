package melrorio.ui;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An entry of an object's context menu: title, icon, keyboard shortcut shown beside it, whether it can be run, and
 * what it does.
 */
public class ActionItem {
	private final String title;
	private final Drawable icon;
	private final Runnable action;
	private final boolean enabled;
	private final String shortcut;

	public ActionItem(String title, Drawable icon, Runnable action, boolean enabled, String shortcut) {
		this.title = title;
		this.icon = icon;
		this.action = action;
		this.enabled = enabled;
		this.shortcut = shortcut == null ? "" : shortcut;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void execute() {
		if (enabled && action != null) {
			action.run();
		}
	}
}
