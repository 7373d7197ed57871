/*
 * Builds a renderable slab for one side of a wall. The constructor stores the outline, extrusion
 * points, surface, material and thickness, and createModel turns them into a model and places it
 * in the world. The world size and centre come from the surface's length and height mapped through
 * its surface-to-world transform.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.MathUtilities;
import dressing.mathutils.Surface;
import dressing.mathutils.Vector4;

import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;

public class WallSide extends WorldObject{

	private Wall wall;
	private String name;
	private ArrayList<Vector2> border;
	private ArrayList<Vector2> extrusion;
	private Surface surface;
	private PbrMaterial material;
	private float thickness;
	/**
	 * Being transient, the model is left out of default Java serialization and must be rebuilt
	 * with createModel.
	 */
	private transient Model model;


	public WallSide(Wall wall, String name, ArrayList<Vector2> border, ArrayList<Vector2> extrusion, Surface surface,
			PbrMaterial material, float thickness) {
		super();
		this.wall = wall;
		this.name = name;
		this.border = border;
		this.extrusion = extrusion;
		this.surface = surface;
		this.material = material;
		this.thickness = thickness;
	}
	
	public void createModel(ModelBuilder modelBuilder) {
		
		modelBuilder.begin();
		
		PolygonBuilder.createPolygoneNode(modelBuilder, name, border, extrusion, material, new Matrix4(), thickness/2.f, null);
		model = modelBuilder.end();
		
			
		// Length and height are mapped with a w of 0, so only their world-space magnitudes feed
		// the size.
		Vector3 length = new Vector4(surface.getLength(), 0f, 0f, 0.f).mul(surface.getSurfaceToWorldTransform());
		Vector3 height = new Vector4(0f, surface.getHeight(), 0f, 0.f).mul(surface.getSurfaceToWorldTransform());
		
		Vector3 size = new Vector3(length.len(), height.len(), thickness);
		// The vector lengths are never negative, but a negative thickness would be.
		MathUtilities.abs(size, size);
		// The centre sits at mid-length, mid-height and half the thickness behind the surface. For
		// example, length 4, height 2.5 and thickness 0.2 give (2, 1.25, -0.1) before mapping.
		Vector3  center = new Vector3(surface.getLength()/2,surface.getHeight()/2, - thickness/2).mul(surface.getSurfaceToWorldTransform());
		
		setRealWorldPosition(center);
		setRealWorldDimension(size);
		// The surface's y rotation is turned by 180 degrees, so 90 becomes 270.
		setRotation(surface.getyRotation() + 180);
		ObjectModel objModel = new ObjectModel(model, null);
		setModel(objModel);
	}
	
	
	public Wall getWall() {
		return wall;
	}

	public void setWall(Wall wall) {
		this.wall = wall;
	}

	public Surface getSurface() {
		return surface;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}


}
