/*
 * Turns a GeometryObject's border path into a solid plinth band. prepareModel widens the path by
 * half the thickness on each side and builds a polygon model of the plinth's height with the
 * border's material. It then takes the world size and position from that model's bounding box. The
 * height, thickness and color setters only raise the refresh flag; the model changes on the next
 * prepareModel. Plinths are created not moveable.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import dressing.mathutils.MathUtilities;

import melrorio.shaders.PbrMaterial;

import geometry.CompoundObject;

import java.util.ArrayList;

/** a plinth (socle) running along a path under the cabinets */
public class PlinthObject extends GeometryObject {

	/**
	 * World units: 0.1 high and 0.018 thick.
	 */
	protected float height = 0.1f;
	protected float thickness = 0.018f;

	public PlinthObject() {
		super();
		setMoveable(false);
		name = "Plinth";
	}

	public PlinthObject(CompoundObject geometry) {
		this();
		// The field is set directly, unlike setGeometry, so no refresh is flagged here.
		this.geometry = geometry;
		calculateProperties();
	}

	/** builds the model: a band of the plinth's thickness along the path, of the plinth's height */
	public void prepareModel() {
		Matrix4 worldTransform = geometry.getBorder().getWorldTransform();
		Vector3 zero = new Vector3(0, 0, 0).mul(worldTransform);
		// World length of one border unit along x, used to turn the world thickness into border
		// units. For example, with a scale of 0.001 the half width is 0.018 / 0.002 = 9.
		float scale = new Vector3(1, 0, 0).mul(worldTransform).sub(zero).len();
		ArrayList<Vector2> vertexData = MathUtilities.calculateRectangulairLine(geometry.getBorder().getVertices(),
				thickness / (2 * scale));
		PbrMaterial material = geometry.getBorder().getMaterial();
		if (!material.isReady())
			material.prepare();
		Model m = PolygonBuilder.create3DPolygonModel(vertexData,
				new Matrix4().setToTranslation(0, height / 2, 0).mul(worldTransform), height / 2, material);
		// World size and position come from the built mesh and replace what calculateProperties
		// took from the border. Clearing the flag marks the model as current.
		BoundingBox box = new BoundingBox();
		m.calculateBoundingBox(box);
		setModel(new ObjectModel(m, null));
		setRealWorldDimension(box.getDimensions(new Vector3()));
		setRealWorldPosition(box.getCenter(new Vector3()));
		setRequireRefrech(false);
	}

	public Vector3 getColor() {
		// Null when there is no border or material. The color is the albedo of the border's
		// material, so it is shared with the border.
		if (geometry == null || geometry.getBorder() == null || geometry.getBorder().getMaterial() == null)
			return null;
		return geometry.getBorder().getMaterial().getAlbedo();
	}

	public void setColor(Vector3 color) {
		geometry.getBorder().getMaterial().setAlbedo(color);
		setRequireRefrech(true);
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
		setRequireRefrech(true);
	}

	public float getThickness() {
		return thickness;
	}

	public void setThickness(float thickness) {
		this.thickness = thickness;
		setRequireRefrech(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Object2D> T create2DObject() {
		return (T) new Plinth(this);
	}
}
