/*
 * Turns a Piece2D board into a box measured in metres with a PBR material, then computes the
 * board's local frame and the outline of its top face. setVertices builds that frame so that its
 * third axis follows the board's thinnest dimension. It then cuts each cavity into the outline as
 * a notch, or keeps the cavity as a separate extrusion outline. setVertices reads piece2D and the
 * cavity list, which the Piece2D constructor fills, and it calls calculateTransform itself. The
 * outline, thickness and extrusion vertices are results that callers read back through their
 * getters.
 */
package melrorio.fabs3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.model.Cavity;
import dressing.model.DesignObject3D;
import dressing.model.ModelProvider;
import dressing.model.Piece2D;
import dressing.model.types.PieceType;
import dressing.ui.engine3d.SceneTexture;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.KitchenElement;
import melrorio.shaders.PbrMaterial;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import param.MaterialTypeInstance;
import param.Vertice3;

@XmlRootElement(name = "planche")
public class Planche {
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	private ArrayList< Vector3> vertices;
	/**
	 * Outline of the top face in transformed x/y. setVertices rebuilds it in place: four rectangle
	 * corners, then cavity corners spliced in.
	 */
	private ArrayList< Vector2> localVertices;
	/**
	 * Cavity outline kept apart from the board outline when the cavity touches neither a corner
	 * nor an edge of the board.
	 */
	private ArrayList< Vector2> extrusionVertices;
	float projection;
	/**
	 * Dimensions and centre position. The Piece2D constructor stores them divided by 1000.
	 */
	float longueur;
	float hauteur;
	float profondeur;
	/**
	 * Distance between the two z levels of the transformed box, written by setVertices.
	 */
	float thickness;
	float x;
	float y;
	float z;
	/**
	 * Set only by the constructors, so setX, setLongueur and the other setters do not update
	 * centre or half extents.
	 */
	private Vector3 center;
	private Vector3 halfExtents;
	Piece2D piece2D;
	PieceType pieceType;
	/**
	 * Stays null unless the source piece has Cavity children, and setVertices checks for that.
	 */
	ArrayList<Cavity> cavities;
	PbrMaterial material;

	private UUID id;
	

	public Planche() {

	}

	private Object userData;

	/**
	 * Null until calculateTransform or setTransform runs.
	 */
	private Matrix4 transform;

	private KitchenElement kitchenElement;

