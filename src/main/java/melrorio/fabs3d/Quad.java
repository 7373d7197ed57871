/*
 * Represents a planar four-vertex face, with its normal, centre and local frame computed once at
 * construction. It splits the face into triangles (0,1,2) and (2,3,0), and containment, hit
 * testing, intersection and mesh building all use that same split. project and hit flatten points
 * onto the plane through relativeTransform, so they need a quad built from at least four vertices.
 */
package melrorio.fabs3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.model.shape3d.Shape3D;

import dressing.mathutils.MathUtilities;

import geometry.Triangle3D;

import java.util.Arrays;
import java.util.Objects;

import org.frs.svg.Triangle;

public class Quad implements Shape3D {
	/**
	 * The constructor copies the vertices. getVertices exposes this array, so editing it does not
	 * recompute the normal, centre or transform.
	 */
	private final Vector3[] vertices = new Vector3[4];
	private Vector3 normal, center;
	private String name;
	private transient Matrix4 relativeTransform;

	/**
	 * With fewer than four vertices, every field stays null. Any vertices past the fourth are
	 * ignored.
	 */
	public Quad(Vector3... vertices) {
		if (vertices.length > 3) {
			this.vertices[0]=vertices[0].cpy();
			this.vertices[1]=vertices[1].cpy();
			this.vertices[2]=vertices[2].cpy();
			this.vertices[3]=vertices[3].cpy();
			center = this.vertices[0].cpy().add(this.vertices[1]).add(this.vertices[2]).add(this.vertices[3]).scl(0.25f);
			// The normal is (v1 − v0) × (v2 − v0), so the vertex order decides which side it
			// faces.
			normal = this.vertices[1].cpy().sub(this.vertices[0])
					.crs(this.vertices[2].cpy().sub(vertices[0]))
					.nor();
			createTransform();
		}
	}

	public Quad(String name, Vector3... vertices) {
		this(vertices);
		this.name = name;
	}

	/**
	 * Scales each vertex about the midpoint of the bounding corners. Example: with scale 0.5, a
	 * vertex 1 unit from that midpoint ends up 0.5 away. The copy carries no name.
	 */
	public Quad scaledCopy(float scale){
		Vector3[] bounds = MathUtilities.getBoundaries(vertices);
		Vector3 dims = bounds[1].cpy().sub(bounds[0]);
		Vector3 center = bounds[0].cpy().add(dims.cpy().scl(0.5f));

		Vector3[] scaledVertices = new Vector3[4];
		for(int i=0;i<vertices.length;i++) {
			scaledVertices[i] = vertices[i].cpy().sub(center).scl(scale).add(center);
		}

		return new Quad(scaledVertices);
	}

	/**
	 * T follows the first edge, N is the normal, and B = N × T, which gives an orthonormal frame
	 * at the centre.
	 */
	public void createTransform() {
		Vector3 N = getNormal();
		Vector3 T = vertices[1].cpy().sub(vertices[0]).nor();
		Vector3 B = N.cpy().crs(T).nor();
    	 relativeTransform = MathUtilities.constructTransformMatrix(T, B, N, getCenter());
    	
	}

	public boolean contains(Vector3 point, float precision) {
		Triangle3D t0 = new Triangle3D(vertices[0], vertices[1], vertices[2]);
		Triangle3D t1 = new Triangle3D(vertices[2], vertices[3], vertices[0]);
		if (t0.contains2(point, precision) || t1.contains2(point, precision)) {
			return true;
		}
		return false;
	}

	public Triangle[] getTriangles() {
		return new Triangle[] { new Triangle(vertices[0], vertices[1], vertices[2]),
				new Triangle(vertices[2], vertices[3], vertices[0]) };
	}

	public boolean hasVertex(Vector3 corner, float epsilon) {
		for (Vector3 vertex : vertices) {
			if (vertex.epsilonEquals(corner, epsilon)) {
				return true;
			}
		}
		return false;
	}

	public boolean intersect(Quad other) {
		for (Triangle triangle : getTriangles()) {
			for (Triangle triangle2 : other.getTriangles()) {
				if (triangle.intersect(triangle2)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean project(Vector3 point, Vector3 out) {
		// Drops the third coordinate in relativeTransform's frame and maps the point back through
		// the inverse. out is written even when the result is false; the containment tolerance is
		// 0.02.
		out.set(point).mul(relativeTransform).scl(1,1,0).mul(relativeTransform.cpy().inv());
		return contains(out,0.02f );
	}
	
	/**
	 * Builds a position-only mesh from the two triangles. The caller owns the returned libGDX
	 * Model.
	 */
	public Model createModel(Material material) {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        MeshPartBuilder meshPartBuilder = modelBuilder.part("quad", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position, material);
        meshPartBuilder.triangle(vertices[0], vertices[1], vertices[2]);
        meshPartBuilder.triangle(vertices[2], vertices[3], vertices[0]);
        return modelBuilder.end();
	}



	public Vector3[] getVertices() {
		return vertices;
	}

	public Vector3 getNormal() {
		return normal.cpy();
	}

	public Vector3 getCenter() {
		return center;
	}

	public String getName() {
		return name;
	}

	public Matrix4 getRelativeTransform() {
		return relativeTransform;
	}

	@Override
	public boolean hit(Vector3 worldPoint) {
		// Accepts only points within 0.01 of the plane in the transformed frame. The point is
		// snapped onto the plane before the triangle tests.
		Vector3 localPoint = worldPoint.cpy().mul(relativeTransform);
		if(Math.abs(localPoint.z)<0.01f){
			localPoint.z = 0;
			localPoint.mul(relativeTransform.cpy().inv());

			for(Triangle triangle : getTriangles()){
				if(triangle.contains(localPoint,false)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use exact float values of the vertices, in order, together with the
		// normal. The name is ignored, and the same quad listed from a different starting vertex
		// is not equal.
		result = prime * result + Arrays.hashCode(vertices);
		result = prime * result + Objects.hash(normal);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Quad other = (Quad) obj;
		return Objects.equals(normal, other.normal) && Arrays.equals(vertices, other.vertices);
	}

	@Override
	public String toString() {
		return "Quad [vertices=" + Arrays.toString(vertices) + ", normal=" + normal + ", name=" + name + "]";
	}


}
