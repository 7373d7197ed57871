package dressing.cam.model;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.CoordinateSystem;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.types.Orientation;

import java.util.ArrayList;

public class SystemCoordinateSwitcher {
	
	private Matrix4 machineTransform;
	
	/**
	 * init must have run first; cpy leaves the caller's point unchanged.
	 */
	public Vector3 toMachineCoordinate(Vector3 worldPoint) {
		return worldPoint.cpy().mul(machineTransform);
	}

	// Picks the machine coordinate system according to the piece orientation
	void init(Piece2D piece) {
		// Index 7 is read in the vertical case, so the list must then hold at least eight entries.
		ArrayList<CoordinateSystem> systems = CoordinateSystem.getMachineCoordSystem(piece);
		Matrix4 transform = null;
		Orientation orientation = piece.getPieceOrientation();
		
		switch (orientation) {
		case HORIZONTAL:
			transform = systems.get(1).transform; //center of table, up equals toolbit up
			break;
		case VERTICAL:
			Rainure rainure = Util.getPieceAxeRainure(piece);			
			// The top-of-plank system is used only when the groove axis is Z and its Y position
			// does not exceed getHauteurext.
			if (rainure != null && Util.getDesignAxe(rainure).equals(Vector3.Z) && rainure.getYpos() <= piece.getHauteurext()) {
				transform = systems.get(7).transform; 							  			   //on top of the plank
			} else {
				transform = systems.get(5).transform; 		
			}			
			break;
		case PROUFOUND:
			transform = systems.get(1).transform; //center of table, up equals toolbit up
			break;	
		default:
			transform = systems.get(0).transform; 						 //left on plan ref
		}
		
		this.machineTransform = transform;
	}
	
	/**
	 * Same choice as init, except VERTICAL always takes index 5, and the result is returned rather
	 * than stored.
	 */
	Matrix4 initMat(Piece2D piece) {
		ArrayList<CoordinateSystem> systems = CoordinateSystem.getMachineCoordSystem(piece);
		Matrix4 transform = null;
		Orientation orientation = piece.getPieceOrientation();
		
		switch (orientation) {
		case HORIZONTAL:
			transform = systems.get(1).transform; //center of table, up equals toolbit up
			break;
		case VERTICAL:
			transform = systems.get(5).transform;
			break;
		case PROUFOUND:
			transform = systems.get(1).transform; //center of table, up equals toolbit up
			break;	
		default:
			transform = systems.get(0).transform; 						 //left on plan ref
		}
		
		return transform;
	}

}
