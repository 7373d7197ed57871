/*
 * Keeps an ordered list of 2D points as an open or closed polyline and derives edges, corner
 * bisectors and an ear-clipped triangulation from it, all cached in transient fields that hold
 * null until first asked for. Hit tests (intersects, contains, distanceTo, projectPoint, select)
 * read those caches, so the methods that rebuild the vertex list (setVertices, fuseCloseVertices,
 * removeDuplicateVertices, setWinding) set them back to null for the next getter to rebuild.
 * Vertex-level edits (scale, translate, transform) change the shared Vector2 objects in place.
 */
package geometry;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import dressing.mathutils.EarClipper;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Rectangle;
import dressing.mathutils.Triangle;

import melrorio.fabs3d.BezierCurve;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@XmlRootElement(name="polygon")
public class Polygon extends Actor implements Shape{

	/**
	 * getVertices hands out this live list, and the split parts of split share these same Vector2
	 * objects.
	 */
	private ArrayList<Vector2> vertices = new ArrayList<>();
	
	private transient ArrayList<Edge> edges;
	private transient ArrayList<Ray> bisectors; 
	private transient ArrayList<Triangle> triangles;
	
	
	/**
	 * When true, the edge set includes the wrap-around segment from the last vertex back to the
	 * first.
	 */
	private boolean closed;
	
	public Polygon() {
		super();
	}
	
	
	public Polygon(Vector2 ...vertices) {
		this.vertices.addAll(Arrays.asList(vertices));
	}
	
	public ArrayList<Vector2> getVertices() {
		return vertices;
	}
	
	public Vector2 getlastVertex() {
		if(!vertices.isEmpty()) {
			return vertices.get(vertices.size() - 1);
		}else return null;
	}
	
