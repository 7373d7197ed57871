/*
 * The contract of a G-code writer: a header from a point, one block for each hole, groove or
 * rectangular pocket, and a whole program for each face of a piece.
 */
package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

import dressing.model.Piece2D;

import java.util.Map;

import param.Tool;
import param.cam.MachineHead;

public interface GcodeGenerator {

	String generateHeader(Vector3 point);

	/**
	 * Depth is an int here while the shapes hold it as a double, so callers must cast before
	 * calling.
	 */
	String generateHoleBlock(Tool tool, MachineHead head, Vector3 start, Vector3 end, int depth);

	String generaterRainureBlock(Tool tool, MachineHead head, Vector3 start, Vector3 end, int depth);

	String generaterRectangulaireFreizeBlock(Tool tool, MachineHead head, Vector3 point1, Vector3 point2,
			Vector3 point3, Vector3 point4, Vector3 piece, int depth, float cutterRadius);

	/**
	 * Le programme de chaque face de la piece ("face", "back").
	 */
	Map<String, String> generateCode(Piece2D piece);
}
