package dressing.cam.model;

/**
 * Face d'une piece vue pour l'usinage.
 */
public enum PlanUsinage {
	FRONT, BACK, LEFT, RIGHT, TOP, DOWN
}
