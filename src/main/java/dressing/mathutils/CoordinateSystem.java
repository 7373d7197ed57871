/*
 * Builds libGDX transforms that place local frames on the corners of a Piece2D.
 * getMachineCoordSystem picks the length axis from a groove or the largest extent and the depth
 * axis from the smallest extent. For each corner it returns a world-to-local matrix.
 * getPieceCoordinateSytem instead returns local-to-world matrices with axis-aligned, sign-flipped
 * axes and positions scaled by 0.01. getTransformMatrix and getRotationMatrix build the same kind
 * of matrix from explicit axes, and main exercises them on one example.
 */
package dressing.mathutils;

import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.Util;
import dressing.model.Piece2D;
import dressing.model.Rainure;

import java.util.ArrayList;

public class CoordinateSystem {
	
	public Matrix4 transform ;
	private Vector3 origin ;
	
	public CoordinateSystem() {

		transform = new Matrix4() ;
		origin = new Vector3() ;
	
		
	}
	
	/**
	 * The field holds the caller's vector itself, while setTranslation copies its values into the
	 * matrix.
	 */
	public CoordinateSystem(Vector3 origin) {
		
		this.origin = origin ;
		this.transform = new Matrix4() ;
		this.transform.setTranslation(origin) ;
		
	}
	
	/**
	 * With this constructor the origin field stays null.
	 */
	public CoordinateSystem(Matrix4 transform) {

		this.transform = transform ;
	}
	
	/**
	 * libGDX Vector3.mul changes the vector it is called on, so the argument itself becomes the
	 * result.
	 */
	private Vector3 coordsOf(Vector3 point) {
		
		return point.mul(this.transform) ;
	}
	
