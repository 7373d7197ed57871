package dressing.handlers.gdx;

import dressing.controller.tools.ToolController;

/**
 * Switches the tools of the plan; the drawing and measuring tools give the hand back to the selection tool
 * through it when they end.
 */
public class ToolControlHandler {
	private static ToolControlHandler instance;

	public static synchronized ToolControlHandler getInstance() {
		if (instance == null) {
			instance = new ToolControlHandler();
		}
		return instance;
	}

	public void triggerSelectObject() {
		ToolController.getInstance().selectObjects();
	}
}
