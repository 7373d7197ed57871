/*
 * Bundles several commands into one change. Execute, redo, verify and dispose pass through the
 * children in insertion order, while undo runs them from last to first so each child reverts onto
 * the state it produced.
 */
package dressing.ui;

import java.util.ArrayList;
import java.util.List;

/** Several changes done and undone as one: undone in reverse order. */
public class CommandStack implements ChangeCommand {
	private final String id;
	private final String description;
	private final List<ChangeCommand> stack;

	public CommandStack(String id, String description, List<ChangeCommand> stack) {
		this.id = id;
		this.description = description;
		// A null list becomes an empty one, so the loops below need no null check.
		this.stack = stack != null ? stack : new ArrayList<>();
	}

	public void addCommand(ChangeCommand command) {
		stack.add(command);
	}

	public List<ChangeCommand> getStack() {
		return stack;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void execute() {
		for (ChangeCommand command : stack) {
			command.execute();
		}
	}

	@Override
	public void undo() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).undo();
		}
	}

	@Override
	public void redo() {
		for (ChangeCommand command : stack) {
			command.redo();
		}
	}

	@Override
	public void verify() {
		for (ChangeCommand command : stack) {
			command.verify();
		}
	}

	@Override
	public void dispose() {
		for (ChangeCommand command : stack) {
			command.dispose();
		}
		// The stack is emptied after disposal, so later calls reach no child.
		stack.clear();
	}
}
