/*
 * Builds the 3D wall meshes for a polyline or closed perimeter held in a CompoundObject geometry.
 * buildFragments walks each perimeter edge and moves it into scene space. For each edge it asks
 * the scene for a matching fragment override, a door and a constraint opening, and turns the
 * result into one WallSide whose model is wrapped in an Object3D. get3DObjects builds these lazily
 * and caches the array, while the thickness, height and material setters only raise
 * requireRefrech. The scene field and the RoomController singleton transforms must be available
 * before building.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Direction;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Surface;
import dressing.model.persistence.dpos.WallDPO;
import dressing.model.persistence.mappers.Persistable;

import melrorio.screens.room.RoomController;
import melrorio.screens.wall.Wall2D;
import melrorio.screens.wall.WallFragment;
import melrorio.shaders.PbrMaterial;

import geometry.Arc;
import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Shape;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@Persistable(persistableForm = WallDPO.class)
public class Wall extends  GeometryObject {
	
	/**
	 * Hides the selectedSurface field of WorldObject; the overridden accessors below read and
	 * write this copy.
	 */
	private Direction selectedSurface;


	
	private float thickness;
	private float height;
	private PbrMaterial material;
	
	
	/**
	 * Hides the inherited propertyChangeSupport: the two overridden listener methods use this
	 * instance, while inherited methods such as firePropertyChange and the named-listener variants
	 * still use the WorldObject one.
	 */
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this.getClass());
	
	/**
	 * Cached result of buildFragments, one entry per WallSide; null until the first build.
	 */
	private transient Object3D[] fragments3D;
	
	/**
	 * Rebuilt from scratch on every buildFragments call, one side per perimeter edge in edge
	 * order.
	 */
	private transient List<WallSide> sides = new ArrayList<WallSide>();
	
	public Wall() {
		super();
		setType(ObjectType.POLY);
		moveable = false;
		name = "Wall";
		geometry = new CompoundObject();
	}
	
	/**
	 * Calls this() first so type, moveable and name are set, then replaces the default empty
	 * CompoundObject with the given geometry.
	 */
	public Wall(CompoundObject geometry, float height, float thickness, PbrMaterial material) {
		this();
		this.height = height;
		this.thickness = thickness;
		this.geometry = geometry;
		this.material = material;
	}
	
	
	@Override
	public WallDPO toDPO() {
		return new WallDPO(this);
	}
	
	 /**
	  * Builds only when the cache is null; a raised requireRefrech flag does not trigger a rebuild
	  * here, so a rebuild after a setter change has to go through buildFragments directly.
	  */
	 public Object3D[] get3DObjects() {
		 if (fragments3D == null)
			 buildFragments();
		return fragments3D;
	 }
	
	
	public void buildFragments() {
		sides.clear();
		// Without a perimeter nothing is built and fragments3D keeps its previous value, which is
		// null on a first call.
		if (getPerimeter() == null) {
			return ;
		}
		
		//World scaling
		
		Matrix4 localTrnasform = RoomController.getInstance().getWorldToSceneTransform().cpy().mul(getPerimeter().getWorldTransform());
		
		ArrayList<Vector2> outerContour = MathUtilities.calculateSurfaceContour(getPerimeter().getVertices(), getPerimeter().isClosed(), this.thickness*RoomController.getInstance().getScaleX());
		ArrayList<Vector2> innerContour = new ArrayList<>();
		int size = getPerimeter().getVertices().size();
		for(int i = 0; i< size ; i++) {
			innerContour.add(getPerimeter().getVertices().get(size - 1 - i));
		}
		
		if (!getPerimeter().isClosed()) {	
			outerContour.addAll(innerContour);
			innerContour.clear();
		}
		
		// getMaterial fills a null material from the scene preferences first, so the field is
		// non-null by the time load and prepare run on it.
		if (!getMaterial().isReady()) {
			material.load();
			material.prepare();
		}
			
				
		
		ModelBuilder modelBuilder = PolygonBuilder.getModelBuilder();
		
		
		//Create a list of wall sides and apply door/window to it
		for(Edge LocalEdge: getPerimeter().getEdges()) {			
			// Works on a copy so transforming into scene space does not change the perimeter's own
			// edges.
			Edge edge = LocalEdge.cpy();
			edge.transform(localTrnasform);
			
			Optional<WallFragment> fragment = scene.findFragment(edge);
			
			// A WallFragment found for this edge overrides the wall-wide thickness and height for
			// this side only.
			float thickness = this.thickness;
			float height = this.height;
			if (fragment.isPresent()) {
				thickness = fragment.get().getThickness();
				height = fragment.get().getHeight();
			}
			
			// Corners go up the start point, across the top and down the end point: v0 bottom
			// start, v1 top start, v2 top end, v3 bottom end, all mapped from scene to world.
			Vector3 v0 = new Vector3(edge.getV0(), 0f).mul(RoomController.getInstance().getSceneToWorldTransform());
			Vector3 v1 = new Vector3(edge.getV0(), height).mul(RoomController.getInstance().getSceneToWorldTransform());
			Vector3 v2 = new Vector3(edge.getV1(), height).mul(RoomController.getInstance().getSceneToWorldTransform());
			Vector3 v3 = new Vector3(edge.getV1(), 0f).mul(RoomController.getInstance().getSceneToWorldTransform());
			
			float[] door = scene.getDoors(edge, RoomController.getInstance().getSceneToWorldTransform());
			
			
			Surface surface = new Surface(v0,v1,v2,v3);
			
			
			ArrayList<Vector2>  border = new ArrayList<Vector2>();
			border.add(surface.getPlaneCoords(v0));
			border.add(surface.getPlaneCoords(v1));
			border.add(surface.getPlaneCoords(v2));
			border.add(surface.getPlaneCoords(v3));
			// The door rectangle is appended after the four wall corners, so the outline runs
			// around the wall and then around a notch rising from the door's bottom centre.
			// door[0] and door[1] give that point, door[2] the width and door[3] the height. For a
			// width of 90, halfH has length 45, so v4 lies 45 to one side of the centre and v6 45
			// to the other.
			if(door != null) {
				Vector3 center = new Vector3(door[0], door[1], 0.f).mul(RoomController.getInstance().getSceneToWorldTransform());
				float scaleH = door[2]/2;
				float scaleV = door[3];
				Vector3 fullV = v1.cpy().sub(v0).nor().scl(scaleV);
				Vector3 halfH = v2.cpy().sub(v1).nor().scl(scaleH);
				Vector3 v4 = center.cpy().add(halfH); 
				Vector3 v5 = v4.cpy().add(fullV);
				// scl(2) scales halfH in place, so it no longer has its half length after this
				// line.
				Vector3 v6 = v5.cpy().sub(halfH.scl(2));
				Vector3 v7 = v6.cpy().sub(fullV);
		
				border.add(surface.getPlaneCoords(v4)); // right bottom
				border.add(surface.getPlaneCoords(v5)); // right top
				border.add(surface.getPlaneCoords(v6)); // left top
				border.add(surface.getPlaneCoords(v7)); // left bottom
				
			}
			// Forces a consistent winding on the combined outline before it is handed to WallSide.
			MathUtilities.setWinding(border, 1);
			
			
			// Stays empty when the scene reports no constraint for this edge.
			ArrayList<Vector2>  hole = new ArrayList<>();
			float[] constraint = scene.getConstraints(edge, RoomController.getInstance().getSceneToWorldTransform());
			if (constraint != null ) {
				// The first three constraint values give the centre, constraint[3] the width and
				// constraint[4] the height. Both are halved, so the corners sit at centre plus or
				// minus half of each; a 60 by 40 opening spans 30 and 20 either side.
				Vector3 center = new Vector3(constraint);
				center.mul(RoomController.getInstance().getSceneToWorldTransform());
				float scaleH = constraint[3]/2;
				float scaleV = constraint[4]/2;
				Vector3 halfV = v1.cpy().sub(v0).nor().scl(scaleV);
				Vector3 halfH = v2.cpy().sub(v1).nor().scl(scaleH);
				hole.add(surface.getPlaneCoords(center.cpy().add(halfV).add(halfH))); 
				hole.add(surface.getPlaneCoords(center.cpy().add(halfV).sub(halfH)));
				hole.add(surface.getPlaneCoords(center.cpy().sub(halfV).sub(halfH)));
				hole.add(surface.getPlaneCoords(center.cpy().sub(halfV).add(halfH)));
			}
			
			
			WallSide wallSide = new WallSide(this, "edge", border, hole, surface, material, thickness);
			sides.add(wallSide);
			
		}
		
		
		for(Shape shape: getPerimeter().getNodes()) {
			boolean isArc = shape instanceof Arc;
		}
		
		
		
		ArrayList<Object3D> objects = new ArrayList<>();
		// Each side's model is created before it is wrapped in an Object3D and placed with
		// updatePosition.
		for(WallSide side : sides) {
			side.createModel(modelBuilder);
			Object3D objct = new Object3D(side);
			objct.updatePosition();
			objects.add(objct);
		}
		
		fragments3D = new Object3D[objects.size()];
		objects.toArray(fragments3D);
		
		// Cleared only after the new array is stored, marking the cached fragments as current.
		setRequireRefrech(false);
	}
	
	
	
	@Override
	public Direction getSelectedSurface() {
		return selectedSurface;
	}

	@Override
	public void setSelectedSurface(Direction selectedSurface) {
		this.selectedSurface = selectedSurface;
	}



	
	/**
	 * @return the perimeter
	 */
	public CompoundShape getPerimeter() {
		return geometry.getBorder();
	}

	/**
	 * @param perimeter the perimeter to set
	 */
	public void setPerimeter(CompoundShape perimeter) {
		// calculateProperties runs after the border is replaced so derived properties follow the
		// new perimeter.
		getGeometry().setBorder(perimeter);
		calculateProperties();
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
		// Equal values return early so requireRefrech is not raised when nothing changes.
		if (thickness == this.thickness)
			return;
		this.thickness = thickness;
		setRequireRefrech(true);
	}

	/**
	 * @return the height
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(float height) {
		// Same early return as setThickness.
		if (height == this.height)
			return;
		this.height = height;
		setRequireRefrech(true);
	}

	
	/**
	 * When no material is set, takes cpy() of the scene preferences' wall material; scene must
	 * then be non-null.
	 */
	public PbrMaterial getMaterial() {
		if (material  == null)
			material = scene.getPreferences().getWallMtl().cpy();
		return material;
	}

	public void setMaterial(PbrMaterial material) {
		// Refreshes only when no material is set yet or the new one differs under equals; when a
		// material is already set the argument is dereferenced, so it must then be non-null.
		if ( (this.material == null) || !material.equals(this.material)) {
			this.material = material;
			setRequireRefrech(true);
		}
	}

			
	@Override
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		// Recreated on demand if the field is null, with this wall as the event source.
		if (propertyChangeSupport == null)
			propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);	
	}
	
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);	
	}

	@Override
	public Wall2D create2DObject() {
		return new Wall2D(this);
	}
}
