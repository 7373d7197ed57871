package dressing.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Petits calculs communs aux gestionnaires de design.
 */
public class MechanicDesignHelper {

	public static boolean isClose(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

	/**
	 * Profondeur de la rainure de fond du caisson de la piece : la plus profonde des rainures que portent les pieces
	 * du caisson, mesuree dans l'epaisseur de la piece qui la porte ; 0 sans rainure.
	 */
	public static double getRainureProf(DesignObject3D piece) {
		if (piece == null) {
			return 0;
		}
		DesignObject3D root = piece.getRoot();
		double prof = 0;
		for (Piece2D host : root.getListPieces()) {
			for (Rainure rainure : host.getPiecesRainures()) {
				Vector3 axis = thicknessAxis(host);
				prof = Math.max(prof, axis.dot(rainure.getSize()));
			}
		}
		return prof;
	}

	private static Vector3 thicknessAxis(Piece2D piece) {
		switch (piece.getPieceOrientation()) {
		case VERTICAL:
			return Vector3.X;
		case HORIZONTAL:
			return Vector3.Y;
		default:
			return Vector3.Z;
		}
	}
}
