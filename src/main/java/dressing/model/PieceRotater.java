package dressing.model;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.Direction;
import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.mathutils.MathUtilities;

import java.util.ArrayList;
import java.util.List;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

/**
 * The center, transform and origin fields are set by rotatePiece and read by rotateTrou and
 * rotateUsinage. Those two are only meaningful during or right after rotatePiece on the same
 * piece, and one instance must not be shared between threads.
 */
public class PieceRotater {

	Vector3 center ;
	Matrix4 transform;
	Vector3 origin;
	public Piece2D rotateForLargestSurface(Piece2D piece,boolean firstRot) {
		/**
		 * this code take the piece and get it's 3 images after rotation and return the
		 * image with the largest front (FACE) surface
		 * 
		 * 
		 */
		ArrayList<Piece2D> images = new ArrayList<Piece2D>();
		// Each candidate is a quarter turn about X, Y or Z. The first call recurses once, so
		// combinations of two quarter turns are also tried.
		images.add(rotatePiece(piece, Vector3.X, 1));
		images.add(rotatePiece(piece, Vector3.Y, 1));
		images.add(rotatePiece(piece, Vector3.Z, 1));
		// search for the image with the largest image
		Piece2D largestImage = images.get(0);

		for (int i = 0; i < images.size(); i++) {
			// A strict comparison keeps the earliest candidate on equal surfaces.
			if (getSurface(PlanUsinage.FRONT, images.get(i))> getSurface(PlanUsinage.FRONT, largestImage)) {
				largestImage = images.get(i);
			}
		}
		if(firstRot) {
			return 	rotateForLargestSurface(largestImage, false);
		}
		
		//rotate top bottom
		Piece2D largestImage2 = rotatePiece(largestImage, Vector3.X, 2);
		
		List<Usinage> faceUsins = Util.getUsinagesForPlan(PlanUsinage.FRONT, largestImage);
		List<Usinage> backUsins = Util.getUsinagesForPlan(PlanUsinage.FRONT, largestImage2);
		largestImage=faceUsins.size()>backUsins.size()?largestImage:largestImage2;
		
		
	    double pl = (float) Util.getPieceL(largestImage, PlanUsinage.FRONT);
	    double ph = (float) Util.getPieceH(largestImage, PlanUsinage.FRONT);
	    // A final quarter turn about Z makes the length at least the height on the front face.
	    if(pl<ph) {
	    	largestImage = rotatePiece(largestImage, Vector3.Z, 1);
	    	
	    	
	    }
	    
		
		
		return largestImage;
	}

	public Piece2D rotatePiece(Piece2D piece, Vector3 axis, int times) {
		// create center
		float x = (float) piece.getLongeurext();
		float y= (float) piece.getHauteurext();
		float z =(float) piece.getProfondeurext();
		// The center is half the external size, which assumes corners span 0..size. For example,
		// 564×18×535 gives (282, 9, 267.5).
		center = new Vector3(x,y,z).scl(0.5f);// we suppose that the piece is
		// centered arount the center
		// first we create the matrix of rotation
		transform = new Matrix4(Vector3.Zero, new Quaternion(axis, 90 * times),
				new Vector3(1f, 1f, 1f));

		// apply the transform
		ArrayList<Vector3> corners = piece.getCornersList();
		ArrayList<Vector3> rotatedCorners = new ArrayList<Vector3>();
		for (Vector3 corner : corners) {
			Vector3 cpy = corner.cpy();
			cpy.sub(center).mul(transform);
			// take the center // rotate for 1
			rotatedCorners.add(cpy);
		}

		Vector3[] bounds = MathUtilities.getBoundaries(rotatedCorners);
		// After rotating about the center, coordinates can be negative. Shifting by the minimum
		// corner puts the piece back at the origin.
		origin=bounds[0];
		
		for (Vector3 corner : rotatedCorners) {
			corner.sub(origin);
			MathUtilities.round(corner, 0);
		}
		Vector3 rdims =  bounds[1].cpy().sub(bounds[0]);
		MathUtilities.round(rdims, 0);
		Piece2D rotatedPiece = new Piece2D();
		// The dot product with each unit axis picks that component of the rotated extent.
		rotatedPiece.setLongeurext(rdims.dot(Vector3.X));
		rotatedPiece.setHauteurext(rdims.dot(Vector3.Y));
		rotatedPiece.setProfondeurext(rdims.dot(Vector3.Z));
		rotatedPiece.setName(piece.getName());
		
		// apply it to the piece
		try {
			// Only Trou, Cavity and Rainure machinings are copied; any other type is absent from
			// the rotated piece.
			for (Usinage usinage : piece.getusinage()) {
				// rotate TROUS
				if (usinage instanceof Trou) {
					Usinage rotatedTrou = rotateTrou((Trou) usinage);
					rotatedTrou.setParentdesign(rotatedPiece);
					rotatedPiece.addElement(rotatedTrou);
				} else if(usinage instanceof Cavity || usinage instanceof Rainure) {
					Usinage rotatedusinage = rotateUsinage(usinage);
					rotatedusinage.setParentdesign(rotatedPiece);
					rotatedPiece.addElement(rotatedusinage);
				}

			

			}

		} catch (DesignException | GeometricEngineException e) {
			throw new IllegalStateException("Could not rotate machining of piece " + piece.getName(), e);
		}

		return rotatedPiece;
	}

