/*
 * Edits the current scene's preferences in five tabs: door handle, walls, floor, marble and
 * ceiling. Listeners on the handle, floor, marble and ceiling tabs set a changed flag, and only
 * flagged tabs are validated and applied on finish, while the wall tab is applied every time. The
 * wall settings are saved as the area is built so that cancel can restore them. After applying,
 * events tell the views which parts of the scene changed. setPreferences must be called before the
 * client area is created.
 */
package dressing.ui.engine3d.sceneconfig;

import dressing.events.EventDriver;
import dressing.ui.project.SceneCeilingSettingComposite;
import dressing.ui.project.SceneMarbleSettingComposite;
import dressing.ui.util.EditorWindow;

import melrorio.scenes.SceneEvent;
import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Préférences de la scène courante : poignées, murs, sol, marbre et plafond. Les changements
 * validés sont appliqués à la scène.
 */
public class SceneConfigurationEditorWindow extends EditorWindow {

	private ScenePreferences preferences;
	private TabFolder tabs;
	private HandlerConfigComposite handles;
	private WallConfigComposite walls;
	private FloorSettingComposite floor;
	private SceneMarbleSettingComposite marble;
	private SceneCeilingSettingComposite ceiling;
	/**
	 * Set by the tabs' change listeners; they limit validation and applying to the tabs the user
	 * touched.
	 */
	private boolean handleChanged, floorChanged, marbleChanged, ceilingChanged;
	private PbrMaterial originalWallMtl;
	private float originalWallHeight, originalWallThickness;

	public SceneConfigurationEditorWindow(Shell parentShell, int update) {
		super(parentShell, update);
		setTitle("Préférences de scène");
	}

	public void setPreferences(ScenePreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		tabs = new TabFolder(area, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		handles = new HandlerConfigComposite(tab("Poignées"), SWT.NONE);
		if (preferences.getDoorHandle() != null) {
			handles.bind(preferences.getDoorHandle());
			// the composite shows the dimensions of the handle model: show the saved ones
			if (preferences.getDoorHandle().getDimension() != null)
				handles.updateDimsCompnents(preferences.getDoorHandle().getDimension());
		}
		handles.addPropertyChangeListenert(e -> handleChanged = true);

		// Read before the wall tab is built, so cancel gets back the values from before any edit
		// in that tab.
		originalWallMtl = preferences.getWallMtl();
		originalWallHeight = preferences.getWallHeight();
		originalWallThickness = preferences.getWallThickness();
		walls = new WallConfigComposite(tab("Murs"), SWT.NONE, preferences);
		floor = new FloorSettingComposite(tab("Sol"), preferences);
		floor.addPropertyChangeListener(e -> floorChanged = true);
		marble = new SceneMarbleSettingComposite(tab("Marbre"), preferences);
		marble.addPropertyChangeListener(e -> marbleChanged = true);
		ceiling = new SceneCeilingSettingComposite(tab("Plafond"), preferences);
		ceiling.addPropertyChangeListener(e -> ceilingChanged = true);
		// Reset after every tab is built, so a change fired while the tabs are set up is not
		// counted as a user edit.
		handleChanged = floorChanged = marbleChanged = ceilingChanged = false;
		tabs.setSelection(0);
		return area;
	}

	private Composite tab(String title) {
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		Composite content = new Composite(tabs, SWT.NONE);
		content.setLayout(new FillLayout());
		item.setControl(content);
		return content;
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// Only touched tabs are validated, and the first invalid one is brought to the front; each
		// index is the tab's position in creation order: handle 0, walls 1, floor 2, marble 3,
		// ceiling 4.
		if (handleChanged && !handles.hasValidUserInput())
			return invalid(0, "La configuration des poignées est incomplète.");
		if ((floorChanged && !floor.hasValidInput()))
			return invalid(2, "La configuration du sol est incomplète.");
		if (marbleChanged && !marble.hasValidInput())
			return invalid(3, "La configuration du marbre est incomplète.");
		if (ceilingChanged && !ceiling.hasValidInput())
			return invalid(4, "La configuration du plafond est incomplète.");
		return true;
	}

	/**
	 * Selects the failing tab and records the message, returning false so that check can return
	 * its result directly.
	 */
	private boolean invalid(int tab, String message) {
		tabs.setSelection(tab);
		errorExist = true;
		errorMessage = message;
		return false;
	}

	@Override
	public boolean terminer() {
		if (!super.terminer())
			return false;
		// Walls have no change flag and are applied on every finish.
		walls.apply();
		if (handleChanged)
			handles.updateDoorHandle();
		if (floorChanged)
			floor.apply();
		if (marbleChanged)
			marble.apply();
		if (ceilingChanged)
			ceiling.apply();
		// The wall event is sent on every finish, the handle event only after a handle change, and
		// a single scene event covers floor, marble and ceiling.
		EventDriver.getDriver().deliverEvent(SceneEvent.WALL_MATERIAL_CHANGED, null);
		if (handleChanged)
			EventDriver.getDriver().deliverEvent(SceneEvent.HANDLER_CHANGED, null);
		if (floorChanged || marbleChanged || ceilingChanged)
			EventDriver.getDriver().deliverEvent(SceneEvent.SCENE_CHANGED, null);
		finish();
		return true;
	}

	/** the wall settings are applied while they are edited: restore them */
	@Override
	protected void cancel() {
		// walls is null when the window is cancelled before its client area was built; no original
		// values were saved then.
		if (walls != null) {
			preferences.setWallMtl(originalWallMtl);
			preferences.setWallHeight(originalWallHeight);
			preferences.setWallThickness(originalWallThickness);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(900, 700);
	}
}
