/*
 * Converts a compound shape to and from a serializable form. from flattens each node's vertices
 * and copies the transforms and material; get rebuilds a new shape in which every node becomes a
 * Polygon.
 */
package dressing.model.persistence.dpos;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

import geometry.CompoundShape;
import geometry.Polygon;
import geometry.Shape;

import java.util.List;

/** a compound shape as the vertices of each of its nodes (x, y pairs) and whether each is closed, its world transform and material */
public class CompoundShapeDPO implements DPO<CompoundShape> {

	private float[][] nodes;
	private boolean closed;
	private boolean[] nodesClosed;
	private float[] worldTransform;
	private float[] stageTransform;
	private PbrMaterialDPO material;

	@Override
	public CompoundShapeDPO from(CompoundShape entity) {
		List<Shape> shapes = entity.getNodes();
		nodes = new float[shapes.size()][];
		nodesClosed = new boolean[shapes.size()];
		for (int i = 0; i < shapes.size(); i++) {
			List<Vector2> vertices = shapes.get(i).getVertices();
			// Nodes that are not polygons are saved as open, and get restores them as polygons.
			nodesClosed[i] = shapes.get(i) instanceof Polygon && ((Polygon) shapes.get(i)).isClosed();
			nodes[i] = new float[vertices.size() * 2];
			for (int j = 0; j < vertices.size(); j++) {
				// Vertices are stored interleaved: (3,4) then (5,6) gives [3, 4, 5, 6].
				nodes[i][2 * j] = vertices.get(j).x;
				nodes[i][2 * j + 1] = vertices.get(j).y;
			}
		}
		closed = entity.isClosed();
		// The matrix values are cloned, so later changes to the shape's transform do not alter the
		// saved form.
		worldTransform = entity.getWorldTransform().val.clone();
		stageTransform = entity.getStageTransform() == null ? null : entity.getStageTransform().val.clone();
		material = entity.getMaterial() == null ? null : new PbrMaterialDPO().from(entity.getMaterial());
		return this;
	}

	@Override
	public CompoundShape get() {
		CompoundShape shape = new CompoundShape();
		if (nodes != null) {
			Shape[] shapes = new Shape[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				// Halving the array length recovers the vertex count; an odd trailing value would
				// be ignored.
				Vector2[] vertices = new Vector2[nodes[i].length / 2];
				for (int j = 0; j < vertices.length; j++)
					vertices[j] = new Vector2(nodes[i][2 * j], nodes[i][2 * j + 1]);
				Polygon polygon = new Polygon(vertices);
				// A missing nodesClosed array reads every node as open.
				polygon.setClosed(nodesClosed != null && nodesClosed[i]);
				shapes[i] = polygon;
			}
			shape.setNodes(shapes);
		}
		shape.setClosed(closed);
		if (worldTransform != null)
			shape.setWorldTransform(new Matrix4(worldTransform));
		if (stageTransform != null)
			shape.setStageTransform(new Matrix4(stageTransform));
		if (material != null)
			shape.setMaterial(material.get());
		return shape;
	}
}