	/**
	 * Converts the piece's extents and absolute corner position into centre-based metres. Example:
	 * XPosABS 100 and Longeurext 600 give longueur 0.6 and x = (100 + 300) / 1000 = 0.4, the
	 * centre rather than the corner.
	 */
	public Planche(Piece2D piece2d, KitchenElement object) {

		this.kitchenElement = object;
		this.longueur =  (float) piece2d.getLongeurext()/1000f;
		this.hauteur =   (float) piece2d.getHauteurext()/1000f;
		this.profondeur =   (float) piece2d.getProfondeurext()/1000f;
		this.x =   (float)(piece2d.getXPosABS() + piece2d.getLongeurext() / 2.0) / 1000f;
		this.y =   (float)(piece2d.getYPosABS() + piece2d.getHauteurext() / 2.0) / 1000f;
		this.z =   (float)(piece2d.getZPosABS() + piece2d.getProfondeurext() / 2.0) / 1000f;


		this.halfExtents = new Vector3(longueur, hauteur, profondeur).scl(0.5f);
		this.center = new Vector3(x, y, z);
		this.pieceType = piece2d.getPiecetype();
		this.piece2D = piece2d;

		MaterialTypeInstance mtlType = piece2d.getMaterialType();
		material = new PbrMaterial(mtlType.getMaterial());

		SceneTexture texture = ModelProvider.getMaterialSceneTexture(mtlType);
		// The texture path is used only when the material type is not a plain colour and a scene
		// texture resolves. Otherwise the albedo is the type's colour, or a zero vector when it
		// has none.
		if( !mtlType.isIsColor() && texture!=null ) {			
			material.setAlbedoMapPath(texture.getPath());			
		}
		else{			
			material.setAlbedoMapPath(null);
			Vector3 color = mtlType.getColor()==null? new Vector3():new Vector3(mtlType.getColor().getR(), mtlType.getColor().getG(), mtlType.getColor().getB());
			material.setAlbedo(color);

			// LED pieces also emit their albedo colour. The colour is copied so that later edits
			// to one vector do not change the other.
			if(piece2d.getPiecetype().isLed())
				material.setEmissive(color.cpy());
		}

		// Gathers cavity children lazily, so a piece without cavities leaves the list null.
		for(DesignObject3D child   :piece2d.getChilds() ){
			if(child instanceof Cavity) {
				if(cavities==null)
					cavities = new ArrayList<Cavity>();
				cavities.add((Cavity)child);
			}
		}

		// The board takes the source piece's identifier, so it can be matched back to that piece.
		this.id = piece2d.getID();

	}

	
	/**
	 * Uses the values as given and ignores motif. Nothing here sets piece2D, which setVertices
	 * dereferences, so setPiece2D must be called first.
	 */
	public Planche(float longueur, float hauteur, float profondeur,
			float x, float y, float z,  String motif) {
		this.longueur = longueur;
		this.hauteur = hauteur;
		this.profondeur = profondeur;
		this.x = x;
		this.y = y;
		this.z = z;
		
		this.halfExtents = new Vector3(this.longueur, this.hauteur, this.profondeur).scl(0.5f);
		this.center = new Vector3(x, y, z);
		this.material = new PbrMaterial();
	}
	
	
	/**
	 * Builds an orthonormal frame (T, B, N) centred on the board, with N along its thinnest
	 * dimension, and stores it as transform.
	 */
	public void calculateTransform() {
		Vector3 xV = new Vector3(this.longueur, 0, 0);
		Vector3 yV = new Vector3(0, this.hauteur, 0);
		Vector3 zV = new Vector3(0, 0, this.profondeur);

		ArrayList<Vector3> axis = new ArrayList<Vector3>();
		axis.add(xV);
		axis.add(yV);
		axis.add(zV);
		// Sorts by squared length in ascending order. List.sort is stable, so equal lengths keep
		// the x, y, z order. Example: a 0.6 × 0.8 × 0.018 board puts the z axis first.
		axis.sort((v0,v1) -> (int)Math.signum(v0.len2()-v1.len2()));

		Vector3 N = axis.get(0).nor();
		// World up is the bitangent unless N is nearly parallel to Y (|N·Y| ≥ 0.99). In that case,
		// as for a horizontal shelf, the second-shortest axis takes its place.
		Vector3 B = Math.abs(N.dot(Vector3.Y))<0.99f ? Vector3.Y.cpy() : axis.get(1).nor();
		// T = B × N, then B = N × T, so the three vectors form a right-handed orthonormal set.
		Vector3 T = B.cpy().crs(N).nor();
		B = N.cpy().crs(T).nor();

		transform = MathUtilities.constructTransformMatrix(T,B,N,center); 

	}