	public void setVertices(List<Vector2> newVertices) {
		vertices.clear();
		for(Vector2 vertex : newVertices) {
			vertices.add(vertex);
		}
		triangles = null;
		edges = null;
	}
	
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}


	public ArrayList<Edge> getEdges() {
		if(edges == null) {
			calculateEdges();
		}
		return edges;
	}
	
	public void calculateEdges() {
		if(edges == null) {
			edges = new ArrayList<>();
		}else {
			edges.clear();
		}
		// With 4 vertices a closed polygon gives edges 0-1, 1-2, 2-3 and 3-0 (the modulo wraps
		// index 4 to 0), while an open one stops after 2-3.
		int lastIndex =closed ? vertices.size() : vertices.size() - 1;
		for(int i = 0; i < lastIndex; i++) {
			edges.add(new Edge(vertices.get(i),vertices.get((i + 1)  % vertices.size() )));
		}
	}
	
	public void calculateBisectors() {
		if(bisectors == null) {
			bisectors = new ArrayList<>();
		}else {
			bisectors.clear();
		}
		if(vertices.size() > 2) {
			// Only interior indices 1..n-2 get a ray, even when closed, so 3 vertices yield one
			// bisector. The sum of the two unit vectors toward the neighbours points along the
			// angle bisector.
			for(int i = 1; i < vertices.size() - 1; i++) {
				Vector2 aray = vertices.get(i - 1).cpy().sub(vertices.get(i)).nor();
				Vector2 bray = vertices.get(i + 1).cpy().sub(vertices.get(i)).nor();
				Vector2 director = aray.add(bray).nor();
				bisectors.add(new Ray(vertices.get(i).cpy(), director));
			}
		}
		
	}
	
	public Vector2 getCenter() {
		Vector2[] bounds = MathUtilities.getBoundariesPlane(vertices);
		// Midpoint of the two corner points from getBoundariesPlane; add mutates bounds[1], which
		// is only used here.
		return bounds[1].add(bounds[0]).scl(0.5f);
	}
	
	public int getWinding() {
		return MathUtilities.getWinding(vertices.toArray(new Vector2[0]));
	}
	 
	public void draw(ShapeRenderer renderer,Color color) {
		
			// Loops size-1 times, so the segment from the last vertex back to the first is not
			// drawn and the last vertex gets no dot, whatever closed is.
			int size = vertices.size() - 1;
			renderer.setColor(color);
			renderer.begin(ShapeRenderer.ShapeType.Filled);
			for(int i = 0 ; i < size; i++) {
				int nextIndex = (i + 1) % vertices.size();
				renderer.rectLine(vertices.get(i),vertices.get(nextIndex), 5);
				renderer.circle(vertices.get(i).x, vertices.get(i).y, 7);
				
			}
			renderer.end();
			renderer.setColor(Color.BLACK);
			
	}
	
	
	
	public  ArrayList<Vector2> getSmoothed(float padding,float smoothness){
		int size = vertices.size();
		
		 ArrayList<Vector2> points= new ArrayList<Vector2>();
		// An open polyline keeps its first and last vertices unchanged; every other corner is
		// replaced by Bezier points. For corner (0,0) with neighbours (-10,0) and (0,10) and
		// padding 2, the curve runs (-2,0), (0,0), (0,2).
		int astart = closed ? 0 : 1; 
		int aend =  vertices.size(); 
				if(!closed) {
					aend--;
				}
		for(int i = 0; i < astart; i++) {
			points.add(vertices.get(i));
		}
		
		for(int i = astart; i < aend;i++) {
			int nextIndex = (i + 1) % size;
			// Java's % keeps the sign, so i = 0 gives -1 and adding size wraps it to the last
			// index.
			int previousIndex = (i - 1) % size;
			if(previousIndex < 0)
				previousIndex += size;
			
			Vector2 cn = vertices.get(nextIndex).cpy().sub(vertices.get(i)).nor().scl(padding);
			Vector2 cp = vertices.get(previousIndex).cpy().sub(vertices.get(i)).nor().scl(padding);
			
			
			Vector3 v  = new Vector3(vertices.get(i),0);
			// The corner itself is the middle control point, so the curve bends toward it without
			// passing through it.
			BezierCurve curve = new BezierCurve(Math.round(smoothness), v.cpy().add(cp.x,cp.y, 0),v,v.cpy().add(cn.x, cn.y,0));
			
			curve.calculateAxisPoints();
			curve.getVertices().forEach(vert -> points.add(new Vector2(vert.x, vert.y)));
		}
		for(int i = aend; i < vertices.size() ;i++) {
			points.add(vertices.get(i));
		}
		return points;
	}
	
	public Rectangle getWrappingRectangle() {
		Vector2[] bounds = MathUtilities.getBoundariesPlane(vertices);
		Vector2 center = bounds[0].cpy().add(bounds[1]).scl(0.5f);
		// Center is taken from a copy first because sub here mutates bounds[1]; abs keeps the
		// sizes positive whichever corner is larger.
		Vector2 size = bounds[1].sub(bounds[0]);
		return new Rectangle(center, Math.abs(size.x), Math.abs(size.y), 0);
	}
	
	public boolean intersects(Polygon p) {
		Rectangle rec = getWrappingRectangle();
		Rectangle prec =  p.getWrappingRectangle();
		// Disjoint bounding boxes rule out any overlap, skipping the triangulation and segment
		// tests below.
		if(!rec.intersectsAA(prec)) {
			return false;
		}
		// Vertex containment covers one polygon lying wholly inside the other, where no edges
		// cross.
		for( Vector2 p2 : p.getVertices()) {
			if(contains(p2)) {
				return true;
			}
		}
		for( Vector2 p1 : vertices) {
			if(p.contains(p1)) {
				return true;
			}
		}
		
		// Reached only when no vertex of either polygon lies inside the other, as in two crossing
		// bars.
		return edgesCross(p);
	}
	
	private boolean edgesCross(Polygon p) {
		ArrayList<Vector2> pv = p.getVertices();
		int last = closed ? vertices.size() : vertices.size() - 1;
		int pLast = p.isClosed() ? pv.size() : pv.size() - 1;
		for(int i = 0; i < last; i++) {
			for(int j = 0; j < pLast; j++) {
				// Passing null asks only whether the segments meet, not where.
				if(Intersector.intersectSegments(vertices.get(i), vertices.get((i + 1) % vertices.size()),
						pv.get(j), pv.get((j + 1) % pv.size()), null)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	public boolean contains(Vector2 point) {
		if(triangles == null) {
			// Triangles are cached; each is tested with a 0.1 tolerance so points on the outline
			// count as inside.
			triangles = EarClipper.triangulate(vertices);
		}
		for(Triangle t : triangles) {
			if(t.contains(point, 0.1f)) return true;
		}
		
		return false; }
		
	
	public void scale(Vector2 scale) {
		for(Vector2 v : vertices) {
			v.scl(scale);
		}
		
	}
	
	public Shape cpy() {
		Polygon poly = new Polygon();
		for(Vector2 v : vertices) {
			poly.getVertices().add(v.cpy());
		}
		poly.setClosed(closed);
		return poly;
	}

	@Override
	public float distanceTo(Vector2 p) {
		if(edges == null) {
			calculateEdges();
		}
		// Sentinel returned unchanged when there are no edges, such as an open polygon with one
		// vertex.
		float dst = (float) 1e9;
		for(Edge edge : edges) {
			float newDist = edge.distanceTo(p);
			if(newDist < dst){
				dst = newDist;
			}	
		}
		return dst;
	}
	
	public Vector2 projectPoint(Vector2 point){
		ArrayList<Vector2> projections = new ArrayList<>();
		for(Edge e : getEdges()) {
			projections.add(e.projectPoint(point));
		}
		// Needs at least one edge; with none, get(0) throws.
		Vector2 closest = projections.get(0);
		for(int i = 1; i < projections.size(); i++) {
			if(point.dst(projections.get(i)) < (point.dst(closest))) {
				closest = projections.get(i);
			}
		}
		return closest;
	}
	
	public Object select(Vector2 point) {
		Edge edge = null;
		Vector2 vertex = null;
		for(Vector2 v : vertices) {
			// A vertex is a candidate within 10 units, and the nearest such vertex wins.
			if(v.dst(point) < 10) {
				if(vertex == null) { vertex = v;
				}else if(vertex.dst(point) > v.dst(point)) {
					vertex = v;
				}
			}
		}
		for(Edge e : getEdges()) {
			Object res = e.select(point);
			if(res != null && res instanceof Edge) {
				if(edge == null) {
					edge = (Edge) res;
				}else if(edge.distanceTo(point) > e.distanceTo(point)) {
					edge = e;
				}
			}
		}
		
		Object f = vertex;
		
		// An edge beats the vertex only when strictly closer to the point; ties keep the vertex.
		if(edge != null) {
			if(f == null ){
				f = edge; 
			}else if(edge.distanceTo(point) < vertex.dst(point)) {
				f = edge;
			}
		}
		return f;
	}
	
	public Polygon[] split(Edge edge) {
		if(getEdges().size() == 1) {
			return null;
		}
		// indexOf compares by value, so the edge's first point must match a vertex exactly. With 5
		// vertices and cutIndex 2 the parts are [0,1,2] and [3,4], dropping the edge 2-3.
		int cutIndex = vertices.indexOf(edge.getV0());
		if(cutIndex < 0) {
			return null;
		}
		Polygon poly0 = new Polygon();
		Polygon poly1 = new Polygon();
		
		for(int i = 0; i <= cutIndex; i++) {
			poly0.getVertices().add(vertices.get(i));
		}
		
		for(int i = cutIndex + 1; i < vertices.size(); i++) {
			poly1.getVertices().add(vertices.get(i));
		}
		int j = 0;
		Polygon[] polies = new Polygon[2];
		// A part with fewer than two vertices is left out, so the second slot can stay null.
		if(poly0.getVertices().size() > 1) {
			polies[j] = poly0;
			j++;
		}
		if(poly1.getVertices().size() > 1 ) {
			polies[j] = poly1;
		}
		return polies;
	}
	
	public void fuseCloseVertices() {
		int size = vertices.size();
		boolean end = true;
		for(int i = 0; i < size - 1; i++) {
			// Compares only neighbours, not the last and first vertex. Each removal restarts from
			// index 0 by recursion: (0,0),(3,0),(6,0) loses (3,0), then (0,0)-(6,0) at distance 6
			// stays.
			if(vertices.get(i).dst(vertices.get(i + 1)) < 5f) {
				vertices.remove(i + 1);
				triangles = null;
				edges = null;
				end = false;
				break;
			}
		}
		if(!end) {
			fuseCloseVertices();
		}
	}

	
	public ArrayList<Ray> getBisectors() {
		// The call after this check recomputes every time, so the list is always rebuilt from the
		// current vertices.
		if(bisectors == null || bisectors.isEmpty()) {
			calculateBisectors();
		}
		calculateBisectors();
		return bisectors;
	}

	public void removeDuplicateVertices() {
		boolean clean = false;
		do {
		 // After each removal the scan restarts; the first occurrence of a near-equal point is
		 // kept and later ones removed.
		 clean = true;
		  for(int i = 0; i < vertices.size() - 1; i++) {
			  for(int j = i + 1; j < vertices.size(); j++) {
				  if(vertices.get(j).epsilonEquals(vertices.get(i))) {
					  vertices.remove(j);
					  clean = false;
					  break;
				  }
			  }
			  if(!clean) {
				  break;
			  }
		  }
		}while(!clean);
		triangles = null;
		edges = null;
		
	}
	
	public void setWinding(int winding) {
		int currentWinding = MathUtilities.getWinding(vertices.toArray(new Vector2[0]));
		// A negative product means opposite signs; a zero winding on either side leaves the order
		// untouched.
		if(winding * currentWinding < 0) {
			ArrayList<Vector2> flippedVertices = new ArrayList<>();
			for(int i = vertices.size() - 1; i >= 0;i--) {
				flippedVertices.add(vertices.get(i));
			}
			vertices.clear();
			vertices.addAll(flippedVertices);
			triangles = null;
			edges = null;
		}
		
	}
	
	public static void main(String ...strings) {
		
		Vector2 v0 = new Vector2(0,100);
		Vector2 v1 = new Vector2(100,100);
		Vector2 v2 = new Vector2(100,0);
		Vector2 v3 = new Vector2();
		Polygon poly = new Polygon(v0,v3,v2,v1);
		
		String winding = poly.getWinding() > 0 ? "ccw" : "cw";
		System.out.println("poilygon winding is "+ winding);
	}
	
	
	public void translate(Vector2 center) {
		for(Vector2 point : vertices) {
			point.add(center);
		}
	}

	@Override
	public void transform(Matrix4 transform) {
		Vector3 tmp = new Vector3();
		for( Vector2 point : vertices) {
			// Each point is lifted to z = 0, transformed as a 3D point, and the resulting z is
			// dropped.
			tmp.set(point, 0).mul(transform);
			point.set(tmp.x, tmp.y);
			
		}
	}


	/**
	 * Same cached list that contains uses, built on first request.
	 */
	public ArrayList<Triangle> getTriangles() {
		if(triangles == null) {
			triangles = EarClipper.triangulate(vertices);
		}
		return triangles;
	}

	
	
}
