/*
 * Contract for an undoable edit that can be executed, undone, redone, verified and disposed.
 */
package dressing.ui;

import dressing.events.Event;

public interface ChangeCommand {
	public String getID();

	public String getDescription();

	public void redo();

	public void verify();

	public void undo();

	public void dispose();

	public void execute();

	/**
	 * Defaults to an event built from an empty string and null.
	 */
	default Event getEvent() {
		return new Event("", null);
	}
}
