/*
 * Wraps a libGDX model instance for a placed object and keeps its bounding box, world position,
 * dimensions and pivot in step with the WorldObject it came from. The constructor and
 * updatePosition both call calculateProperties to measure the model in local space, then build the
 * instance transform from world position, a Y-axis rotation, a scale to real dimensions and pivot
 * offsets. The transformed box then drives distance, containment, intersection and quotation
 * queries. Rendering draws the instance, an optional sketch instance and any add-ons, whose
 * transforms are relative to this object. cleanUp disposes the sketch model and nulls the state,
 * so it must be the last call.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.MathUtilities;

import melrorio.assets.AssetFont;
import melrorio.quotation.Object3DQuotation;

import java.util.ArrayList;
import java.util.List;

import org.frs.svg.LineSegment;

import utils.EmfUtils;

public class Object3D extends ModelInstance
{

	private WorldObject worldObject;
	/** offset applied around rotations */
	private final Vector3 error = new Vector3(0, 0, 0);
	/**
	 * Measured in model space by calculateProperties after clr(); updatePosition then multiplies
	 * the object transform into it so queries work in world space.
	 */
	private final RotatedBoundingBox rotatedBoundingBox = new RotatedBoundingBox();
	/** dimensions of this mesh */
	private Vector3 dimensions = new Vector3();
	/**
	 * Built only for KitchenElement world objects; owned here and disposed in cleanUp.
	 */
	private Model sketchModel;
	private Object3D sketchInstance;
	private float optimalVolumeAngle;
	/**
	 * Shared by every instance and created lazily on the first drawQuotations call.
	 */
	private static ShapeRenderer shapeRenderer;

	/**
	 * Each add-on transform is relative to this object; render composes it with this transform
	 * only while drawing.
	 */
	private List<Object3D> addons = new ArrayList<Object3D>();

	/**
	 * Half the real-world dimensions for kitchen elements, otherwise the model box center.
	 */
	private Vector3 pivot = new Vector3();

	/** position of this mesh in the world */
	private Vector3 worldPosition = new Vector3();
	/**
	 * One box per direct child of each top-level node, rebuilt by calculatePartsBouindingBox.
	 */
	private List<RotatedBoundingBox> partsBoundingBoxs = new ArrayList<RotatedBoundingBox>();

	public Object3D(Model model)
	{
		super(model);
		// Starting from identity means the box measured next is in pure model space.
		transform = new Matrix4().idt();
		// With no world object, dimensions become the raw box size.
		calculateProperties();
	}

	public Object3D(WorldObject mesh)
	{
		super(mesh.getModel().getModel());
		// Must be set before calculateProperties so position, dimensions and pivot come from the
		// world object.
		this.worldObject = mesh;
		calculateProperties();
		Vector3 boxSize = new Vector3();
		rotatedBoundingBox.getDimensions(boxSize);
		// Real dimension over model size, e.g. 0.6 real against a 1.2 box gives 0.5; for kitchen
		// elements dimensions was set to the box size, so this is 1. A zero box axis yields an
		// infinite or NaN factor.
		Vector3 scale = new Vector3(dimensions.x / boxSize.x, dimensions.y / boxSize.y, dimensions.z / boxSize.z);
		Vector3 center = new Vector3();
		rotatedBoundingBox.getCenter(center);
		Vector3 translationToOrigin = center.cpy().scl(-1);
		Matrix4 scaling = new Matrix4().setToScaling(scale);
		Matrix4 rotation = new Matrix4().setToRotation(Vector3.Y, mesh.getRotation());
		// Read right to left for a vertex: move the box center to the origin, scale, shift by
		// pivot, rotate by the world object's angle in degrees about Y, shift back by pivot, then
		// move to the world position.
		transform = new Matrix4().setToTranslation(worldPosition).mul(new Matrix4().setToTranslation(pivot.cpy().scl(-1))).mul(rotation).mul(new Matrix4().setToTranslation(pivot)).mul(scaling).mul(new Matrix4().setToTranslation(translationToOrigin));

		if (mesh instanceof KitchenElement)
		{
			// Runs after transform is built, because the sketch copies it.
			createSketch();
		}
	}

	private void createSketch()
	{
		sketchModel = DesignModelFactory.getFactory().createSketchFromVertices((KitchenElement) worldObject);

		this.sketchInstance = new Object3D(sketchModel);
		// Copies the matrix values; updatePosition re-copies them on each move.
		this.sketchInstance.transform.set(transform);
	}

	public void updatePosition()
	{

		calculateProperties();
		Vector3 boxSize = new Vector3();
		rotatedBoundingBox.getDimensions(boxSize);
		Vector3 scale = new Vector3(dimensions.x / boxSize.x, dimensions.y / boxSize.y, dimensions.z / boxSize.z);
		Vector3 center = new Vector3();
		rotatedBoundingBox.getCenter(center);
		Matrix4 scaling = new Matrix4().setToScaling(scale);

		Matrix4 rotation = new Matrix4().setToRotation(Vector3.Y, worldObject.getRotation());
		// Here a vertex is first offset by minus pivot, then scaled, rotated about Y and moved to
		// the world position, with no center translation.
		transform = new Matrix4().setToTranslation(worldPosition).mul(rotation).mul(scaling).mul(new Matrix4().setToTranslation(pivot.cpy().scl(-1)));

		// Valid only because calculateProperties just reset the box to local space; repeating this
		// without that reset would apply the transform twice.
		rotatedBoundingBox.setTransform(transform.cpy().mul(rotatedBoundingBox.getTransform()));
		
		if (sketchInstance != null)
		{

			sketchInstance.transform.set(transform);
		}
		// Must follow the transform rebuild, since part boxes copy the current transform.
		calculatePartsBouindingBox();

	}

	/**
	 * return the smallest distance between the corners of the bounding box of this object and those of other!
	 */
	public float dst(Object3D other)
	{

		// Stays at Float.MAX_VALUE if either box yields no corners.
		float minDst = Float.MAX_VALUE;
		for (Vector3 corner : this.rotatedBoundingBox.getCorners())
		{
			for (Vector3 otherCorner : other.getRotatedBoundingBox().getCorners())
			{

				float currentDst = corner.dst(otherCorner);
				if (currentDst < minDst)
				{
					minDst = currentDst;
				}
			}
		}

		return minDst;

	}

	public WorldObject getWorldObject()
	{
		return worldObject;
	}

	public void setWorldObject(WorldObject worldObject)
	{
		this.worldObject = worldObject;
	}

	public Vector3 getExteriorDimension(WorldObject worldObject)
	{
		// Copies components so adding the facade thickness leaves the world object's vector
		// untouched.
		Vector3 dims = new Vector3(worldObject.getRealWorldDimension().x, worldObject.getRealWorldDimension().y, worldObject.getRealWorldDimension().z);

		if (worldObject instanceof KitchenElement && !EmfUtils.getDesignCaissonType(((KitchenElement) worldObject).getDesignObject()).contains("COINS"))
		{
			// Thickness is in millimetres; e.g. 19 becomes 0.019 added to depth, and only for
			// caisson types not containing "COINS".
			float facadeThickness = ((KitchenElement) worldObject).getDesignObject().getFacadeThickness() * 0.001f;
			dims.z += facadeThickness;

		}
		return dims;
	}

	public void calculateProperties()
	{

		Vector3 boxSize = new Vector3();
		Vector3 center = new Vector3();
		// Clearing drops the previous world transform so the new measurement is in model space.
		rotatedBoundingBox.clr();
		calculateBoundingBox(rotatedBoundingBox);
		rotatedBoundingBox.getDimensions(boxSize);
		rotatedBoundingBox.getCenter(center);

		if (worldObject != null)
		{
			worldPosition = worldObject.getRealWorldPosition().cpy();
			dimensions = worldObject.getRealWorldDimension().xyz();
			if (worldObject instanceof KitchenElement)
			{

				// Pivot uses the real dimensions before they are replaced by the box size.
				pivot.set(dimensions.cpy().scl(.5f));
				dimensions.set(boxSize);
			}
			else
			{

				pivot.set(center);
			}
		}
		else
		{
			dimensions = boxSize;
		}
	}

	public void calculatePartsBouindingBox()
	{
		
		partsBoundingBoxs.clear();
		// Only children of top-level nodes are measured; the top-level nodes and deeper
		// descendants get no box of their own.
		for (Node node : model.nodes)
		{

			for (Node childNode : node.getChildren())
			{

				RotatedBoundingBox bbox = new RotatedBoundingBox();
				// false skips the node transform, so each box is in the node's local frame before
				// the object transform is applied.
				childNode.calculateBoundingBox(bbox, false);
				bbox.normalize();
				bbox.setTransform(transform.cpy().mul(bbox.getTransform()));
				partsBoundingBoxs.add(bbox);
			}
		}

	}

	public boolean contains(Vector3 point)
	{
		return rotatedBoundingBox.contains(point);
	}

	public boolean intersects(Object3D other)
	{
		return getRotatedBoundingBox().intersects(other.getRotatedBoundingBox());
	}

	public List<Object3DQuotation> getQuotations()
	{
		ArrayList<Object3DQuotation> quots = new ArrayList<>();

		Vector3 v000 = new Vector3();
		getRotatedBoundingBox().getCorner000(v000);
		Vector3 v001 = new Vector3();
		getRotatedBoundingBox().getCorner001(v001);
		Vector3 v101 = new Vector3();
		getRotatedBoundingBox().getCorner101(v101);
		Vector3 v011 = new Vector3();
		getRotatedBoundingBox().getCorner011(v011);

		// Checks whether the box's x edge matches the real depth better than the real width,
		// meaning the object sits turned by about 90 degrees; e.g. real x 0.6, z 0.4 and edge 0.4
		// gives 0.2 > 0, so the labels swap. Needs a non-null world object.
		boolean flippedXZ = (Math.abs(v001.dst(v101) - worldObject.getRealWorldDimension().x) > Math.abs(v001.dst(v101) - worldObject.getRealWorldDimension().z));
		float xValue = flippedXZ ? worldObject.getRealWorldDimension().z : worldObject.getRealWorldDimension().x;
		float zValue = flippedXZ ? worldObject.getRealWorldDimension().x : worldObject.getRealWorldDimension().z;

		// horizontal
		quots.add(new Object3DQuotation(v001.cpy(), v101.cpy(), this, xValue));
		// vertical
		quots.add(new Object3DQuotation(v001.cpy(), v011.cpy(), this, worldObject.getRealWorldDimension().y));
		// lat
		quots.add(new Object3DQuotation(v000.cpy(), v001.cpy(), this, zValue));

		return quots;

	}

	public void translate(Vector3 translation)
	{
		// Post-multiplied, so the move is along the object's local axes; calculateProperties then
		// rereads position and dimensions from the world object.
		transform.translate(translation);
		calculateProperties();
	}

	public void rotate(Vector3 axis, float degree)
	{
		// Post-multiplied in the local frame; with the offset at zero this turns about the local
		// origin, and no box or property refresh follows.
		transform.translate(error.cpy()).rotate(axis, degree).translate(error.cpy().scl(-1));

	}

	public Vector3[] getCorners()
	{
		// The origin corner and its three neighbours along the box axes.
		Vector3 corner0 = new Vector3();
		Vector3 corner1 = new Vector3();
		Vector3 corner2 = new Vector3();
		Vector3 corner3 = new Vector3();
		this.rotatedBoundingBox.getCorner000(corner0);
		this.rotatedBoundingBox.getCorner100(corner1);
		this.rotatedBoundingBox.getCorner010(corner2);
		this.rotatedBoundingBox.getCorner001(corner3);

		return new Vector3[]
		{ corner0, corner1, corner2, corner3 };
	}

	public Vector3[] getBounds()
	{
		ArrayList<Vector3> corners = new ArrayList<>();
		corners.add(this.rotatedBoundingBox.getCorner000(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner001(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner010(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner011(new Vector3()));

		corners.add(this.rotatedBoundingBox.getCorner100(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner101(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner110(new Vector3()));
		corners.add(this.rotatedBoundingBox.getCorner111(new Vector3()));

		return MathUtilities.getBoundaries(corners);
	}

	public float getRadius()
	{
		return rotatedBoundingBox.getRadius();
	}

	public Vector3 getPosition()
	{
		// Null only after cleanUp, when the fallback reads from the world object.
		if (worldPosition == null)
		{
			worldPosition = worldObject.getRealWorldPosition();
		}
		return this.worldPosition.cpy();
	}

	public Vector3 getDimension()
	{
		return this.dimensions.cpy();
	}

	boolean visible(Camera camera)
	{
		// Always false regardless of the camera.
		return false;
	}

	public void drawBoundaries(Matrix4 vp, Color color, float lineWidth)
	{
		this.rotatedBoundingBox.draw(vp, color, lineWidth);
	}

	public Object3D getSketch()
	{
		return sketchInstance;

	}

	public void render(ModelBatch batch)
	{
		batch.render(this);

		if (sketchInstance != null)
		{
			batch.render(sketchInstance);
		}
		for (Object3D addon : addons)
		{
			// The saved relative transform is restored after drawing; without it each frame would
			// compound this object's transform into the add-on.
			Matrix4 relativeTransform = addon.transform.cpy();
			addon.transform.mulLeft(this.transform);
			addon.render(batch);

			addon.transform.set(relativeTransform);
		}
	}

	public RotatedBoundingBox calculateBoundingBox(RotatedBoundingBox out)
	{
		// Refreshes node global transforms so the bounds reflect the current node state.
		calculateTransforms();
		super.calculateBoundingBox(out);
		out.normalize();
		return out;
	}

	public float getOptimalVolumeAngle()
	{
		return optimalVolumeAngle;
	}

	public RotatedBoundingBox getRotatedBoundingBox()
	{
		return rotatedBoundingBox;
	}

	public void cleanUp()
	{
		// Recurses into the sketch; afterwards getters such as getDimension see null fields.
		if (sketchModel != null)
		{
			this.sketchModel.dispose();
		}
		if (this.sketchInstance != null)
		{
			sketchInstance.cleanUp();
		}
		this.worldObject = null;
		this.worldPosition = null;
		this.dimensions = null;
		this.sketchModel = null;
		this.sketchInstance = null;
	}

	/** draws the bounding box edges not touching the furthest corner, with their lengths */
	public void drawQuotations(Batch batch, Camera camera)
	{
		List<Vector3> corners = getRotatedBoundingBox().getCorners();

		// find the furthest point to the camera
		Vector3 furthest = null;
		// Keeps the corner with the largest squared distance to the camera position.
		for (Vector3 corner : corners)
		{
			if (furthest == null || furthest.dst2(camera.position) < corner.dst2(camera.position))
			{
				furthest = corner;
			}
		}
		List<LineSegment> edges = getRotatedBoundingBox().getEdges();
		boolean stop;
		// Restarts the scan after every removal, since removing inside a for-each loop would throw
		// ConcurrentModificationException; edges touching the furthest corner within 0.001 are
		// dropped.
		do
		{
			stop = true;
			for (LineSegment lineSegment : edges)
			{
				if (lineSegment.startOrEndWith(furthest, 0.001f))
				{
					edges.remove(lineSegment);
					stop = false;
					break;
				}
			}

		}
		while (!stop);
		if (shapeRenderer == null)
			shapeRenderer = new ShapeRenderer();

		Vector3 furthestFromCamera = null;
		for (LineSegment segment : edges)
		{
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(Color.BLUE);
			// project works in place, so copies keep the segment's world points intact.
			Vector3 v0 = camera.project(segment.getV0().cpy());
			Vector3 v1 = camera.project(segment.getV1().cpy());

			Vector3 f = segment.getV0().dst2(camera.position) > segment.getV1().dst2(camera.position) ? segment.getV0().cpy() : segment.getV1().cpy();
			if (furthestFromCamera == null || furthestFromCamera.dst2(camera.position) < f.dst2(camera.position))
			{
				furthestFromCamera = f;
			}
			shapeRenderer.circle(v0.x, v0.y, 4f);
			shapeRenderer.circle(v1.x, v1.y, 4f);
			shapeRenderer.line(v0, v1);
			shapeRenderer.end();

			String dimension = String.format("%.3f", v0.dst(v1));

			Vector3 v = v1.cpy().add(v0).scl(0.5f);
			// Degrees modulo 180 keep the label from reading upside down, e.g. 200 becomes 20.
			float angle = new Vector2(v1.x - v0.x, v1.y - v0.y).angle() % 180;

			Matrix4 transform = new Matrix4();
			transform.set(v.cpy().scl(1, 1, 0), new Quaternion(Vector3.Z, angle));
			// Length in metres shown in millimetres, e.g. 0.6 prints "600".
			String measure = String.format("%.0f", (segment.len() * 1000));
			batch.setTransformMatrix(transform);
			batch.begin();
			AssetFont.getInstance().getFont().drawUnscaled(batch, measure, angle, angle, angle, angle, angle, null);
			batch.end();

		}

		camera.project(furthestFromCamera);

	}

	public void addOns(Object3D... addons)
	{

		for (Object3D addon : addons)
		{

			// Duplicates are kept, so the same add-on passed twice is drawn twice.
			this.addons.add(addon);
		}

	}

	public List<Object3D> getAddons()
	{
		// Returns the live list; changes affect rendering directly.
		return addons;
	}

	public boolean isSelected()
	{
		// False when there is no world object, e.g. after cleanUp.
		if (worldObject != null && worldObject.isSelected)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public List<RotatedBoundingBox> getPartsBoundingBoxs()
	{
		return partsBoundingBoxs;
	}

	@Override
	public String toString()
	{
		// Requires a world object, so it cannot be used after cleanUp.
		return "Object3D [worldObject=" + worldObject.getName() + ", radius=" + getRadius() + ", position=" + worldPosition + ", dimensions=" + dimensions + "]";
	}

}
