package geometry;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.Triangle;

import java.util.Arrays;

import org.frs.svg.Plane;

public class Triangle3D {

	private Vector3[] vertices = new Vector3[3]; 
	
	public Triangle3D(Vector3 ...vertices) {
		setVertices(vertices);
	}
	

	public Vector3[] getVertices() {
		return vertices;
	}

	public void setVertices(Vector3... vertices) {
		this.vertices[0] = vertices[0];
		this.vertices[1] = vertices[1];
		this.vertices[2] = vertices[2];
	}
	
	public boolean contains(Vector3 point , float precision) {
		Matrix4 planeTransform = getRelativeTransform();
		Vector3 planePoint = point.cpy().mul(planeTransform);
		//if the point has a height component over the triangle's plane it lies outside the triangle
		if(Math.abs(planePoint.z ) > precision) {
			return false;
		}
		Vector3 plane0 = vertices[0].cpy().mul(planeTransform);
		Vector3 plane1 = vertices[1].cpy().mul(planeTransform);
		Vector3 plane2 = vertices[2].cpy().mul(planeTransform);
		Triangle triangle = new Triangle( 
					new Vector2(plane0.x,plane0.y),
					new Vector2(plane1.x,plane1.y),
					new Vector2(plane2.x,plane2.y));
		return triangle.contains(new Vector2(planePoint.x,planePoint.y), precision);
	};
	
	public boolean contains2(Vector3 point, float epsilon) {
		// A,B sont des vecteurs d'arêtes
        Vector3 A = vertices[1].cpy().sub(vertices[0]);
        Vector3 B = vertices[2].cpy().sub(vertices[0]);
        Vector3 N = A.cpy().crs(B); // normale du plan du triangle
        float denom = N.len2();
        if (denom < 1e-12f) {
            throw new ArithmeticException("Degenerate triangle!");
        }

        // Distance du point au plan du triangle
        Vector3 P = point.cpy().sub(vertices[0]);
        float distance = Math.abs(P.dot(N)) / (float) Math.sqrt(denom);

        // Si la distance au plan dépasse la tolérance -> hors du plan -> faux
        if (distance > epsilon) return false;

        // Sinon, on fait le test barycentrique dans le plan
        float u = P.cpy().crs(B).dot(N) / denom;
        float v = A.cpy().crs(P).dot(N) / denom;

        // Point à l'intérieur si u, v >= 0 et u+v <= 1
        return (u >= -epsilon && v >= -epsilon && (u + v) <= 1.0f + epsilon);
    }
	
	

	public Matrix4 getRelativeTransform() {
		
		Vector3 t = vertices[1].cpy().sub(vertices[0]).nor();
		
		Vector3 b = vertices[2].cpy().sub(vertices[0]).nor();
		Vector3 n = t.cpy().crs(b).nor();
		b = n.cpy().crs(t).nor();
		float[] values = new float[] {t.x,t.y,t.z,0,
				b.x,b.y,b.z,0,
				n.x,n.y,n.z,0,
				vertices[0].x,vertices[0].y,vertices[0].z,1};
		return 	new Matrix4(values).inv();
				
	}
	
	private Plane getPlane() {
		return new Plane(vertices[0], vertices[1], vertices[2]); 
	}
	
	

	@Override
	public String toString() {
		return "Triangle3D [vertices=" + Arrays.toString(vertices) + "]";
	}
	
	public static void main(String ...strings) {
		Triangle3D triangle  = new Triangle3D(new Vector3(0,1,0),
				new Vector3(1,1,0),
				new Vector3(1,1,1));
		System.out.println(triangle.contains(new Vector3(0.2f,0.9f,0.2f), 0.001f));
		
	}
	
	/**
	 * 
	 * @return the vector perpendicular to the triangle using the right-hand rule,
	 * from the first point to the second then the third
	 */
	public Vector3 getNormal() {
		 return vertices[1].cpy().sub(vertices[0])
				.crs(vertices[2].cpy().sub(vertices[0]))
				.nor(); 
	}
	
	public void transform(Matrix4 transform) {
		vertices[0].mul(transform);
		vertices[1].mul(transform);
		vertices[2].mul(transform);
	}

}
