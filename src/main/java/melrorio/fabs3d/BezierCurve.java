/*
 * Samples a Bézier curve defined by control points and turns it into a tube-shaped model. The
 * curve is evaluated by repeated linear interpolation between neighbouring control points. build
 * or calculateAxisPoints fill the axis point list, buildRings then places a circle of vertices
 * around each axis point, and createModel stitches each pair of neighbouring rings into triangles.
 * These steps share the axis list, the ring list and step, so they must run in that order, and
 * radius has to be set before buildRings.
 */
package melrorio.fabs3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.PolygonBuilder;
import melrorio.shaders.PbrMaterial;

import geometry.ShapeBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bézier curve
 */
public class BezierCurve {

    /**
     * Kept in the order given; at least two are needed, since at reads index 1 after its
     * reduction.
     */
    private final ArrayList<Vector3> controlPoints = new ArrayList<Vector3>();

    /**
     * Number of samples along the curve; calculateAxisPoints takes its reciprocal as the parameter
     * step.
     */
    float segmentDensity;

    /**
     * Tube radius, read by buildRings for both the circle size and its segment count, so it has to
     * be set before that call.
     */
    float radius;

    /**
     * Parameter spacing between axis samples, set by calculateAxisPoints and reused by createModel
     * as the u texture coordinate per ring.
     */
    float step;

    /**
     * Sampled axis points in parameter order; each ring is centred on one of them.
     */
    private final ArrayList<Vector3> vertices = new ArrayList<Vector3>();

    /**
     * One ring per axis point; both mesh builders take the first ring's size as the size of every
     * ring.
     */
    private ArrayList<ArrayList<Vector3>> ringsList = new ArrayList<ArrayList<Vector3>>();

    /**
     * Stays null until createModel or createMesh runs.
     */
    private Model model;

    /**
     * Construct a bezier curve by passing the control points
     * 
     * @param segmentDensity : segment density
     * @param controlPoints
     */
    public BezierCurve(float segmentDensity, Vector3... controlPoints) {
        super();
        this.segmentDensity = segmentDensity;
        this.controlPoints.addAll(Arrays.asList(controlPoints));
    }

    /**
     * Calculate the point on the curve at parameter t
     */
    private Vector3 at(final float t) {
        // Works on a copy so the control points stay untouched; each pass replaces n points by the
        // n-1 points lying fraction t along each neighbouring pair, until two remain. For A, B, C
        // at t = 0.5 the first pass gives the midpoints of AB and BC, and the return line gives
        // the midpoint between those.
        ArrayList<Vector3> tmp = new ArrayList<Vector3>(controlPoints);
        while (tmp.size() > 2) {
            ArrayList<Vector3> tmpList = new ArrayList<Vector3>();
            for (int i = 0; i < tmp.size() - 1; i++) {
                Vector3 v = tmp.get(i + 1).cpy().sub(tmp.get(i));
                tmpList.add(v.scl(t).add(tmp.get(i)));
            }
            tmp.clear();
            tmp.addAll(tmpList);
        }
        // Same interpolation as inside the loop, written as t times the second point plus (1 - t)
        // times the first; with fewer than two control points get(1) throws.
        return tmp.get(1).cpy().scl(t).add(tmp.get(0).cpy().scl(1 - t));
    }

    /**
     * Calculate the axis points of the curve
     */
    public void build() {
        // Only samples the axis; buildRings and createModel still have to be called.
        calculateAxisPoints();
    }