	/**
	 * this function takes the trou and returns it rotated with the current
	 * transform, relative to the current origin
	 * 
	 * @param trou
	 * @return
	 */
	public Trou rotateTrou(Trou trou) {
		// get the direction as vecotr
		Vector3 dir = trou.getDirection().toVector();
		// The start point goes through the same center/rotate/origin steps as the corners, but is
		// not rounded.
		Vector3 center = trou.getStart().sub(this.center).mul(transform).sub(origin);
		// get the direction
		/// first take the direction again the fixed reper
		// apply the rotation
		// get the new direction
		Trou rotatedTrou = new Trou();
		// create the direction vector
		Vector3 v = dir.cpy().mul(transform);
		// The direction is a vector, so it is rotated without the center or origin shifts.
		Direction rotatedDir = Direction.fromVector(v);
		rotatedTrou.setDirection(rotatedDir);
		rotatedTrou.setDiameter(trou.getDiameter());
		rotatedTrou.setDepth(trou.getDepth());
		rotatedTrou.setXpos(center.x);
		rotatedTrou.setYpos(center.y);
		rotatedTrou.setZpos(center.z);
		return rotatedTrou;
	}
	/**
	 * this function takes the usinage and returns a rainure or cavity bounding its
	 * corners after rotation with the current transform
	 * 
	 * @param usinage
	 * @return
	 */
	public Usinage rotateUsinage(Usinage usinage)  {
		ArrayList<Vector3> corners = usinage.getCorners();
		for (Vector3 corner : corners) {
			corner.sub(this.center).mul(transform).sub(origin);
			MathUtilities.round(corner, 0);
		}
		// The rotated corners are rounded and then bounded. The box minimum becomes the position
		// and its extent the size. A Rainure stays a Rainure; every other type becomes a Cavity.
		Vector3[] bounds = MathUtilities.getBoundaries(corners);
		Usinage rotatedUsinage;
		if(usinage instanceof Rainure)
			rotatedUsinage = new Rainure();
		else 
			rotatedUsinage = new Cavity();
		rotatedUsinage.setPosition( bounds[0]);
		rotatedUsinage.setSize(bounds[1].cpy().sub(bounds[0]));
		return rotatedUsinage;
	}
	public float getSurface(PlanUsinage face, Piece2D piece) {
		return (float) (Util.getPieceL(piece, face) * Util.getPieceH(piece, face));
	}

	/**
	 * Prints the unit axes, offset by the center of a 564×18×535 piece, after a 90-degree turn
	 * about Z.
	 */
	public static void main(String[] args) {

		// center=[282.0, 9.0, 267.5]
		float x = 564;
		float y= 18;
		float z =535;
		Vector3 center = new Vector3(x,y,z).scl(0.5f);// we suppose that the piece is
		// centered arount the center
		// first we create the matrix of rotation
		Matrix4 transform = new Matrix4(Vector3.Zero, new Quaternion(Vector3.Z, 90),
				new Vector3(1f, 1f, 1f));

		// apply the transform
		Vector3 l = new Vector3(1,0,0).add(center).mul(transform);
		Vector3 h = new Vector3(0,1,0).add(center).mul(transform);
		Vector3 d = new Vector3(0,0,1).add(center).mul(transform);
		Vector3 centerX =  center.cpy().add(center).mul(transform);
		Vector3 originX = Vector3.Zero;
		
		System.out.println(l.sub(originX));
		System.out.println(h.sub(originX));
		System.out.println(d.sub(originX));
		System.out.println(centerX);
		System.out.println(originX);
		
	}

}