	/**
	 * Recomputes the frame, the top-face outline, the thickness and the cavity cut-outs. It
	 * rebuilds localVertices from scratch on each call.
	 */
	public void setVertices() {
		
		calculateTransform();
		Vector3 origin = new Vector3(this.x, this.y, this.z);
		Vector3 extension = new Vector3(this.longueur/2, this.hauteur/2, this.profondeur/2);
		
		// Facades lose 0.0015 from each half extent in x and y, which makes them 0.003 narrower
		// and shorter overall; depth is unchanged.
		if(piece2D.getPiecetype().isFacade()) {
			extension.sub(0.0015f,0.0015f,0);
		}
		
		ArrayList<Vector3> vertices3D = new ArrayList<Vector3>();
		// The eight box corners come from every sign combination of the half extents around (x, y,
		// z), each multiplied by transform.
		vertices3D.add(origin.cpy().add(extension).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(1,1,-1)).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(1,-1,1)).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(1,-1,-1)).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(-1,1,1)).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(-1,1,-1)).mul(transform));
		vertices3D.add(origin.cpy().add(extension.cpy().scl(-1,-1,1)).mul(transform) );
		vertices3D.add(origin.cpy().add(extension.cpy().scl(-1,-1,-1)).mul(transform) );

		
		
		// Groups corners by their exact z value. The code needs them to land on exactly two
		// levels, the top and bottom faces, which is what the two-slot heights array holds.
		HashMap<Float, ArrayList<Vector2>> faces = new HashMap<Float, ArrayList<Vector2>>();
		for(Vector3 v: vertices3D) {
			ArrayList<Vector2> verticesZ = faces.get(v.z);
			if(verticesZ==null) {
				verticesZ = new ArrayList<Vector2>();
				faces.put(v.z,verticesZ);
			}
			verticesZ.add(new Vector2(v.x,v.y));
		}
		
		Float[] heights = new Float[2];
		faces.keySet().toArray(heights);
		
		// The higher level is the top face. Its bounds are used as two opposite corners of an
		// axis-aligned rectangle.
		float top = Math.max(heights[0], heights[1]);
		Vector2[] borders = MathUtilities.getBoundariesPlane(faces.get(top));
		if(localVertices==null)
			localVertices = new ArrayList<Vector2>();
		else
			localVertices.clear();
		
		// Corner order is min, (min.x, max.y), max, (max.x, min.y). The cavity splicing below
		// inserts into this order.
		localVertices.add(new Vector2(borders[0]));
		localVertices.add(new Vector2(borders[0].x,borders[1].y));
		localVertices.add(new Vector2(borders[1]));
		localVertices.add(new Vector2(borders[1].x,borders[0].y));
		
		thickness = Math.abs(heights[0] - heights[1]);
		
		
		if(this.cavities!=null) {
			for(Cavity cavity : this.cavities) {
				// Cavity sizes and positions get the same millimetre-to-metre scaling and
				// corner-to-centre shift as the board.
				Vector3 cavityDimension = new Vector3((float)cavity.getLongeurext(), (float)cavity.getHauteurext(), (float)cavity.getProfondeurext()).scl(0.001f);
				Vector3 cavityPosition =  new Vector3((float)cavity.getXPosABS(), (float)cavity.getYPosABS(), (float)cavity.getZPosABS()).scl(0.001f);
				
				Vector3 cavOrigin = cavityPosition.cpy().add(cavityDimension.cpy().scl(0.5f));
				Vector3 cavExtension = cavityDimension.cpy().scl(0.5f);
				
				ArrayList<Vector3> cavityVertices3D = new ArrayList<Vector3>();
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(1,1,-1)).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(1,-1,1)).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(1,-1,-1)).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(-1,1,1)).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(-1,1,-1)).mul(transform));
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(-1,-1,1)).mul(transform) );
				cavityVertices3D.add(cavOrigin.cpy().add(cavExtension.cpy().scl(-1,-1,-1)).mul(transform) );
				
				// The highest transformed z marks the cavity's top face. Vertices within 0.001 of
				// it make up that face.
				float topLevel = cavityVertices3D.get(0).z;
				for(int i=1; i<cavityVertices3D.size(); i++) {
					if(topLevel<cavityVertices3D.get(i).z) {
						topLevel = cavityVertices3D.get(i).z;
					}
				}
				
				ArrayList<Vector2> topCavityVertices = new ArrayList<Vector2>();
				for(Vector3 vertex : cavityVertices3D) {
					if(Math.abs(vertex.z - topLevel) < 0.001f) {
						topCavityVertices.add(new Vector2(vertex.x,vertex.y));
					}
				}
				
				Vector2[] boundaries = MathUtilities.getBoundariesPlane(topCavityVertices);
				topCavityVertices.clear();
				// The rectangle is listed in the opposite order to the board outline, and
				// setWinding then sets its direction.
				topCavityVertices.add(new Vector2(boundaries[0]));
				topCavityVertices.add(new Vector2(boundaries[1].x,boundaries[0].y));
				topCavityVertices.add(new Vector2(boundaries[1]));
				topCavityVertices.add(new Vector2(boundaries[0].x,boundaries[1].y));
				
				MathUtilities.setWinding(topCavityVertices, 1);
				
				// Looks for a cavity corner that coincides with a board corner. The loops do not
				// break, so the last matching pair wins.
				int indexInCavityVertices = -1, indexInPieceVertices = -1;
				for(int i=0; i<topCavityVertices.size(); i++) {
					for(int j=0; j<localVertices.size(); j++) {
						if( topCavityVertices.get(i).epsilonEquals(localVertices.get(j)) ) {
							indexInCavityVertices = i;
							indexInPieceVertices = j;
						}
					}
				}
				
				
				
				
				// Shared corner: the board corner is replaced by the cavity's other three corners,
				// taken in order after the matched one. Example: board A,B,C,D sharing B with
				// cavity corner 2 gives A,c3,c0,c1,C,D.
				if(indexInCavityVertices>=0) {
					int indices[] = new int[topCavityVertices.size()-1];
					for(int c=0; c<topCavityVertices.size()-1; c++) {
						int ix = indexInCavityVertices + 1 + c;
						ix = ix%topCavityVertices.size();		
						ix = ix < 0 ? ix+topCavityVertices.size(): ix;
						indices[c] = ix;
					}
					localVertices.remove(indexInPieceVertices);
					ArrayList<Vector2> cav = new ArrayList<Vector2>();
					for(int i=0; i<indices.length; i++) {
						cav.add(topCavityVertices.get(indices[i]));
					}
					localVertices.addAll(indexInPieceVertices,cav);
				}else {
					// Otherwise, looks for a board edge with a cavity vertex on it, tested by
					// distance to both ends summing to the edge length within 0.0001. Only the
					// inner loop breaks, so the last such edge wins, and fuseIndex points just
					// after its first vertex.
					Edge pieceTangentEdge = null;
					Vector2 v0 = null,v1 = null;
					int fuseIndex = -1;
					for (int i = 0; i < localVertices.size(); i++) {
						int next = (i + 1) % localVertices.size();
						v0 = localVertices.get(i);
						v1 = localVertices.get(next);
		
						for (int j = 0; j < topCavityVertices.size(); j++) {
							float sumOfDistance = localVertices.get(i).dst(topCavityVertices.get(j))
									+ localVertices.get(next).dst(topCavityVertices.get(j));
		
							if (Math.abs(sumOfDistance - localVertices.get(i).dst(localVertices.get(next))) < 0.0001f) {
								pieceTangentEdge = new Edge(v0, v1);
								fuseIndex = i + 1;
								break;
							}
						}
					}
					if( pieceTangentEdge!=null) {
						
						// Gives the cavity the board outline's winding, so the walk below adds
						// vertices in the same direction.
						MathUtilities.setWinding(topCavityVertices,MathUtilities.getWinding(localVertices.toArray(new Vector2[0])));
						int start = -1, last = -1;
						// Finds the first cavity edge collinear with the touched board edge; start
						// and last are its two ends.
						for(int i=0; i<topCavityVertices.size()-1; i++) {
							if(topCavityVertices.get(i+1).cpy().sub(topCavityVertices.get(i)).isCollinear(pieceTangentEdge.getDirector()) ){
								start = i;
								last = i+1;
								break;
							}
						}
						
						
						ArrayList<Vector2> cavityAddition = new ArrayList<Vector2>();
						if(start >=0 ) {
							
							// Walks backwards from start until it reaches last, so every cavity
							// vertex is added once. Example with four vertices, start 1 and last
							// 2: indices 1, 0, 3, 2.
							int index = start;
							cavityAddition.add(topCavityVertices.get(index));
							do {
								index = (index-1)%topCavityVertices.size();	
								index = index < 0 ? index+topCavityVertices.size(): index;
								cavityAddition.add(topCavityVertices.get(index));
							}
							while(index!=last);
						}
						
						// If no collinear cavity edge was found, cavityAddition is empty and the
						// outline is unchanged.
						localVertices.addAll(fuseIndex,cavityAddition);
					}else {
						// Each cavity that touches neither a corner nor an edge replaces this
						// list, so only the last such cavity's rectangle remains.
						this.extrusionVertices = new ArrayList<Vector2>();
						for(Vector2 v : topCavityVertices )
							this.extrusionVertices.add(v);
					}
				}
			}
		}
		
		
	}
	
		

	/**
	 * Copies only the size, position and piece type. Centre, half extents, material, piece2D and
	 * id stay unset on the copy.
	 */
	Planche duplicate() {
		Planche clone = new Planche();

		clone.setHauteur(this.hauteur);
		clone.setLongueur(this.longueur);
		clone.setPieceType(this.pieceType);
		clone.setProfondeur(this.profondeur);
		clone.setX(this.x);
		clone.setY(this.y);
		clone.setZ(this.getZ());

		return clone;
	}

	/**
	 * @return the longueur
	 */
	public float getLongueur() {
		return longueur;
	}

	/**
	 * @param longueur
	 *            the longueur to set
	 */
	public void setLongueur(float longueur) {
		this.longueur = longueur;
	}

	/**
	 * @return the hauteur
	 */
	public float getHauteur() {
		return hauteur;
	}

	/**
	 * @param hauteur
	 *            the hauteur to set
	 */
	public void setHauteur(float hauteur) {
		this.hauteur = hauteur;
	}

	/**
	 * @return the profondeur
	 */
	public float getProfondeur() {
		return profondeur;
	}

	/**
	 * @param profondeur
	 *            the profondeur to set
	 */
	public void setProfondeur(float profondeur) {
		this.profondeur = profondeur;
	}

	/**
	 * @return the x
	 */
	public float getX() {
		return x;
	}

	/**
	 * @param x
	 *            the x to set
	 */
	public void setX(float x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public float getY() {
		return y;
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY(float y) {
		this.y = y;
	}

	/**
	 * @return the z
	 */
	public float getZ() {
		return z;
	}

	/**
	 * @param z
	 *            the z to set
	 */
	public void setZ(float z) {
		this.z = z;
	}

	

	/**
	 * @return the material
	 */
	public PbrMaterial getMaterial() {
		return material;
	}
	
	/**
	 * Starts from the library's default glass material. When the piece names its own glass
	 * material and the library has it, a copy of that material is adjusted instead.
	 */
	public PbrMaterial getVitreMaterial() {

		PbrMaterial material = AssetsTextures.getInstance().getMaterial("Verre Claire");

		if (getPiece2D() != null && getPiece2D().getVitreMaterialType() != null
				&& getPiece2D().getVitreMaterialType().getMaterial() != null
				&& getPiece2D().getVitreMaterialType().getMaterial().getName() != null) {
			PbrMaterial vitrematerial = AssetsTextures.getInstance()
					.getMaterial(getPiece2D().getVitreMaterialType().getMaterial().getName());
			if (vitrematerial != null) {
				// Copied so that the texture or colour changes below do not alter the library's
				// shared instance.
				material = vitrematerial.cpy();
			}

			if (material != null) {
				// Non-colour types set an albedo texture only when a texture string is present and
				// a scene texture resolves. Colour types set the albedo when a colour exists.
				if (!getPiece2D().getVitreMaterialType().isIsColor()) {
					if (getPiece2D().getVitreMaterialType().getTexture() != null
							&& !getPiece2D().getVitreMaterialType().getTexture().isEmpty()) {
						SceneTexture sceneTexture = ModelProvider.getMaterialSceneTexture(getPiece2D().getVitreMaterialType());
						String texture = sceneTexture == null ? null : sceneTexture.getPath();
						if (texture != null) {
							material.setAlbedoMapPath(texture);
						}
					}
				} else {
					Vertice3 color = getPiece2D().getVitreMaterialType().getColor();
					if (color != null) {
						material.setAlbedo(new Vector3( color.getR(),color.getG(), color.getB() ));
					}
				}
			}

		}

		return material;
	}

	/**
	 * @return the pieceType
	 */
	public PieceType getPieceType() {
		return pieceType;
	}

	/**
	 * @param pieceType
	 *            the pieceType to set
	 */
	public void setPieceType(PieceType pieceType) {
		this.pieceType = pieceType;
	}

	/**
	 * @param material
	 *            the material to set
	 */
	public void setMaterial(PbrMaterial material) {
		this.material = material;
	}

	/**
	 * @return the vertices
	 */
	public ArrayList< Vector3> getVertices() {
		return vertices;
	}

	/**
	 * @param vertices
	 *            the vertices to set
	 */
	public void setVertices(ArrayList< Vector3> vertices) {
		this.vertices = vertices;
	}

	/**
	 * @return the projection
	 */
	public float getProjection() {
		return projection;
	}

	/**
	 * @param projection
	 *            the projection to set
	 */
	public void setProjection(float projection) {
		this.projection = projection;
	}

	/**
	 * @return the piece2D
	 */
	public Piece2D getPiece2D() {
		return piece2D;
	}

	/**
	 * @param piece2d
	 *            the piece2D to set
	 */
	public void setPiece2D(Piece2D piece2d) {
		piece2D = piece2d;
	}

	/**
	 * @return the userData
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * @param userData
	 *            the userData to set
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public ArrayList< Vector2> getLocalVertices() {
		return localVertices;
	}

	public void setLocalVertices(ArrayList< Vector2> localVertices) {
		this.localVertices = localVertices;
	}

	

	/**
	 * Never returns null: an empty list is created and kept on first access.
	 */
	public ArrayList< Vector2> getExtrusionVertices() {
		if(extrusionVertices==null)
			extrusionVertices = new ArrayList< Vector2>();
		return extrusionVertices;
	}

	public void setExtrusionVertices(ArrayList< Vector2> extrusionVertices) {
		this.extrusionVertices = extrusionVertices;
	}

	/**
	 * @return the transform
	 */
	public Matrix4 getTransform() {
		return transform;
	}

	/**
	 * @param transform the transform to set
	 */
	public void setTransform(Matrix4 transform) {
		this.transform = transform;
	}

	/**
	 * @return the thickness
	 */
	public float getThickness() {
		return thickness;
	}

	/**
	 * @param thickness the thickness to set
	 */
	public void setThickness(float thickness) {
		this.thickness = thickness;
	}
	
	public Vector3 getCenter() {
		return center;
	}

	public Vector3 getHalfExtents() {
		return halfExtents;
	}

	public KitchenElement getKitchenElement() {
		return kitchenElement;
	}

	@Override
	public String toString() {
		return "Planche [longueur=" + longueur + ", hauteur=" + hauteur + ", profondeur=" + profondeur + ", thickness="
				+ thickness + ", x=" + x + ", y=" + y + ", z=" + z + ", center=" + center + ", halfExtents="
				+ halfExtents + ", piece2D=" + piece2D + ", pieceType=" + pieceType + ", id=" + id + "]";
	}

}
