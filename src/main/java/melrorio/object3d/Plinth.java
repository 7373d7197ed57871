/*
 * Draws a plinth in the 2D room plan as a filled band that follows its border path. The
 * constructor and geometryChanged both run transformPlinth2D, which takes the border material's
 * albedo as the color, scales the plinth thickness by the room's X scale, builds an outline from
 * the border vertices and ear-clips it into triangles. drawAsPoly pauses the sprite batch to fill
 * those triangles with a shared ShapeRenderer under the model transform, and calculateEdges copies
 * the border edges into that same placed frame.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.EarClipper;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;

import melrorio.screens.room.RoomController;

import geometry.CompoundShape;

import java.util.ArrayList;

public class Plinth extends GeometryObject2D {
	private CompoundShape path;
	private float height;
	private float thickness;
	private ArrayList<Vector2> borderVertices;

	private static ShapeRenderer shapeRender;
	long time = 0;
	
	public Plinth(PlinthObject plinthObject) {
		super(plinthObject);
		path = getWorldObject().getGeometry().getBorder();
		transformPlinth2D();
	}

	private void transformPlinth2D() {
		Vector3 albedo = path.getMaterial().getAlbedo();
		// A material without albedo falls back to a zero vector, so the plinth draws black.
		if (albedo == null)
			albedo = new Vector3();
		float[] color = { albedo.x, albedo.y, albedo.z };
		setColor(color[0], color[1], color[2], 1);
		
		// Thickness is in scaled plan units: a scale of 0.5 and an object thickness of 20 give 10,
		// and half of that (5) is passed as the outline offset.
		thickness = RoomController.getInstance().getScaleX() * getWorldObject().getThickness();
		borderVertices = MathUtilities.calculateRectangulairLine(path.getVertices(), thickness / 2);
		triangles = EarClipper.triangulate(borderVertices, new ArrayList<Vector2>());

	}

	@Override
	public void setTopView(boolean top) {
		topView = top;
	}

	@Override
	public void geometryChanged( ) {
		// The border is recalculated before the triangles are rebuilt from its vertices.
		getWorldObject().getGeometry().getBorder().calculateProperties();
		transformPlinth2D();
		getWorldObject().setRequireRefrech(true);

	}

	@Override
	protected void drawAsPoly(Batch batch) {
		// The renderer is created lazily and shared by every plinth through the static field.
		if (shapeRender == null) shapeRender = new ShapeRenderer();
		Color color = getColor();
		if (getWorldObject().isSelected()) color = selectionColor;

		// The batch is ended before the ShapeRenderer begins and restarted afterwards, so the
		// caller's batch is still active on return.
		batch.end();
		shapeRender.setProjectionMatrix(batch.getProjectionMatrix());
		shapeRender.setTransformMatrix(model);
		shapeRender.begin(ShapeRenderer.ShapeType.Filled);

		shapeRender.setColor(color);
		for (Triangle tr : triangles) {
			shapeRender.triangle(tr.getV0().x,  tr.getV0().y, tr.getV1().x,  tr.getV1().y, tr.getV2().x,  tr.getV2().y);
		}

		shapeRender.end();
		batch.begin();
	}

	@Override
	public ArrayList<Edge> calculateEdges() {
		edges.clear();
		for (Edge edge : getWorldObject().getGeometry().getBorder().getEdges()) {
			Edge placed = edge.cpy();
			placed.transform(model); // where the plan draws the plinth
			edges.add(placed);
		}
		return edges;
	}

	@Override
	public void adjustTextureAndColors() {
		try {
			Vector3  color = getWorldObject().getColor();
			// A missing world color falls back to white.
			if(color==null) color=new Vector3(1,1,1);
			setColor(color.x, color.y, color.z, 1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlinthObject getWorldObject() {
		return (PlinthObject) worldObject;
	}



	public CompoundShape getPath() {
		return path;
	}

	public void setPath(CompoundShape geometry) {
		// Only a different instance triggers a rebuild, so passing the same shape again does
		// nothing even if its vertices changed.
		if (geometry != this.path) {
			this.path = geometry;
			geometryChanged();
		}
	}

	@Override
	public float getHeight() {
		return this.height;
	}

	@Override
	public void setHeight(float height) {
		this.height = height;
	}

	public float getThickness() {
		return thickness;
	}

	/**
	 * This does not rebuild the triangles, and the next transformPlinth2D call overwrites it from
	 * the world object.
	 */
	public void setThickness(float thickness) {
		this.thickness = thickness;
	}

}
