/*
 * Builds and describes a thin, fixed LED strip that runs along the border outline of a
 * CompoundObject geometry. prepareModel turns that outline into a rendered strip model and sets
 * the object's size and position from its bounding box. getLedFragment splits the same outline
 * into one oriented box per edge. The colour is read from and written to the border material's
 * emissive value, so the strip and the border share one material.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import dressing.mathutils.MathUtilities;
import dressing.model.persistence.dpos.LedDPO;
import dressing.model.persistence.mappers.Persistable;

import melrorio.shaders.PbrMaterial;

import geometry.CompoundObject;

import java.util.ArrayList;
import java.util.List;

@Persistable(persistableForm = LedDPO.class)
public class Led extends PlinthObject {

	public Led(CompoundObject geometry) {
		super(geometry);
		// Defaults in world units: the strip is 0.009 high, 0.006 thick and sits at height 0.865;
		// it cannot be moved.
		height = 0.009f;
		thickness = 0.006f;
		realWorldPosition.y = 0.865f;
		setMoveable(false);
	}

	@Override
	public void prepareModel() {
		Matrix4 worldTransform = geometry.getBorder().getWorldTransform();
		Vector3 zero = new Vector3(0, 0, 0).mul(worldTransform);
		// Length of the transformed unit X vector, i.e. the world-per-local scale of the border;
		// with scale 2 the half-thickness 0.003 becomes 0.0015 in the border's local units.
		float scale = new Vector3(1, 0, 0).mul(worldTransform).sub(zero).len();
		ArrayList<Vector2> vertexData = MathUtilities.calculateRectangulairLine(geometry.getBorder().getVertices(),
				thickness / (2 * scale));

		PbrMaterial material = geometry.getBorder().getMaterial();
		// The material is prepared before it is handed to the model builder if it is not ready
		// yet.
		if (!material.isReady()) {
			material.prepare();
		}
		Model m = PolygonBuilder.create3DPolygonModel(vertexData,
				new Matrix4().setToTranslation(0, height / 2, 0).mul(worldTransform), height / 2, material);
		BoundingBox boundingBox = new BoundingBox();
		m.calculateBoundingBox(boundingBox);
		Vector3 dimension = new Vector3();
		boundingBox.getDimensions(dimension);

		ObjectModel objectModel = new ObjectModel(m, null);
		setModel(objectModel);
		setRealWorldDimension(dimension);
		Vector3 center = new Vector3();
		boundingBox.getCenter(center);
		// Keeps the existing vertical position (0.865 by default) and takes only x and z from the
		// box centre.
		center.y = getRealWorldPosition().y;
		setRealWorldPosition(center);

	}

	public List<RotatedBoundingBox> getLedFragment() {

		Matrix4 worldTransform = geometry.getBorder().getWorldTransform();

		List<Vector3> vertices = geometry.getBorder().getVertices().stream()
				.map(v2 -> new Vector3(v2, this.realWorldPosition.y).mul(worldTransform)).toList();

		Vector3 tmpScale = new Vector3();
		Vector3 tmpTranslation = new Vector3();
		Vector3 tmpAxis = new Vector3();

		List<RotatedBoundingBox> fragments = new ArrayList<>();

		// Only consecutive pairs are used, so n vertices give n-1 boxes, no closing edge, and an
		// empty list below two vertices.
		for (int i = 0; i < vertices.size() - 1; i++) {
			Vector3 current = vertices.get(i);
			Vector3 next = vertices.get(i + 1);

			Vector3 cn = next.cpy().sub(current);

			tmpScale.set(cn.len(), height, thickness);
			tmpTranslation.set(current.cpy().add(next).scl(.5f));

			tmpAxis.set(cn.cpy().crs(Vector3.X));

			float angle = 0;

			if (tmpAxis.len() > 1e-3f) {
				float dot = cn.dot(Vector3.X);

				// This is the angle between the edge and X; for an edge (0,0,2) the axis is
				// (0,2,0), the angle 90, and rotating by -90 about Y maps the box's X onto Z.
				angle = (float) Math.toDegrees(Math.atan2(tmpAxis.len(), dot));
			}
			Matrix4 transform = new Matrix4().idt().translate(tmpTranslation).rotate(tmpAxis.nor(), -angle)
					.scale(tmpScale.x, tmpScale.y, tmpScale.z);
			
			RotatedBoundingBox boundingBox = new RotatedBoundingBox();
			boundingBox.setTransform(transform);
			fragments.add(boundingBox);
		}

		return fragments;

	}

	@Override
	public Vector3 getColor() {
		return geometry.getBorder().getMaterial().getEmissive();
	}

	@Override
	public void setColor(Vector3 color) {
		geometry.getBorder().getMaterial().setEmissive(color);
	}

	@Override
	public String toString() {
		return "Led [color=" + getColor() + ", thickness=" + thickness + ", height=" + height + "]";
	}

}
