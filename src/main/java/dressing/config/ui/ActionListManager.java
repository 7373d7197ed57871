/*
 * Builds the right-click context menu for the scene. For each object right-click event it picks a
 * list of ActionItem entries from the clicked object's type and the active screen's controller,
 * then publishes them with the click location as a display-menu event. getActions dispatches on
 * the "source" entry of a shared details map, and handle first adds the current controller to that
 * map under "context". The type-specific builders start from the generic list and then insert or
 * append entries. When the user picks an item, its runnable fires a scene event, changes the
 * object or clipboard, or runs a removal command through the injected command controller.
 */
package dressing.config.ui;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.ui.dialogs.HabillageCreator;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.model.Copyable;
import dressing.model.ZaldaLixClipBoard;
import dressing.ui.ChangeCommandController;
import dressing.ui.RemoveObjectCommand;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.ScreenController;
import melrorio.fabs3d.WoodCovering;
import melrorio.object3d.GeometryObject;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.ModeledObject;
import melrorio.object3d.Object2D;
import melrorio.object3d.Object3D;
import melrorio.object3d.Wall;
import melrorio.object3d.WallSide;
import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room3d.Room3DController;
import melrorio.screens.wall.SurfaceController;
import melrorio.ui.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import resources.IconsResource;

@Creatable
public class ActionListManager implements EventHandler {
	@Inject
	@Service
	private ChangeCommandController changeCmdController;

	@Inject
	@Service
	private IProjectService projectService;

	/**
	 * Runs after injection and registers this handler under the object right-click event name.
	 */
	@PostConstruct
	public void init() {

		this.subscribe(SceneEvent.OBJECT_RIGHT_CLICK.name());

	}

	@Override
	public void handle(Event event) {
		/* ici a factoriser ton code commun des clic droit */

		try {
			// The event data is cast to a map and changed in place, so the caller's map gains the
			// "context" entry. Any failure is caught below and only printed, so no menu event is
			// delivered; this covers a bad cast or the unsupported-model exception from
			// getActions.
			Map<String, Object> details = ((Map<String, Object>) event.getData());
			// The context comes from whichever screen the game shows now, so the same object can
			// get different entries on a surface screen than in the 3D room.
			ScreenController controller = ((AbstractScreen) Scene.game.getScreen()).getController();
			details.put("context", controller);
			List<ActionItem> actions = getActions(details);
			HashMap<String, Object> displayEventDetails = new HashMap<>();
			displayEventDetails.put("actions", actions);
			displayEventDetails.put("location", details.get("location"));

			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.DISPLAY_ACTIONS_MENU.name(), displayEventDetails));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order and the first match wins, so a type that matches several checks gets the
	 * menu of the earliest one.
	 */
	public List<ActionItem> getActions(Map<String, Object> details) {
		Object target = details.get("source");
		// A wall side is swapped for its wall in the shared map, so every later builder and action
		// targets the whole wall.
		if (target instanceof WallSide wallSide) {

			target = wallSide.getWall();
			details.put("source", target);

		}

		// A null source means the click hit empty space, which gets paste and covering-creation
		// entries.
		if (target == null) {
			return getActionListOnEmpty(details);

		}

		if (target instanceof KitchenElement) {

			return getKitchenElementActions(details);

		}

		if (target instanceof Wall) {

			return getActionListOnWall(details);

		}

		if (target instanceof GeometryObject) {
			return getActionListOnGeometryObject(details);

		}

		// An Object3D wrapper is handled by recursing on its underlying world object, then adding
		// 3D-only entries.
		if (target instanceof Object3D) {

			return getActionListOn3DObject(details);
		}

		if (target instanceof ModeledObject)

			return getActionsOnModeledObject(details);

		if (target instanceof WorldObject)
			return getGenericActions(details);
		// Any other source type ends here; handle catches the exception, so no menu appears.
		throw new RuntimeException("unsuppoorted model");
	}

	/**
	 * Auto-width is offered only on a SurfaceController screen, and it acts on the first selected
	 * element rather than on the clicked target.
	 */
	private List<ActionItem> getActionsOnModeledObject(Map<String, Object> details) {
		List<ActionItem> actions = getGenericActions(details);
		ScreenController context = (ScreenController) details.get("context");
		if (context instanceof SurfaceController surfaceController) {

			actions.add(new ActionItem("Largeur Auto", IconsResource.getResizeHorizontalDrawable(), () -> {
				Object2D selectedActor = surfaceController.getObject(GroupSelection.getInstance().getFirstElement());
				surfaceController.fitToPlacebySides(selectedActor, surfaceController.getAttachedActors());

			}, true, "Ctrl+F"));

		}

		return actions;

	}

