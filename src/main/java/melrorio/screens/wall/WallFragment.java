package melrorio.screens.wall;

import com.badlogic.gdx.graphics.g3d.Material;

import dressing.mathutils.Edge;

/** one side of a wall (an edge of its path, in scene coordinates) with its own height, thickness and material */
public class WallFragment {

	private Edge edge;
	private float height;
	private float thickness;
	private transient Material material;

	public Edge getEdge() {
		return edge;
	}

	public void setEdge(Edge edge) {
		this.edge = edge;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getThickness() {
		return thickness;
	}

	public void setThickness(float thickness) {
		this.thickness = thickness;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}
}
