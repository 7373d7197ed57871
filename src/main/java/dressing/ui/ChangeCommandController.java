/*
 * Keeps an undo/redo history of ChangeCommand objects and can be driven by direct calls or by
 * scene events. execute runs a command and pushes it on the undo stack. undo moves the top command
 * to the redo stack, and redo moves it back. Subscription happens in the constructor and again on
 * component activation.
 */
package dressing.ui;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.scenes.SceneEvent;

import java.util.Stack;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(service = ChangeCommandController.class, immediate = false)
public class ChangeCommandController implements EventHandler {
	public final Stack<ChangeCommand> undoStack = new Stack<>();
	public final Stack<ChangeCommand> redoStack = new Stack<>();

	public ChangeCommandController() {
		subscribeToEvents();
	}

	@Activate
	public void subscribeToEvents() {

		subscribe(SceneEvent.EXECUTE_CMD.name(), SceneEvent.UNDO.name(), SceneEvent.REDO.name());
	}

	public void execute(ChangeCommand cmd) {
		cmd.execute();
		undoStack.push(cmd);
		// A new command starts a new branch of history, so previously undone commands can no
		// longer be redone.
		redoStack.clear();
	}

	public void undo() {
		// With an empty stack, undo and redo do nothing.
		if (undoStack.isEmpty())
			return;
		ChangeCommand cmd = undoStack.pop();
		cmd.undo();
		redoStack.push(cmd);
	}

	public void redo() {
		if (redoStack.isEmpty())
			return;
		ChangeCommand cmd = redoStack.pop();
		cmd.redo();
		undoStack.push(cmd);
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
	}

	@Override
	public void handle(Event event) {
		// The topic must be a SceneEvent name, or valueOf throws. For EXECUTE_CMD, the event data
		// must be a ChangeCommand, or the cast fails.
		SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
		switch (sceneEvent) {
		case EXECUTE_CMD:
			execute((ChangeCommand) event.getData());
			break;
		case UNDO:
			undo();
			break;
		case REDO:
			redo();
			break;

		default:
			throw new IllegalArgumentException("Unexpected value: " + sceneEvent);
		}
	}

}