    /**
     * Create Mesh from rings
     */
    private void createMesh() {
        int vertexNumber = ringsList.size() * ringsList.get(0).size() * 3;
        float[] vertices = new float[vertexNumber];
        int c = -1;

        for (ArrayList<Vector3> ring : ringsList) {
            for (Vector3 vertex : ring) {
                vertices[++c] = vertex.x;
                vertices[++c] = vertex.y;
                vertices[++c] = vertex.z;
            }
        }

        int ringSize = ringsList.get(0).size();
        // Each quad between neighbouring rings gets two triangles in both windings, so twelve
        // indices per quad.
        int indicesNumber = 12 * (ringsList.size() - 1) * ringSize;

        short[] indices = new short[indicesNumber];

        int k = -1;
        for (int i = 0; i < ringsList.size() - 1; i++) {

            int offsetFirstRing = i * ringSize;
            int offsetSecondRing = (i + 1) * ringSize;

            for (int j = 0; j < ringSize; j++) {

                int index00 = offsetFirstRing + j;
                // The modulo wraps the last vertex back to the first to close the ring; with
                // ringSize 4 and j = 3, index01 is 0 and index11 is offsetSecondRing.
                int index01 = offsetFirstRing + (j + 1) % ringSize;
                int index10 = offsetSecondRing + j;
                int index11 = offsetSecondRing + (j + 1) % ringSize;

                indices[++k] = (short) index00;
                indices[++k] = (short) index01;
                indices[++k] = (short) index10;
                indices[++k] = (short) index00;
                indices[++k] = (short) index10;
                indices[++k] = (short) index01;
                indices[++k] = (short) index01;
                indices[++k] = (short) index11;
                indices[++k] = (short) index10;
                indices[++k] = (short) index01;
                indices[++k] = (short) index10;
                indices[++k] = (short) index11;
            }
        }

        PbrMaterial material = AssetsTextures.getInstance().getMaterial("Aluminuim");

        MeshBuilder meshBuilder = new MeshBuilder();

        final long attr = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
        meshBuilder.begin(attr);
        meshBuilder.addMesh(vertices, indices);
        Mesh mesh = meshBuilder.end();

        // The model builder is shared through PolygonBuilder, so begin and end must bracket the
        // part with no other build in between.
        PolygonBuilder.getModelBuilder().begin();
        PolygonBuilder.getModelBuilder().part("torus", mesh, GL20.GL_TRIANGLES, material);

        model = PolygonBuilder.getModelBuilder().end();

    }

    /**
     * Create 3D model
     */
    public void createModel() {

        final int attr = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
        PbrMaterial material = AssetsTextures.getInstance().getMaterial("Aluminuim");

        final int vertexPerRing = ringsList.get(0).size();
        PolygonBuilder.getModelBuilder().begin();

        // One mesh part per pair of adjacent rings, so n rings give n - 1 parts.
        for (int i = 0; i < ringsList.size() - 1; i++) {

            MeshPartBuilder meshPartBuilder = PolygonBuilder.getModelBuilder().part("part_" + i, GL20.GL_TRIANGLES, attr, material);
            ArrayList<Vector3> firstRing = ringsList.get(i);
            ArrayList<Vector3> secondRing = ringsList.get(i + 1);

            for (int k = 0; k < vertexPerRing; k++) {

                final int i0 = k;
                final int i1 = (k + 1) % vertexPerRing;
                final Vector3 v00 = firstRing.get(i0);
                final Vector3 v01 = firstRing.get(i1);
                final Vector3 v10 = secondRing.get(i0);
                final Vector3 v11 = secondRing.get(i1);

                // Flat normal per quad from the cross product of the edge towards the next ring
                // and the edge along the ring, shared by all four corners.
                final Vector3 normal = (v10.cpy().sub(v00).crs(v01.cpy().sub(v00))).nor();

                // u runs along the curve using the sampling step, v around the ring in radians;
                // with step 0.25, i = 2 and 4 ring vertices, k = 1 gives u from 0.5 to 0.75 and v
                // from π/2 to π.
                final float u0 = (float) (i) * step;
                final float u1 = (float) (i + 1) * step;
                final float v0 = (float) (2 * Math.PI / vertexPerRing * k);
                final float v1 = (float) (2 * Math.PI / vertexPerRing * (k + 1));

                MeshPartBuilder.VertexInfo info0 = new MeshPartBuilder.VertexInfo();
                info0.setPos(v00);
                info0.setNor(normal);
                info0.setUV(u0, v0);

                MeshPartBuilder.VertexInfo info11 = new MeshPartBuilder.VertexInfo();
                info11.setPos(v01);
                info11.setNor(normal);
                info11.setUV(u0, v1);

                MeshPartBuilder.VertexInfo info21 = new MeshPartBuilder.VertexInfo();
                info21.setPos(v10);
                info21.setNor(normal);
                info21.setUV(u1, v0);

                MeshPartBuilder.VertexInfo info31 = new MeshPartBuilder.VertexInfo();
                info31.setPos(v11);
                info31.setNor(normal);
                info31.setUV(u1, v1);

                // both windings so the tube is visible from inside and outside
                meshPartBuilder.triangle(info0, info11, info21);
                meshPartBuilder.triangle(info0, info21, info11);
                meshPartBuilder.triangle(info11, info21, info31);
                meshPartBuilder.triangle(info11, info31, info21);
            }
        }

        model = PolygonBuilder.getModelBuilder().end();

    }

