package dressing.controller.tools;

/**
 * The state of the plan tools: whether clicks select objects (off while a drawing tool works), the room polygon
 * drawing, and the move modes (frozen, free of snapping, walls movable).
 */
public class ToolController {
	private static ToolController instance;

	private boolean SELECT_Objects = true;
	private boolean DRAW_ROOM_POLYGONE = false;
	private boolean FREEZE_MOVE = false;
	private boolean FREE_MOVE = false;
	private boolean ALLOW_WALL_MOVE = false;

	public static synchronized ToolController getInstance() {
		if (instance == null) {
			instance = new ToolController();
		}
		return instance;
	}

	/** back to the selection tool: clicks select and move objects */
	public void selectObjects() {
		SELECT_Objects = true;
		DRAW_ROOM_POLYGONE = false;
	}

	public boolean isSELECT_Objects() {
		return SELECT_Objects;
	}

	public boolean isDRAW_ROOM_POLYGONE() {
		return DRAW_ROOM_POLYGONE;
	}

	public boolean isFREEZE_MOVE() {
		return FREEZE_MOVE;
	}

	public boolean isFREE_MOVE() {
		return FREE_MOVE;
	}

	public boolean isALLOW_WALL_MOVE() {
		return ALLOW_WALL_MOVE;
	}

	/** switches the moving of walls on or off */
	public void setALLOW_WALL_MOVE() {
		ALLOW_WALL_MOVE = !ALLOW_WALL_MOVE;
	}
}