	/**
	 * When "location" is absent, the location defaults to a zero vector, which is where a paste
	 * would land.
	 */
	private List<ActionItem> getGenericActions(Map<String, Object> details) {
		WorldObject target = (WorldObject) details.get("source");
		ScreenController context = (ScreenController) details.get("context");
		Vector3 location = (Vector3) details.getOrDefault("location", new Vector3());
		List<ActionItem> actions = new ArrayList<>();
		actions.add(new ActionItem("Modifier", IconsResource.getEditDrawable(),
				() -> EventDriver.getDriver().deliverEvent(new Event(SceneEvent.MODIFY_OBJECT.name(), target)), true,
				"Ctrl+E"));
		actions.add(new ActionItem("Cacher", null,
				() -> EventDriver.getDriver().deliverEvent(new Event(SceneEvent.HIDE_OBJECT.name(), target)), true,
				"Ctrl+H"));
		// The enabled flag turns copying off for walls.
		actions.add(new ActionItem("Copier", IconsResource.getCopyDrawable(), () -> ZaldaLixClipBoard.setContent(target),!(target instanceof Wall),
				"Ctrl+C"));
		// The two lock entries have opposite enabled flags, read when the menu is built, so
		// exactly one of them is enabled.
		actions.add(new ActionItem("Verrouiller le deplacement", IconsResource.getFreezeObjectDrawable(),
				() -> target.setMoveable(false), target.isMoveable(), null));
		actions.add(new ActionItem("Deverrouiller le deplacement", IconsResource.getUnFreezeObjectDrawable(),
				() -> target.setMoveable(true), !target.isMoveable(), null));


		// Deletion is wrapped in a RemoveObjectCommand and run by the command controller instead
		// of removing the object directly.
		actions.add(new ActionItem("Supprimer", IconsResource.getRemoveDrawable(), () -> {
			RemoveObjectCommand rmoCmd = new RemoveObjectCommand("delete command", "", target);
			changeCmdController.execute(rmoCmd);

		}, true, "Del"));

		// Paste is listed only when the clipboard holds something, and it targets the click
		// location.
		if(!ZaldaLixClipBoard.getContent().isEmpty())
		{
			actions.add(getPasteAction(location));
		}

		// Outside the 3D room the target's 2D actor is looked up. Any lookup exception counts as
		// no actor, so both adjust entries are simply left out.
		if (!(context instanceof Room3DController)) {
			Object2D object2D = null;
			try {
				object2D = (Object2D) context.getObject(target);

			} catch (Exception e) {
				object2D = null;
			}

			// An effectively final copy is needed so the lambdas below can capture it.
			Object2D target2D = object2D;
			if (target2D != null) {
				// Both adjust entries are enabled only when the target is not constrained.
				actions.add(new ActionItem("Ajuster Position", IconsResource.getCopyDrawable(), () -> target2D.adjustPosition(),
						!target.isConstraint(), "SHIFT+P"));
				actions.add(new ActionItem("Ajuster Rotation", IconsResource.getCopyDrawable(), () -> target2D.adjustRotation(),
						!target.isConstraint(), "SHIFT+R"));
			}
		}

		return actions;
	}

	/**
	 * Starts from a copy of the generic list; the report entry is inserted at index 1, directly
	 * after "Modifier".
	 */
	public List<ActionItem> getKitchenElementActions(Map<String, Object> details) {
		List<ActionItem> actions = new ArrayList<>();
		actions.addAll(getGenericActions(details));
		KitchenElement target = (KitchenElement) details.get("source");
		ScreenController context = (ScreenController) details.get("context");

		actions.add(1, new ActionItem("Rapport de l'élément", null,
				() -> EventDriver.getDriver().deliverEvent(new Event(SceneEvent.GENERATE_REPORT.name(), target)), true,
				null));

		// This uses the same Ctrl+E label as "Modifier" but delivers EDIT_OBJECT instead of
		// MODIFY_OBJECT.
		actions.add(new ActionItem("Finition Portes", IconsResource.getPaintDrawable(),
				() -> EventDriver.getDriver().deliverEvent(new Event(SceneEvent.EDIT_OBJECT.name(), target)), true,
				"Ctrl+E"));

		actions.add(new ActionItem("Cacher Facades d'element", null, () -> showFacadeElement(target, false), true, ""));
		actions.add(new ActionItem("Montrer Facades d'element", null, () -> showFacadeElement(target, true), true, ""));

		if (context instanceof SurfaceController surfaceController) {

			actions.add(new ActionItem("Largeur Auto", IconsResource.getResizeHorizontalDrawable(), () -> {
				Object2D selectedActor = surfaceController.getObject(GroupSelection.getInstance().getFirstElement());
				surfaceController.fitToPlacebySides(selectedActor, surfaceController.getAttachedActors());

			}, true, "Ctrl+F"));

		}

		return actions;

	}