	/**
	 * Returns (length, height, depth). Depth is the smallest extent and height is whichever extent
	 * remains. Example: extents 400, 600, 18 with a groove along X give length 400, depth 18,
	 * height 1018-400-18 = 600.
	 */
	public static Vector3 getPieceDimension(Piece2D piece) {
		
			double pieceLength = Math.max(Math.max(piece.getLongeurext(), piece.getHauteurext()) ,
					piece.getProfondeurext()) ;

			
			Rainure rainure = Util.getPieceAxeRainure(piece);
			if(rainure != null) {
			
				Vector3 lengthAxis = Util.getDesignAxe(rainure);	
				
				// These comparisons use reference identity, so only the Vector3.X and Vector3.Y
				// constant instances pick the first two branches, and any other vector selects the
				// depth extent.
				if(lengthAxis == Vector3.X)
				
					pieceLength = piece.getLongeurext();
					
				else if(lengthAxis == Vector3.Y)
					
					pieceLength = piece.getHauteurext();
					
				else 
					
					pieceLength = piece.getProfondeurext() ;
		
				
			}
		
			
			double pieceDepth = Math.min(Math.min(piece.getLongeurext(), 
					piece.getHauteurext()), piece.getProfondeurext()) ;
			
			
			double pieceHeight = piece.getLongeurext() + piece.getHauteurext() + piece.getProfondeurext() 
			- pieceLength - pieceDepth ;
			
		
			
			return new Vector3((float) pieceLength , (float)pieceHeight , (float)pieceDepth) ;
			
	}
	
public static ArrayList<CoordinateSystem> getMachineCoordSystem(Piece2D piece) {

		double pieceLength = Math.max(Math.max(piece.getLongeurext(), piece.getHauteurext()) ,
									piece.getProfondeurext()) ;

		double pieceDepth = Math.min(Math.min(piece.getLongeurext(), 
							piece.getHauteurext()), piece.getProfondeurext()) ;
		
		Vector3 x;
		Rainure rainure = Util.getPieceAxeRainure(piece);
		
		
		
		if(rainure != null) {
			
			// A groove axis overrides the extent-based choice. Otherwise ties resolve in the order
			// length, height, depth.
			x = Util.getDesignAxe(rainure);
		
		}
		
		else if(pieceLength == piece.getLongeurext())
		
			x = Vector3.X;
			
		else if(pieceLength == piece.getHauteurext())
			
			x = Vector3.Y ;
			
		else 
			
			x = Vector3.Z ;

		
		
		Vector3 z;
		
		if(pieceDepth == piece.getLongeurext())
			
			z = Vector3.X;
			
		else if(pieceDepth == piece.getHauteurext())
			
			z = Vector3.Y ;
			
		else 
			
			z = Vector3.Z ;
		
		// This yields the remaining axis only when x and z are distinct unit axes, e.g. x=(1,0,0),
		// z=(0,0,1) gives y=(0,1,0).
		Vector3 y = new Vector3(1F , 1F , 1F).sub(x).sub(z);
		
		
		
		ArrayList<Vector3> origins = piece.getCornersList() ;
		
		
		// The eight sign combinations are used by corner index, so the corners list may hold at
		// most eight entries, or get(counter) throws.
		ArrayList<Vector3> reflections = new ArrayList<Vector3>();
		
		reflections.add(new Vector3(1 , 1 , 1));
		reflections.add(new Vector3(1 , 1 , -1));
		reflections.add(new Vector3(1 , -1 , 1));
		reflections.add(new Vector3(1 , -1 , -1));
		reflections.add(new Vector3(-1 , 1 , 1));
		reflections.add(new Vector3(-1 , 1 , -1));
		reflections.add(new Vector3(-1 , -1 , 1));
		reflections.add(new Vector3(-1 , -1 , -1));
		
		
		
		ArrayList<CoordinateSystem> coordSystems = new ArrayList<CoordinateSystem>();
		int counter = 0 ;
		for(Vector3 origin : origins) {
			
			Vector3 orientedZ = new Vector3() ;
			
			// scl(Vector3) multiplies component-wise, so a unit axis keeps its direction and only
			// flips sign, e.g. Y with (1,-1,1) becomes (0,-1,0).
			Vector3 orientedX = x.cpy().scl(reflections.get(counter));

			Vector3 orientedY = y.cpy().scl(reflections.get(counter)) ;
			orientedZ = z.cpy().scl(reflections.get(counter)) ;
			
			
			
			
			float[] values = {
					orientedX.x , orientedX.y , orientedX.z ,
					orientedY.x , orientedY.y , orientedY.z ,
					orientedZ.x , orientedZ.y , orientedZ.z
			};
			
			// libGDX Matrix3 values are column-major, so the three axes become columns. The
			// inverse therefore maps world directions into the corner frame.
			Matrix3 rotationMatrix = new Matrix3(values).inv() ;
			
			// The translation is -R⁻¹·origin, so the full matrix maps a world point p to R⁻¹(p −
			// origin), putting the corner at local zero.
			Vector3 translation = origin.cpy().scl(-1) ;
			translation.mul(rotationMatrix) ;
			
			float[] val = rotationMatrix.getValues() ;
			float[] vals = {
				val[0] , val[1] , val[2] , 0 ,
				val[3] , val[4] , val[5] , 0 ,
				val[6] , val[7] , val[8] , 0 ,
				translation.x , translation.y , translation.z , 1
			};
			
			Matrix4 transform = new Matrix4(vals);
			CoordinateSystem coordSys = new CoordinateSystem(transform);
			
			coordSystems.add(coordSys) ;
			counter++ ;
			
		}
		
		return coordSystems ;
	}


	/**
	 * Puts the axes into the columns of the matrix. The origin argument is not read.
	 */
	public static Matrix3 getRotationMatrix(Vector3 orientedX, Vector3 orientedY, Vector3 orientedZ, Vector3 origin) {
		
		float[] values = {
				orientedX.x , orientedX.y , orientedX.z ,
				orientedY.x , orientedY.y , orientedY.z ,
				orientedZ.x , orientedZ.y , orientedZ.z
		};
		
		Matrix3 rotationMatrix = new Matrix3(values) ;
		return rotationMatrix ;
	}

	/**
	 * Builds the same world-to-local matrix as the loop in getMachineCoordSystem, with translation
	 * in the last column of the column-major array.
	 */
	public static Matrix4 getTransformMatrix(Vector3 orientedX, Vector3 orientedY, Vector3 orientedZ, Vector3 origin) {
		
		
		Matrix3 rotationMatrix = getRotationMatrix(orientedX, orientedY, orientedZ, origin).inv() ;
		
		Vector3 translation = origin.cpy().scl(-1) ;
		translation.mul(rotationMatrix) ;
		
		float[] val = rotationMatrix.getValues() ;
		float[] vals = {
			val[0] , val[1] , val[2] , 0 ,
			val[3] , val[4] , val[5] , 0 ,
			val[6] , val[7] , val[8] , 0 ,
			translation.x , translation.y , translation.z , 1
		};
		
		Matrix4 transform = new Matrix4(vals);
		return transform ;
	}
	