    /**
     * Sample the curve into axis points, including the end point
     */
    public void calculateAxisPoints() {
        // Clamped so at most about 1000 samples are taken; density 4 gives step 0.25 and t values
        // 0, 0.25, 0.5, 0.75, then 1 is added, five points in all. A density of zero or below
        // leaves only the end point, fewer than buildRings needs.
        step = Math.max(1 / segmentDensity, 0.001f);
        // The density bound ends coarse sampling and step * i < 1 ends clamped sampling; points
        // are appended, so each call adds another full set.
        for (int i = 0; i < segmentDensity && step * i < 1; i++) {
            vertices.add(at(step * i));
        }
        vertices.add(at(1));
    }

    /**
     * Build a ring of vertices around each axis point, oriented along the curve
     */
    public void buildRings() {

        // The direction from the first to the second axis point orients the first circle, which
        // needs at least two axis points.
        Vector3 normal = vertices.get(1).cpy().sub(vertices.get(0)).nor();
        // Segment count grows with the radius and is capped at 120; radius 0.05 gives 90, while
        // radius 0.1 would give 180 and is capped.
        ArrayList<Vector3> ring = ShapeBuilder.getCircleVertices(normal, radius, Math.min(Math.round(radius * 1800), 120));
        // The template ring stays centred at the origin for the later rotations, while translated
        // copies form the first ring.
        ArrayList<Vector3> firstRing = new ArrayList<Vector3>();
        for (Vector3 vertex : ring) {
            firstRing.add(vertex.cpy().add(vertices.get(0)));
        }

        ringsList.add(firstRing);

        for (int i = 1; i < vertices.size() - 1; i++) {
            // Interior rings face along the forward difference to the next axis point.
            Vector3 n = vertices.get(i + 1).cpy().sub(vertices.get(i)).nor();
            ArrayList<Vector3> circle = ShapeBuilder.rotateCircleVertices(ring, n);

            for (Vector3 vertex : circle) {
                vertex.add(vertices.get(i));
            }
            ringsList.add(circle);
        }

        // The last ring has no next point, so it uses the direction from the second-to-last point.
        Vector3 n = vertices.get(vertices.size() - 1).cpy().sub(vertices.get(vertices.size() - 2)).nor();
        ArrayList<Vector3> circle = ShapeBuilder.rotateCircleVertices(ring, n);
        for (Vector3 vertex : circle) {
            vertex.add(vertices.get(vertices.size() - 1));
        }
        ringsList.add(circle);

    }

    /**
     * get spheres on the axis
     * 
     * @return one sphere instance per axis point
     */
    public ModelInstance[] getCurvePoints() {
        // One sphere model backs every instance; each instance only gets its own translation.
        final Model sphere = PolygonBuilder.getModelBuilder().createSphere(0.01f, 0.01f, 0.01f, 8, 8, new Material(), Usage.Position);
        ModelInstance[] points = new ModelInstance[vertices.size()];
        int c = 0;
        for (Vector3 vertex : vertices) {
            ModelInstance sphereInstance = new ModelInstance(sphere);
            sphereInstance.transform.setToTranslation(vertex);
            points[c++] = sphereInstance;
        }

        return points;
    }

    /**
     * 
     * @return axis points
     */
    public ArrayList<Vector3> getVertices() {
        // Returns the field itself, so changes made by the caller affect later ring building.
        return vertices;
    }

    /**
     * 
     * @return vertex rings
     */
    public ArrayList<ArrayList<Vector3>> getRingsList() {
        return ringsList;
    }

    /**
     * set vertex rings
     * 
     * @param ringsList
     */
    public void setRingsList(ArrayList<ArrayList<Vector3>> ringsList) {
        // createModel builds from whatever list is set here and takes the first ring's size for
        // all rings.
        this.ringsList = ringsList;
    }

    public Model getModel() {
        return model;
    }

}
