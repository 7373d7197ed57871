/*
 * Turns pointer, key and wheel input on one Object2D actor into moves, rotations, selection and
 * undoable commands. touchDown focuses the actor, posts a selection event, stores the pointer
 * offset, z-index, rotation and the world object's old transform. touchDragged then moves the
 * actor by the pointer delta, and touchUp compares the world object with that stored transform and
 * posts command stacks through EventDriver. handle filters every input event first, on the select
 * tool, hidden objects and group drags. lastClickDate, activeButton and the offsets are shared
 * across these callbacks, so touchDown must run before drag and release behave as intended.
 */
package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dressing.controller.tools.ToolController;
import dressing.events.EventDriver;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Vector4;
import dressing.model.DesignObject3D;
import dressing.model.Space3D;
import dressing.ui.CommandStack;
import dressing.ui.MoveCommand;
import dressing.ui.RemoveObjectCommand;
import dressing.ui.RotateCommand;
import dressing.ui.ScaleCommand;
import dressing.ui.parts.GdxPart;
import dressing.ui.util.MesureWidow;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.GroupSelection;
import melrorio.assets.DrawingHelper;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.wall.SurfaceController;
import melrorio.screens.wall.SurfaceScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class Object2DEventProcessor extends InputListener {
	private final String TAG = Object2DEventProcessor.class.getName();
	/**
	 * Starts at construction time and is shared by isDoubleClick, touchDownGrp and exit, so a
	 * click within 250 ms of construction already counts as a double click.
	 */
	protected long lastClickDate = System.currentTimeMillis();
	/**
	 * Local pointer coordinates at touchDown. Because each drag moves the actor by the delta, the
	 * pointer returns to this local point, so every drag delta is the motion since the previous
	 * event.
	 */
	protected float xoffset, yoffset;
	/**
	 * Rotation at touchDown. touchDragged zeroes the actor's rotation, and touchUp restores this
	 * value.
	 */
	protected float rotation;
	/**
	 * Z-index at touchDown, restored on touchUp after a drag has raised it to 100.
	 */
	protected int oldIndex;
	/**
	 * -1 means no drag button. Only a left press that is not a ctrl group toggle sets it, so
	 * right-button or ctrl drags are ignored.
	 */
	protected int activeButton = -1;
	protected final Object2D target;

	public Object2DEventProcessor(Object2D target) {
		this.target = target;
		target.setTouchable(Touchable.enabled);
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {

		// Nudges the actor 10 units relative to its normal, moving only the actor and posting no
		// command. The position is first passed through MathUtilities.round, and the normal is
		// copied so it is not modified. With normal (0,1): DOWN adds (0,10), UP adds (0,-10) after
		// the 180° turn, LEFT rotates by -90 to (10,0), and RIGHT gives (-10,0).
		if (target.getWorldObject().isMoveable() && target.getNormal() != null) {
			Vector2 vTemp = target.getNormal().cpy().scl(10);
			Vector2 upperLeft = new Vector2(target.getX(), target.getY());
			MathUtilities.round(upperLeft, -1);
			if (keycode == Keys.UP) {
				vTemp.rotate(180);
				upperLeft.add(vTemp.x, vTemp.y);
				target.setPosition(upperLeft.x, upperLeft.y);
				return true;
			} else if (keycode == Keys.DOWN) {
				upperLeft.add(vTemp.x, vTemp.y);
				target.setPosition(upperLeft.x, upperLeft.y);
				return true;
			} else if (keycode == Keys.LEFT) {
				vTemp.rotate(-90);
				upperLeft.add(vTemp.x, vTemp.y);
				target.setPosition(upperLeft.x, upperLeft.y);
				return true;
			} else if (keycode == Keys.RIGHT) {
				vTemp.rotate(90);
				upperLeft.add(vTemp.x, vTemp.y);
				target.setPosition(upperLeft.x, upperLeft.y);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean handle(Event e) {
		// With the select tool off, every event, including keys and wheel, is refused before
		// reaching the typed callbacks.
		if (!ToolController.getInstance().isSELECT_Objects())
			return false;

		if (e instanceof InputEvent) {
			InputEvent ie = (InputEvent) e;

			// dragging is left to the group selection when several objects are selected
			if (ie.getType() == InputEvent.Type.touchDragged && isGroupSelectionActive()) {
				return false;
			}
			// Hidden world objects receive no callbacks at all. touchUp can therefore only un-hide
			// an object that was visible when pressed.
			if (target != null && target.getWorldObject() != null && !target.getWorldObject().isHidden()) {

				return super.handle(e);
			} else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		// Focus is taken first so later wheel and key events are routed to this actor. The pointer
		// state is saved before the group check, so offsets exist even when a ctrl-click returns
		// early.
		setScrollFocus();
		setKeyboardFocus();
		deliverSelectionEvent(x, y, button);
		target.calculateSurroundingEdges();
		saveInitialPointerState(x, y);
		if (handleGroupSelection(button)) {
			return true;
		}
		if (button == Buttons.LEFT) {
			activeButton = button;
			// A double click posts MODIFY_OBJECT and does not refresh the old transform, so the
			// next touchUp compares against the snapshot from the earlier click.
			if (isDoubleClick()) {
				dressing.events.Event e = new dressing.events.Event(SceneEvent.MODIFY_OBJECT.name(),
						target.getWorldObject());
				EventDriver.getDriver().deliverEvent(e);
			} else {
				selectKitchenElementIfApplicable();
				saveOldTransformStates();
			}
		}
		return true;
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		// Clearing activeButton here stops any further touchDragged from moving the actor until
		// the next left press.
		activeButton = -1;
		target.getWorldObject().setHidden(false);
		target.setRotation(rotation);
		// Builds one command stack from the differences between the world object's current
		// rotation, position and dimension and the values saved at press time. Position and
		// dimension use a 0.001 tolerance, while rotation must match exactly.
		if (!ToolController.getInstance().isFREEZE_MOVE() && button == Buttons.LEFT
				&& target.getWorldObject().isMoveable()) {
			CommandStack cmdStack = new CommandStack("change from window submit", "change from window",
					new ArrayList<>());
			float newRot = target.getWorldObject().getRotation();
			Vector3 newPos = target.getWorldObject().getRealWorldPosition();
			Vector4 newDim = target.getWorldObject().getObjectDimention();
			boolean hasNonNullCommand = false;

			if (newRot != target.getOldRotation()) {
				RotateCommand cmds = new RotateCommand("rotate " + target.getWorldObject().getName(), "rotate",
						target.getWorldObject(), target.getOldRotation(), newRot);
				cmdStack.addCommand(cmds);
				hasNonNullCommand = true;
			}

			if (!newPos.epsilonEquals(target.getOldPosition(), 0.001f)) {
				MoveCommand cmds = new MoveCommand("move " + target.getWorldObject() + "", "move",
						target.getOldPosition(), newPos, target.getWorldObject());
				cmdStack.addCommand(cmds);
				hasNonNullCommand = true;
			}
			if (!newDim.epsilonEquals(target.getOldDimention(), 0.001f)) {
				ScaleCommand cmds = new ScaleCommand("move " + target.getWorldObject().getName(), "move",
						target.getOldDimention(), newDim, target.getWorldObject());
				cmdStack.addCommand(cmds);
				hasNonNullCommand = true;
			}

			if (hasNonNullCommand) {
				rectifyAndAddCommand(cmdStack);
			} else if (!cmdStack.getStack().isEmpty()) {
				addCommandToController(cmdStack);
			}

		}

		// The z-index is restored for every button, whether or not the object moved.
		target.setZIndex(oldIndex);
		// A right release posts OBJECT_RIGHT_CLICK with the release point converted to stage
		// coordinates.
		if (button == Buttons.RIGHT) {
			Vector2 localToStageCoordinates = target.localToStageCoordinates(new Vector2(x, y));
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("location", new Vector3(localToStageCoordinates, 0));
			eventData.put("source", target.getWorldObject());
			String eventName = SceneEvent.OBJECT_RIGHT_CLICK.name();
			EventDriver.getDriver().deliverEvent(new dressing.events.Event(eventName, eventData));
		}
	}

	/**
	 * Snapshots the state, lets the current screen's controller rectify the position, then appends
	 * commands for whatever rectification changed, using a 1e-7 tolerance. The single posted stack
	 * therefore records both the drag and the snap for undo.
	 */
	protected void rectifyAndAddCommand(CommandStack cmdStack) {
		Vector3 oldPos = target.getWorldObject().getRealWorldPosition();
		Vector4 oldDim = target.getWorldObject().getObjectDimention();
		float oldRot = target.getWorldObject().getRotation();

		if (shouldRectify()) {
			((AbstractScreen) Scene.game.getScreen()).getController().rectifyPosition(target);
		}
		Vector3 newPos = target.getWorldObject().getRealWorldPosition();
		Vector4 newDim = target.getWorldObject().getObjectDimention();
		float newRot = target.getWorldObject().getRotation();

		if (newRot != oldRot) {
			cmdStack.addCommand(new RotateCommand("rotate", "rotate", target.getWorldObject(), oldRot, newRot));
		}
		if (!newPos.epsilonEquals(oldPos, 0.0000001f)) {
			cmdStack.addCommand(new MoveCommand("move", "move", oldPos, newPos, target.getWorldObject()));
		}
		if (!newDim.epsilonEquals(oldDim, 0.0000001f)) {
			cmdStack.addCommand(new ScaleCommand("scale", "scale", oldDim, newDim, target.getWorldObject()));
		}

		addCommandToController(cmdStack);
	}

	protected void addCommandToController(CommandStack cmdStack) {
		EventDriver.getDriver().deliverEvent(SceneEvent.EXECUTE_CMD, cmdStack);
	}

	protected boolean shouldRectify() {
		// Rectification is skipped when the free-move tool is on or either shift key is held.
		return !ToolController.getInstance().isFREE_MOVE()
				&& !Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) && !Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT);
	}

	@Override
	public void touchDragged(InputEvent event, float x, float y, int pointer) {
		if (ToolController.getInstance().isFREEZE_MOVE())
			return;
		// Right button draging not allowed
		if (activeButton != Buttons.LEFT)
			return;

		// Example: a press at local (30,20) and a drag event at (35,18) give a delta of (5,-2).
		// The actor moves by it, and the pointer sits at (30,20) again.
		float deltaX = x - xoffset;
		float deltaY = y - yoffset;
		target.setRotation(0);
		// Outside the surface screen, a dragged object is raised above the others and any
		// constraint on its world object is removed from the scene.
		if (!(Scene.game.getScreen() instanceof SurfaceScreen)) {
			target.setZIndex(100);
			if (target.getWorldObject().isConstraint()) {
				target.getWorldObject().getScene().removeConstraint(target.getWorldObject());
			}
		}
		Vector2 newPosition = new Vector2(target.getX() + deltaX, target.getY() + deltaY);

		// The move applies to movable objects, to any object while W is held, or to a Wall when
		// wall moving is allowed. Otherwise only the rotation and z-index changes above take
		// effect.
		if (target.getWorldObject().isMoveable() || Gdx.input.isKeyPressed(Keys.W)
				|| (target.getWorldObject() instanceof Wall && ToolController.getInstance().isALLOW_WALL_MOVE())) {

			target.setPosition(newPosition.x, newPosition.y);
		}
		if (Scene.game.getScreen() instanceof SurfaceScreen) {
			DrawingHelper.drawPositionOnWalls(target);
		}
	}

	@Override
	public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
	}

	 @Override
	    public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
	        // Scroll focus is dropped on leaving the actor only if more than 2000 ms have passed
	        // since lastClickDate.
	        long newClickDate = System.currentTimeMillis();
	        if(	target != null
	            && target.getStage() != null
	            && target.equals(target.getStage().getScrollFocus())
	            && newClickDate - lastClickDate > 2000) {

	            target.getStage().setScrollFocus(null);
	        }
	    }

	@Override
	public boolean scrolled(InputEvent event, float x, float y, int amount) {

		// The wheel is left to other listeners on a surface-controller screen, with either ctrl
		// key held, or under the freeze tool.
		if (((AbstractScreen) Scene.game.getScreen()).getController() instanceof SurfaceController
				|| Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT)
				|| ToolController.getInstance().isFREEZE_MOVE()) {

			return false;
		}
		if (!target.getWorldObject().isMoveable()) {
			return false;
		}

		// shift + wheel rotates the object in steps of 15 degrees
		if (Gdx.input.isKeyPressed(Keys.SHIFT_LEFT)) {
			float oldRot = target.getWorldObject().getRotation();
			// Integer division keeps only the sign of amount. For example, 3 gives 15° and -2
			// gives -15°.
			float rotation = 15 * (amount / Math.abs(amount));
			target.rotateBy(rotation);

			rotation = target.getRotation();
			// Java's remainder keeps the sign, so 375 becomes 15 and -375 becomes -15.
			rotation = rotation % 360;
			target.getWorldObject().setRotation(rotation);
			target.positionChanged();
			float newRot = target.getWorldObject().getRotation();

			RotateCommand cmd = new RotateCommand("rotate " + target.getWorldObject().getName(), "rotate",
					target.getWorldObject(), oldRot, newRot);
			// Each wheel step is posted as its own RotateCommand rather than being collected into
			// a stack.
			EventDriver.getDriver().deliverEvent(SceneEvent.EXECUTE_CMD, cmd);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the edge of the target nearest to the point, measured with lineToPointDistance, if
	 * that edge is closer than 100; otherwise it returns null. An empty edge list also gives null.
	 * All edges are deselected first, so at most one edge ends up selected, and on a tie the
	 * earlier edge is kept because of the strict comparison.
	 */
	public Edge detectEdgeSelection(Vector3 intersectionPoint) {
		Edge clEdge = null;
		List<Edge> edges = target.calculateEdges();

		for (Edge temp : edges) {
			if (clEdge == null)
				clEdge = temp;
			else {
				float distance = MathUtilities.lineToPointDistance(intersectionPoint.x, intersectionPoint.y,
						temp.getV0().x, temp.getV0().y, temp.getV1().x, temp.getV1().y);
				float cl = MathUtilities.lineToPointDistance(intersectionPoint.x, intersectionPoint.y,
						clEdge.getV0().x, clEdge.getV0().y, clEdge.getV1().x, clEdge.getV1().y);
				if (distance < cl) {
					clEdge = temp;
				}

			}

		}
		for (Edge temp : edges) {
			temp.setSelected(false);
		}
		if (clEdge != null) {

			float cl = MathUtilities.lineToPointDistance(intersectionPoint.x, intersectionPoint.y, clEdge.getV0().x,
					clEdge.getV0().y, clEdge.getV1().x, clEdge.getV1().y);
			if (cl < 100) {

				clEdge.setSelected(true);
				return clEdge;
			}
		}
		return null;

	}

	@Override
	public boolean keyUp(InputEvent event, int keycode) {
		// With shift held, R and P adjust rotation or position. Without shift, forward delete
		// posts a RemoveObjectCommand but still reports the key as unhandled.
		if (Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT)) {
			if (keycode == Keys.R) {
				target.adjustRotation();
				return true;
			} else if (keycode == Keys.P) {
				target.adjustPosition();
				return true;
			}
			return false;
		} else if (keycode == Keys.FORWARD_DEL) {
			RemoveObjectCommand cmd = new RemoveObjectCommand(target.getWorldObject());
			EventDriver.getDriver().deliverEvent(SceneEvent.EXECUTE_CMD, cmd);
		}
		return false;
	}

	/**
	 * A variant of touchDown. A left click within 300 ms of the last click opens the measure
	 * window, while a slower one selects the element and snapshots the old transform. A right
	 * click on a surface-controller screen toggles this actor as the controller's reference.
	 * lastClickDate is updated for every button.
	 */
	public boolean touchDownGrp(InputEvent event, float x, float y, int pointer, int button) {
		xoffset = x;
		yoffset = y;
		rotation = target.getRotation();
		if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT)) {
			GroupSelection.getInstance().toggleSelection(target.getWorldObject());

		}

		long newClickDate = System.currentTimeMillis();
		if (target != null && target.getWorldObject() != null && button == Buttons.LEFT) {
			if (newClickDate - lastClickDate < 300) {
				// Display.asyncExec runs the runnable on the SWT UI thread, the thread SWT widgets
				// must be used from.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MesureWidow window = MesureWidow.getInstance();
						window.setKitchenElemtn((KitchenElement) target.getWorldObject());
						window.show();
					}
				});
			} else {
				if (target.getWorldObject() instanceof KitchenElement
						&& ((KitchenElement) target.getWorldObject()).getDesignObject() instanceof DesignObject3D) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							GdxPart
									.setSelectedElement(
											(Space3D) ((KitchenElement) target.getWorldObject()).getDesignObject());
						}
					});
				}

				target.setOldRotation(target.getWorldObject().getRotation());
				target.setOldPosition(target.getWorldObject().getRealWorldPosition());
				target.setOldDimention(target.getWorldObject().getObjectDimention());
			}
		}
		if (target != null && target.getWorldObject() != null && button == Buttons.RIGHT
				&& ((AbstractScreen) Scene.game.getScreen())
						.getController() instanceof SurfaceController) {
			SurfaceController surCon = (SurfaceController) ((AbstractScreen) Scene.game.getScreen())
					.getController();
			if (surCon.getReference() == target) {
				surCon.setReference(null);
			} else {
				surCon.setReference(target);
			}
		}
		lastClickDate = newClickDate;
		return true;
	}

	protected boolean isGroupSelectionActive() {
		// Active only when the selection has more than one element. Null, empty and single
		// selections are treated as inactive.
		return !(GroupSelection.getInstance().getSelection() == null || GroupSelection.getInstance().getSelection()
				.size() <= 1);
	}

	protected boolean handleGroupSelection(int button) {
		// A ctrl press toggles the target and snapshots its transform, returning true so touchDown
		// stops before drag and double-click handling.
		if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT)) {
			GroupSelection.getInstance().toggleSelection(target.getWorldObject());
			saveOldTransformStates();
			return true;
		}

		// Clears the selection and then toggles the target, returning false so touchDown carries
		// on with single-object handling.
		GroupSelection.getInstance().clearSelection();
		GroupSelection.getInstance().toggleSelection(target.getWorldObject());
		return false;
	}

	protected void setScrollFocus() {
		if (target != null && target.getStage() != null) {
			target.getStage().setScrollFocus(target);
		}
	}

	protected void setKeyboardFocus() {
		if (target != null && target.getStage() != null) {
			target.getStage().setKeyboardFocus(target);
		}
	}

	protected void deliverSelectionEvent(float x, float y, int button) {
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		// The location is sent in stage coordinates, so receivers do not depend on this actor's
		// local frame.
		Vector2 localToStageCoordinates = target.localToStageCoordinates(new Vector2(x, y));
		eventData.put("location", new Vector3(localToStageCoordinates, 0));
		eventData.put("source", target.getWorldObject());
		String eventName = SceneEvent.OBJECT_SELECTED.name();
		EventDriver.getDriver().deliverEvent(new dressing.events.Event(eventName, eventData));
	}

	protected void saveInitialPointerState(float x, float y) {
		xoffset = x;
		yoffset = y;
		rotation = target.getRotation();
		oldIndex = target.getZIndex();
	}

	protected boolean isDoubleClick() {
		long newClickDate = System.currentTimeMillis();
		// Every call updates lastClickDate, so three clicks 200 ms apart report two double clicks.
		boolean doubleClk = newClickDate - lastClickDate < 250;
		lastClickDate = newClickDate;
		return doubleClk;
	}

	protected void selectKitchenElementIfApplicable() {
		if (target.getWorldObject() instanceof KitchenElement
				&& ((KitchenElement) target.getWorldObject()).getDesignObject() instanceof DesignObject3D) {
			// Runs on the SWT UI thread because the selection is set in the SWT part.
			Display.getDefault().asyncExec(() -> {
				GdxPart.setSelectedElement((Space3D) ((KitchenElement) target.getWorldObject()).getDesignObject());
			});
		}
	}

	protected void saveOldTransformStates() {
		target.setOldRotation(target.getWorldObject().getRotation());
		target.setOldPosition(target.getWorldObject().getRealWorldPosition());
		target.setOldDimention(target.getWorldObject().getObjectDimention());
	}

	/**
	 * Toggles this actor as the reference of a SurfaceController screen: the same actor twice
	 * clears it, and a different actor replaces it.
	 */
	protected void toggleSurfaceControllerReference() {
		if (Scene.game.getScreen() instanceof AbstractScreen) {
			AbstractScreen screen = (AbstractScreen) Scene.game.getScreen();
			if (screen.getController() instanceof SurfaceController) {
				SurfaceController controller = (SurfaceController) screen.getController();
				if (controller.getReference() == target) {
					controller.setReference(null);
				} else {
					controller.setReference(target);
				}
			}
		}
	}

	public <T extends Object2D> T getTarget() {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) target;
	}
}
