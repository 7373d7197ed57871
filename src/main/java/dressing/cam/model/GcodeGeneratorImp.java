package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

import dressing.config.persistence.ResourceManagers;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Trou;
import dressing.model.Usinage;
import dressing.model.types.Orientation;

import java.util.ArrayList;
import java.util.List;

import param.Tool;
import param.cam.MachineHead;
import param.cam.MachineSides;

/**
 * Choix des tetes, des outils et des faces communs aux generateurs de G-code.
 */
public abstract class GcodeGeneratorImp implements GcodeGenerator {

	public static final int FACE = 0;
	public static final int BACK = 1;
	public static final int LATERAL = 100;

	protected List<MachineHead> getHeads() {
		return ResourceManagers.getIntance().getPreference().getConfig().getEngine().getHeads();
	}

	/**
	 * Face de la machine par laquelle entre le foret : par dessus si le trou descend, sinon le chant d'entree.
	 */
	public MachineSides getTrouface(Vector3 start, Vector3 end) {
		float dx = end.x - start.x;
		float dy = end.y - start.y;
		if (Math.abs(dx) < 0.001f && Math.abs(dy) < 0.001f) {
			return MachineSides.FACE;
		}
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx > 0 ? MachineSides.LEFT : MachineSides.RIGHT;
		}
		return dy > 0 ? MachineSides.FRONT : MachineSides.BACK;
	}

	/**
	 * La tete de la face donnee : une tete de percage pour un trou, une fraise pour une cavite ou une rainure.
	 */
	public MachineHead getMachineHead(Usinage usin, MachineSides face) {
		MachineHead fallback = null;
		for (MachineHead head : getHeads()) {
			if (!face.equals(head.getSides())) {
				continue;
			}
			boolean drill = !head.isFreize() && !head.isDisque();
			if ((usin instanceof Trou) == drill) {
				return head;
			}
			if (fallback == null) {
				fallback = head;
			}
		}
		return fallback;
	}

	/**
	 * L'outil de la tete pour l'usinage : pour un trou le foret de son diametre, sinon le premier outil.
	 */
	public Tool getTool(Usinage usin, MachineHead head, MachineSides face) {
		if (head == null) {
			return null;
		}
		if (usin instanceof Trou) {
			double diameter = ((Trou) usin).getDiameter();
			for (Tool tool : head.getTools()) {
				if (Math.abs(tool.getCutterDiameter() - diameter) < 0.01) {
					return tool;
				}
			}
			return null;
		}
		return head.getTools().isEmpty() ? null : head.getTools().get(0);
	}

	/**
	 * La plus grosse fraise de la tete qui ne depasse pas la largeur de la rainure, sinon la plus fine.
	 */
	public Tool getTool(Rainure rainure, MachineHead head, float width) {
		Tool best = null;
		Tool smallest = null;
		for (Tool tool : head.getTools()) {
			if (smallest == null || tool.getCutterDiameter() < smallest.getCutterDiameter()) {
				smallest = tool;
			}
			if (tool.getCutterDiameter() <= width + 0.001
					&& (best == null || tool.getCutterDiameter() > best.getCutterDiameter())) {
				best = tool;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * Joue de la piece ou se fait l'usinage : FACE (0) sur la face principale, BACK (1) sur la face opposee,
	 * LATERAL (100) sur un chant.
	 */
	public int getCheek(Usinage usin, Orientation orientation, Piece2D piece) {
		PlanUsinage primary = piece.getPrimaryPrespective();
		PlanUsinage secondary = piece.getSecondaryPrespective();
		if (usin instanceof Trou) {
			PlanUsinage plan = ((Trou) usin).getprimaryPlan();
			if (plan == primary) {
				return FACE;
			}
			if (plan == secondary) {
				return BACK;
			}
			return LATERAL;
		}
		if (Util.candrawUsinage(usin, primary)) {
			return FACE;
		}
		if (Util.candrawUsinage(usin, secondary)) {
			return BACK;
		}
		return LATERAL;
	}

	/**
	 * Ordonne les quatre sommets du rectangle : bas gauche, bas droite, haut droite, haut gauche.
	 */
	public Vector3[] sortVertices(ArrayList<Vector3> vertices, Vector3 dimension) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (Vector3 v : vertices) {
			minX = Math.min(minX, v.x);
			minY = Math.min(minY, v.y);
			maxX = Math.max(maxX, v.x);
			maxY = Math.max(maxY, v.y);
		}
		float z = vertices.isEmpty() ? dimension.z : vertices.get(0).z;
		return new Vector3[] { new Vector3(minX, minY, z), new Vector3(maxX, minY, z), new Vector3(maxX, maxY, z),
				new Vector3(minX, maxY, z) };
	}
}