	public static ArrayList<CoordinateSystem> getPieceCoordinateSytem(Piece2D piece){



		ArrayList<Vector3> origins = piece.getCornersList() ;
		
		
		ArrayList<Vector3> reflections = new ArrayList<Vector3>();
		
		reflections.add(new Vector3(1 , 1 , 1));
		reflections.add(new Vector3(1 , 1 , -1));
		reflections.add(new Vector3(1 , -1 , 1));
		reflections.add(new Vector3(1 , -1 , -1));
		reflections.add(new Vector3(-1 , 1 , 1));
		reflections.add(new Vector3(-1 , 1 , -1));
		reflections.add(new Vector3(-1 , -1 , 1));
		reflections.add(new Vector3(-1 , -1 , -1));
		 
		
		// Each corner gets its own copy of the identity, because setTranslation and the val writes
		// change the matrix in place.
		Matrix4 id = new Matrix4() ;
		ArrayList<CoordinateSystem> coordSystems = new ArrayList<CoordinateSystem>();
		int counter = 0 ;
		
		for(Vector3 origin : origins) {
		
			// The translation is the corner plus the piece's absolute position, scaled by 0.01.
			// For example, corner (0,0,0) at position (100,50,0) gives (1,0.5,0).
			Matrix4 transform = id.cpy().setTranslation(
					origin.cpy().add((float)piece.getXPosABS() , 
									(float)piece.getYPosABS() , 
									(float)piece.getZPosABS()).scl(0.01f)
					);
			
			
			// Matrix4 val is column-major, so indices 0-2, 4-6 and 8-10 are the X, Y and Z axis
			// columns. From the identity, each axis simply takes its reflection sign.
			Vector3 c1 = new Vector3(transform.val[0] , transform.val[1] ,transform.val[2]) ;
			Vector3 c2 = new Vector3(transform.val[4] , transform.val[5] ,transform.val[6]) ;
			Vector3 c3 = new Vector3(transform.val[8] , transform.val[9] ,transform.val[10]) ;
			
			c1.scl(reflections.get(counter).x) ;
			c2.scl(reflections.get(counter).y) ;
			c3.scl(reflections.get(counter).z) ;
			
			transform.val[0] = c1.x ;
			transform.val[1] = c1.y ;
			transform.val[2] = c1.z ;
			
			transform.val[4] = c2.x ;
			transform.val[5] = c2.y ;
			transform.val[6] = c2.z ;
			
			transform.val[8] = c3.x ;
			transform.val[9] = c3.y ;
			transform.val[10] = c3.z ;
		
			
			CoordinateSystem coordSys = new CoordinateSystem(transform);
			coordSystems.add(coordSys) ;
			counter++ ;
			
		}
		
		return coordSystems ;
		
	}

	public static void main(String[] args) {
		Vector3 x = new Vector3(0 , 0 , -1) ;
		Vector3 y = new Vector3(0 , -1 , 0) ;
		Vector3 z = new Vector3(1 , 0 , 0) ;
		
		Vector3 origin = new Vector3(0 , 18 , 600) ;
		
		
		Matrix4 transform = getTransformMatrix(x , y , z , origin) ;
		Matrix3 rotationMatrix = getRotationMatrix(x , y , z , origin) ;
		
		// Inverting gives the local-to-world map p → R·p + origin. Here (58,9,0) becomes
		// 58·(0,0,-1) + 9·(0,-1,0) + (0,18,600) = (0,9,542).
		transform = transform.inv() ;
		
		Vector3 worldPoint = new Vector3(58 , 9 , 0) ;
		Vector3 image = worldPoint.cpy().mul(transform) ;
		System.err.println(image.toString());
		
		param.Direction dir = param.Direction.ZMINUS ;
		dressing.cam.model.Direction dir1 = dressing.cam.model.Direction.valueOf(dir.getLiteral());
		Vector3 VoriginDirection = dir1.toVector();
		Vector3 VRotatedDirection = VoriginDirection.cpy();
		// The direction is multiplied by R itself, not its inverse, so it is carried from the
		// local frame's axes into world axes.
		VRotatedDirection.mul(rotationMatrix);
		dressing.cam.model.Direction rotatedDirection = dressing.cam.model.Direction.fromVector(VRotatedDirection);
		System.err.println(rotatedDirection.toString());

	}
}
