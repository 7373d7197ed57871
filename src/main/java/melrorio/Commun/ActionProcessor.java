/*
 * Keeps the view switches of the room views in one shared instance and applies each change to the
 * cabinets of the current scene. A setter stores its flag, then hides, shows or freezes every
 * cabinet of the matching design family. The scene comes from a project service that is injected
 * the first time it is needed; while no scene is available, the flags still change but nothing is
 * applied. The two quotation switches are static, so the views read them without the instance, and
 * the outer one rebuilds the quotations on the render thread.
 */
package melrorio.Commun;

import com.badlogic.gdx.Gdx;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.EventDriver;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room.RoomController;

import java.util.ArrayList;
import java.util.Optional;

/**
 * The view actions on the current scene: show or hide the cabinets of a family (bottom, top, columns), their
 * facades, freeze their moves, hide the selection, and the inner/outer quotation switches read by the views.
 */
public class ActionProcessor {
	/** design families, as WorldObjectFactory.getDesignFamily gives them */
	private static final int BOTTOM_FAMILY = WorldObjectFactory.FAMILY_BOTTOM;
	private static final int COLUMN_FAMILY = WorldObjectFactory.FAMILY_COLUMN;
	private static final int TOP_FAMILY = WorldObjectFactory.FAMILY_TOP;

	/**
	 * Created once by getProcessor; the synchronized getter keeps two threads from making two
	 * instances.
	 */
	private static ActionProcessor processor;
	private static boolean showInnerQuotations = false;
	private static boolean showOuterQuotations = true;

	/**
	 * Null until getScene injects it by field name.
	 */
	private IProjectService projectService;
	private boolean showBottom = true;
	private boolean showTop = true;
	private boolean showColonne = true;
	private boolean showFacades = true;
	private boolean freezeBottom = false;
	private boolean freezeTop = false;
	private boolean freezeColonne = false;

	private ActionProcessor() {
	}

	public static synchronized ActionProcessor getProcessor() {
		if (processor == null) {
			processor = new ActionProcessor();
		}
		return processor;
	}

	private Optional<Scene> getScene() {
		if (projectService == null) {
			try {
				// A failed injection is only printed; projectService stays null and the next call
				// tries again.
				OSGIUtilities.getInstance().injetcService(this, "projectService");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty Optional makes every action below return without touching the scene.
		return projectService == null ? Optional.empty() : projectService.getCurrentScene();
	}

	private ArrayList<KitchenElement> family(int family) {
		Optional<Scene> scene = getScene();
		// An empty list when there is no scene, so freezing quietly does nothing.
		return scene.isPresent() ? scene.get().getWorldObjectsByFamilyType(family) : new ArrayList<>();
	}

	private void show(int family, boolean show) {
		Optional<Scene> scene = getScene();
		if (scene.isEmpty()) {
			return;
		}
		for (KitchenElement element : scene.get().getWorldObjectsByFamilyType(family)) {
			if (show) {
				scene.get().unhide(element);
			} else {
				scene.get().hide(element);
				// A hidden cabinet is also dropped from the group selection, so it cannot stay
				// selected while invisible.
				GroupSelection.getInstance().removeObject(element);
			}
		}
		// Updated once after the whole family, not per element.
		scene.get().update();
	}

	private void freeze(int family, boolean freeze) {
		for (KitchenElement element : family(family)) {
			// Freezing a family means making its cabinets not moveable, so the flag is inverted.
			element.setMoveable(!freeze);
		}
	}

	public boolean isShowBottom() {
		return showBottom;
	}

	public void setShowBottom(boolean showBottom) {
		this.showBottom = showBottom;
		show(BOTTOM_FAMILY, showBottom);
	}

	public boolean isShowTop() {
		return showTop;
	}

	public void setShowTop(boolean showTop) {
		this.showTop = showTop;
		show(TOP_FAMILY, showTop);
	}

	public boolean isShowColonne() {
		return showColonne;
	}

	public void setShowColonne(boolean showColonne) {
		this.showColonne = showColonne;
		show(COLUMN_FAMILY, showColonne);
	}

	public static boolean isShowInnerQuotations() {
		return showInnerQuotations;
	}

	public void setShowInnerQuotations(boolean show) {
		showInnerQuotations = show;
	}

	public static boolean isShowOuterQuotations() {
		return showOuterQuotations;
	}

	public void setShowOuterQuotations(boolean show) {
		showOuterQuotations = show;
		// Posted to the libGDX thread because the quotations are rebuilt there.
		Gdx.app.postRunnable(() -> RoomController.getInstance().createQuotations());
	}

	public void toggleShowFacades() {
		// The flag flips before the scene check, so it changes even with no scene.
		showFacades = !showFacades;
		Optional<Scene> scene = getScene();
		if (scene.isEmpty()) {
			return;
		}
		for (KitchenElement element : scene.get().getKitchenElements()) {
			element.getDesignObject().setFacadeVisible(showFacades);
			// Each cabinet is marked for refresh and announced as changed, so the views redraw its
			// facades.
			element.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, element);
		}
	}

	public void toggleFreezeBottom() {
		freezeBottom = !freezeBottom;
		freeze(BOTTOM_FAMILY, freezeBottom);
	}

	public void toggleFreezeTop() {
		freezeTop = !freezeTop;
		freeze(TOP_FAMILY, freezeTop);
	}

	public void toggleFreezeColonne() {
		freezeColonne = !freezeColonne;
		freeze(COLUMN_FAMILY, freezeColonne);
	}

	public void hideSelected() {
		Optional<Scene> scene = getScene();
		if (scene.isEmpty()) {
			return;
		}
		// A copy of the selection is walked, so changes to the selection while hiding do not
		// disturb the loop.
		for (WorldObject object : new ArrayList<>(GroupSelection.getInstance().getSelection())) {
			scene.get().hide(object);
		}
		GroupSelection.getInstance().clearSelection();
		scene.get().update();
	}

	public void showHiddenElements() {
		Optional<Scene> scene = getScene();
		if (scene.isEmpty()) {
			return;
		}
		// Resets the three show flags to match the unhidden scene; the freeze flags are left as
		// they are.
		showBottom = showTop = showColonne = true;
		scene.get().unhideObjects();
		scene.get().update();
	}
}