	/**
	 * Sets facade visibility on the design object, flags the element for refresh, then publishes
	 * OBJECT_CHANGED so listeners pick up the change.
	 */
	public void showFacadeElement(KitchenElement target, boolean showFacades) {

		target.getDesignObject().setFacadeVisible(showFacades);
		target.setRequireRefrech(true);
		EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, target);

	}

	/**
	 * Walls get exactly the generic list, in which copying is already disabled for them.
	 */
	public List<ActionItem> getActionListOnWall(Map<String, Object> details) {
		ArrayList<ActionItem> actions = new ArrayList<>();
		actions.addAll(getGenericActions(details));

		return actions;

	}

	public List<ActionItem> getActionListOnGeometryObject(Map<String, Object> details) {
		return getGenericActions(details);
	}

	/**
	 * Builds the menu for the wrapped world object, then appends Isolate and Move-to, which act on
	 * the Object3D itself.
	 */
	public List<ActionItem> getActionListOn3DObject(Map<String, Object> details) {

		List<ActionItem> actions = new ArrayList<>();
		Object3D object3D = (Object3D) details.get("source");

		WorldObject worldObject = object3D.getWorldObject();

		// A copy of details is used so the caller's map keeps the Object3D as "source". If the
		// world object is null, the recursive call returns the empty-space list.
		HashMap<String, Object> elementDetails = new HashMap<>(details);
		elementDetails.put("source", worldObject);
		actions.addAll(getActions(elementDetails));

		ActionItem isolateAction = new ActionItem("Isoler", null,
				() -> EventDriver.getDriver().deliverEvent(new Event(SceneEvent.ISOLATE_OBJECT.name(), object3D)), true,
				null);

		ActionItem moveToAction = new ActionItem("Déplacer vers", null, () -> {
			HashMap<String, Object> eventDetails = new HashMap<>();
			// The move event carries every original detail plus the Object3D under "target".
			eventDetails.putAll(details);
			eventDetails.put("target", object3D);
			EventDriver.getDriver()
					.deliverEvent(new Event(SceneEvent.INVOKE_MOVE_WINDOW.name(), eventDetails));

		}, true, null);

		actions.add(isolateAction);
		actions.add(moveToAction);

		return actions;

	}

	/**
	 * Empty space offers paste only when the clipboard is non-empty, and always offers creating a
	 * covering.
	 */
	public List<ActionItem> getActionListOnEmpty(Map<String, Object> details) {

		Vector3 location = getLocationFromDetails(details);
		ArrayList<ActionItem> actions = new ArrayList<>();
		if (!ZaldaLixClipBoard.getContent().isEmpty()) {
			actions.add(getPasteAction(location));
		}
		actions.add(new ActionItem("Ajouter Habillage", null, () -> {
			// The dialog is built later on the SWT display thread, where Display.getCurrent
			// returns the display used as the new shell's parent.
			Display.getDefault().asyncExec(() -> {
				Shell shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM);
				WoodCovering woodCovering = WoodCovering.withDefaultValues();
				HabillageCreator window = new HabillageCreator(shell, woodCovering);
				window.open();
			});

		}, true, null));
		return actions;
	}

	/**
	 * A missing key yields a new zero vector, and a Vector3 is returned as is. A Vector2 is lifted
	 * to z = 0, so (3, 4) becomes (3, 4, 0). Any other type yields null.
	 */
	public static Vector3 getLocationFromDetails(Map<String, Object> details) {
		Vector3 loc = null;
		Object tempLocation = details.getOrDefault("location", new Vector3());
		if (tempLocation instanceof Vector3) {
			loc = (Vector3) tempLocation;
		} else if (tempLocation instanceof Vector2) {
			loc = new Vector3((Vector2) tempLocation, 0);
		}
		return loc;
	}

	/**
	 * The paste position is fixed when the menu is built, not when the item is chosen.
	 */
	public ActionItem getPasteAction(Vector3 position) {
		return new ActionItem("Coller", IconsResource.getPasteDrawable(), () -> {

			// Only the first clipboard entry is pasted, and it is copied first, so pasting twice
			// yields two separate objects.
			WorldObject element = (WorldObject) ((Copyable)ZaldaLixClipBoard.getContent().get(0)).copy();

			HashMap<String, Object> eventData = new HashMap<>();
			eventData.put("position", position);
			eventData.put("element", element);
			Event pastevent = new Event(SceneEvent.PASTE.name(), eventData);
			EventDriver.getDriver().deliverEvent(pastevent);

		}, true, "Ctrl+V");

	}

}
