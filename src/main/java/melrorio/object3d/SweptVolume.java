/*
 * Builds a libGDX Model by extruding a flat 2D polygon along a 3D polyline, giving a front cap,
 * side walls and a back cap as three mesh parts that share one PBR material. buildModel calls
 * buildFront, buildSides and buildBack in that order because they share state. buildFront clears
 * the layers list and sets up tmpForward and rotationTransform. buildSides then moves both forward
 * one path point at a time through calculateTransform, and appends one transformed copy of the
 * section per point. buildBack reads the final rotation. Each step turns only by the change in
 * path direction at that point, and debugLayers draws the same section outlines as lines.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.EarClipper;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;

import melrorio.shaders.PbrMaterial;

import geometry.Triangle3D;

import java.util.ArrayList;
import java.util.List;

public class SweptVolume {

    /**
     * Closed polygon in the XY plane, lifted to z = 0; consecutive entries form edges and the last
     * vertex connects back to the first.
     */
    protected List<Vector2> section;
    /**
     * Needs at least two points, since the caps read the first two and the last two entries.
     */
    protected List<Vector3> sweepingPath;
    protected List<Vector3> frame;
    protected PbrMaterial material;

    protected transient Model model;
    /**
     * Set by buildModel; bounds[0] is subtracted from cap vertex x,y to form the cap UVs.
     */
    protected transient Vector2[] bounds;
    /**
     * One entry per processed path point, each holding the section vertices in world space in the
     * same index order as section, so layer i-1 and layer i pair up vertex by vertex.
     */
    protected transient ArrayList<ArrayList<Vector3>> layers = new ArrayList<>();

    /**
     * Normalized direction from the last processed path point back to the one before it;
     * calculateTransform compares the next direction against it.
     */
    protected Vector3 tmpForward = new Vector3(0, 1, 0);
    /**
     * Direction that the section's +Z plane normal is rotated onto for the first face; the default
     * is +Z itself.
     */
    protected Vector3 modelSpaceNormal = new Vector3(0, 0, 1);
    /**
     * Rotation only, with no translation, built up step by step along the path; each path point's
     * transform is its translation times this matrix.
     */
    protected Matrix4 rotationTransform = new Matrix4().idt();

    public SweptVolume() {
    }

    /**
     *
     * @param section plane shape, must be coplanar
     * @param sweepingPAth 3D path traveled by the shape
     */
    public SweptVolume(List<Vector2> section, List<Vector3> sweepingPAth) {
        this.section = section;
        this.sweepingPath = sweepingPAth;
    }

    /**
     * Builds the model by sweeping the section along the path: a front face
     * at the first path point, the sides along the path and a back face at
     * the last path point.
     */
    public Model buildModel() {
        // bounds must be set before the caps are built, because buildFaces reads bounds[0].
        bounds = MathUtilities.getBoundariesPlane(section); //get section bounds for correct UVs        
        ArrayList<Triangle> triangles = EarClipper.triangulate(section);

        ModelBuilder mb = new ModelBuilder();
        mb.begin();

        // material must be non-null here; it is prepared once and reused by all three parts.
        if (!material.isReady()) {
            material.prepare();
        }

        int attr = Usage.Position | Usage.TextureCoordinates | Usage.Normal;
        MeshPartBuilder partBuilder;

        // The part order matters: buildSides needs the first layer and the rotation that
        // buildFront stores.
        partBuilder = mb.part("front", GL20.GL_TRIANGLES, attr, material);
        buildFront(triangles, partBuilder);

        partBuilder = mb.part("sides", GL20.GL_TRIANGLES, attr, material);
        buildSides(partBuilder);

        partBuilder = mb.part("back", GL20.GL_TRIANGLES, attr, material);
        buildBack(triangles, partBuilder);

        model = mb.end();

        return model;
    }

    protected void buildFront(List<Triangle> triangles, MeshPartBuilder partBuilder) {

        //build first face
        //'initiate' curve direction keeping 'memory' of initial tangent
        Vector3 normal = sweepingPath.get(0).cpy().sub(sweepingPath.get(1)).nor();
        tmpForward.set(normal);

        //get angle between current tangent and model space normal
        Vector3 cross = modelSpaceNormal.cpy().crs(normal);
        //angle in radians
        float angle = (float) Math.atan2(cross.len(), normal.dot(modelSpaceNormal));

        // When the two directions are parallel the cross product is degenerate, so Y is used as
        // the axis. For the antiparallel example above, 180° about Y maps +Z to -Z; for the
        // parallel case the angle is 0 and the axis does not matter.
        Vector3 axis = cross.len2() < 1e-6 ? Vector3.Y : cross.nor();
        Matrix4 frontTransform = new Matrix4().setToRotation(axis, (float) Math.toDegrees(angle));
        // Only the rotation is stored as the starting orientation, before translation is added to
        // the local matrix.
        rotationTransform.set(frontTransform);

        //place very first face on sweeping path first point
        frontTransform.mulLeft(new Matrix4().setToTranslation(sweepingPath.get(0)));
        ArrayList<Vector3> firstLayer = new ArrayList<>();

        for (Vector2 point : section) {
            //transform point using frontTransform
            Vector3 v = new Vector3(point, 0).mul(frontTransform);
            firstLayer.add(v);
        }

        //first layer (front face layer) is now ready, add to building process
        layers.clear();
        layers.add(firstLayer);

        buildFaces(triangles, normal, frontTransform, partBuilder);
    }

    protected void buildSides(MeshPartBuilder partBuilder) {
        ArrayList<Vector3> previousLayer;
        // Path length covered so far, added to the side UVs' u so the texture continues across
        // segments instead of restarting on each one.
        float offset = 0;
        for (int i = 1; i < sweepingPath.size(); i++) {
            offset += sweepingPath.get(i).dst(sweepingPath.get(i - 1));
            previousLayer = layers.get(i - 1);
            ArrayList<Vector3> currentLayer = new ArrayList<>();

            // Must be called for i = 1, 2, … in order, since each call updates rotationTransform
            // and tmpForward from the previous call.
            Matrix4 transform = calculateTransform(i);

            Vector3 c, n, pc, pn, outDir;
            Vector2 outDir2D;

            for (int j = 0; j < section.size(); j++) {

                // Wraps the last vertex back to 0 so the closing edge of the polygon also gets a
                // wall.
                int nextIndex = (j + 1) % section.size();

                c = new Vector3(section.get(j), 0).mul(transform);
                n = new Vector3(section.get(nextIndex), 0).mul(transform);
                pc = previousLayer.get(j);
                pn = previousLayer.get(nextIndex);

                outDir2D = section.get(nextIndex).cpy().sub(section.get(j));
                outDir = new Vector3(outDir2D, 0);
                // Rotating edge (dx, dy) by -90° gives (dy, -dx), the right-hand perpendicular;
                // for a counterclockwise section this points away from the interior.
                outDir.rotate(Vector3.Z, -90).nor();
                // Subtracting the transformed origin removes the translation, leaving only the
                // rotated direction.
                outDir.mul(transform).sub(new Vector3().mul(transform));

                // A failing quad is logged and skipped; its vertex is still added to the layer so
                // the next layer keeps the same index alignment.
                try {
                    buildSideQuad(c, n, pc, pn, outDir, offset, partBuilder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                currentLayer.add(c);
            }

            layers.add(currentLayer);
        }
    }

    protected void buildBack(List<Triangle> planeTriangles, MeshPartBuilder partBuilder) {
        int pathSize = sweepingPath.size();
        Vector3 normal = sweepingPath.get(pathSize - 1).cpy().sub(sweepingPath.get(pathSize - 2));

        // After buildSides, tmpForward already equals this segment's direction, so the cross
        // product is zero, no extra rotation is added and the cap matches the last side layer.
        Matrix4 transform = calculateTransform(pathSize - 1);
        // The reversed last segment vector is passed as the face normal; buildFaces uses it both
        // as the vertex normal and to pick the winding.
        buildFaces(planeTriangles, normal.cpy().scl(-1), transform, partBuilder);
    }

    protected void buildFaces(List<Triangle> planeTriangles, Vector3 normal, Matrix4 transform, MeshPartBuilder partBuilder) {

        ArrayList<Triangle3D> triangle3D = new ArrayList<>();
        Triangle3D tr3D;
        for (Triangle t : planeTriangles) {
            //transform 2D polygon in 3D

            tr3D = new Triangle3D(
                    new Vector3(t.getV0(), 0),
                    new Vector3(t.getV1(), 0),
                    new Vector3(t.getV2(), 0));

            tr3D.transform(transform);
            triangle3D.add(tr3D);
        }

        for (Triangle3D triangle : triangle3D) {

            Vector3[] positions = triangle.getVertices();

            //@TODO build proper UVs
            Vector2[] uvs = new Vector2[]{
                new Vector2(positions[0].x, positions[0].y).sub(bounds[0]),
                new Vector2(positions[1].x, positions[1].y).sub(bounds[0]),
                new Vector2(positions[2].x, positions[2].y).sub(bounds[0])
            };

            MeshPartBuilder.VertexInfo[] infos = new MeshPartBuilder.VertexInfo[]{
                new MeshPartBuilder.VertexInfo().setPos(positions[0]).setNor(normal).setUV(uvs[0]),
                new MeshPartBuilder.VertexInfo().setPos(positions[1]).setNor(normal).setUV(uvs[1]),
                new MeshPartBuilder.VertexInfo().setPos(positions[2]).setNor(normal).setUV(uvs[2])};

            int[] indices = {0, 1, 2};

            //make sure triangle is examined in correct counter clocwise order
            Vector3 computedNormal = positions[1].cpy().sub(positions[0]).crs(positions[2].cpy().sub(positions[0]));
            if (computedNormal.dot(normal) < 0) {
                indices = new int[]{0, 2, 1};
            }

            partBuilder.triangle(infos[indices[0]], infos[indices[1]], infos[indices[2]]);
        }
    }

    /**
     * Builds a textured quad between two consecutive layers.
     *
     * @param v0 vertex of the current layer
     * @param v1 next vertex of the current layer
     * @param v2 vertex of the previous layer
     * @param v3 next vertex of the previous layer
     * @param normal the normal vector associated with the quad
     * @param offset horizontal UV offset
     * @param partBuilder the {@link MeshPartBuilder} to use
     */
    protected void buildSideQuad(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 v3, Vector3 normal, float offset, MeshPartBuilder partBuilder) {
        //build a local coordinate system centered on the quad barycenter
        //then map each vertex to local coordinate system for the UVs
        Vector3 barycenter = v0.cpy().add(v1).add(v2).add(v3).scl(0.25f);
        //quad normal from v0, v1, v2, oriented along the given normal
        Vector3 N = v1.cpy().sub(v0).crs(v2.cpy().sub(v0)).nor();
        // Flipped so the quad normal lies on the same side as the outward direction computed in
        // buildSides.
        if (N.dot(normal) < 0) {
            N.scl(-1);
        }
        // T runs from the current layer vertex to the previous layer vertex, that is along the
        // path, and B completes a right-handed frame with N.
        Vector3 T = v2.cpy().sub(v0).nor();
        Vector3 B = N.cpy().crs(T).nor();

        Matrix4 TBN = MathUtilities.constructTransformMatrix(T, B, N, barycenter);

        ArrayList<Vector3> localVertices = new ArrayList<>();
        localVertices.add(v0.cpy().mul(TBN));
        localVertices.add(v1.cpy().mul(TBN));
        localVertices.add(v2.cpy().mul(TBN));
        localVertices.add(v3.cpy().mul(TBN));

        Vector3[] localBounds = MathUtilities.getBoundaries(localVertices);
        Vector3[] globalBounds = MathUtilities.getBoundaries(v0, v1, v2, v3);

        Vector2 min = new Vector2(localBounds[0].x, localBounds[0].y);
        // Local x,y shifted so the smallest is zero, then u moved by offset, so adjacent quads
        // along the path get increasing u.
        Vector2[] uvs = new Vector2[]{
            new Vector2(localVertices.get(0).x, localVertices.get(0).y).sub(min).add(offset, 0),
            new Vector2(localVertices.get(1).x, localVertices.get(1).y).sub(min).add(offset, 0),
            new Vector2(localVertices.get(2).x, localVertices.get(2).y).sub(min).add(offset, 0),
            new Vector2(localVertices.get(3).x, localVertices.get(3).y).sub(min).add(offset, 0)
        };

        MeshPartBuilder.VertexInfo[] infos = new MeshPartBuilder.VertexInfo[]{
            new MeshPartBuilder.VertexInfo().setPos(v0).setNor(N).setUV(uvs[0]),
            new MeshPartBuilder.VertexInfo().setPos(v1).setNor(N).setUV(uvs[1]),
            new MeshPartBuilder.VertexInfo().setPos(v2).setNor(N).setUV(uvs[2]),
            new MeshPartBuilder.VertexInfo().setPos(v3).setNor(N).setUV(uvs[3])};

        //two triangles formed v0, v1, v3 and v3, v2, v0
        //triangle positive direction is counterclockwise
        int[] indicesF = new int[]{0, 1, 3, 3, 2, 0};

        //correct order for first triangle
        Vector3 computedNOrmal = v1.cpy().sub(v0).crs(v2.cpy().sub(v0)).nor();
        if (computedNOrmal.dot(normal) < 0) {
            // Swap without a temporary: for values 1 and 3, a becomes 4, b becomes 4-3 = 1, then a
            // becomes 4-1 = 3, giving the order 0,3,1.
            indicesF[1] += indicesF[2];
            indicesF[2] = indicesF[1] - indicesF[2];
            indicesF[1] -= indicesF[2];
        }
        //now for second triangle
        computedNOrmal = v2.cpy().sub(v3).crs(v0.cpy().sub(v3)).nor();
        if (computedNOrmal.dot(normal) < 0) {
            indicesF[4] += indicesF[5];
            indicesF[5] = indicesF[4] - indicesF[5];
            indicesF[4] -= indicesF[5];
        }

        partBuilder.triangle(infos[indicesF[0]], infos[indicesF[1]], infos[indicesF[2]]);
        partBuilder.triangle(infos[indicesF[3]], infos[indicesF[4]], infos[indicesF[5]]);
    }

    protected Matrix4 calculateTransform(int index) {
        // Direction from this point back to the previous one, matching the front face's
        // convention.
        Vector3 forward = sweepingPath.get(index - 1).cpy().sub(sweepingPath.get(index)).nor();

        //get angle between previous and current path direction
        Vector3 cross = tmpForward.cpy().crs(forward);
        float epsilon = 1e-3f;
        //angle in degrees
        float angle = (float) Math.toDegrees(Math.atan2(cross.len(), tmpForward.dot(forward)));

        Matrix4 stepRotation = new Matrix4().idt();
        Matrix4 transform = new Matrix4();

        // The cross length is the sine of the turn, so turns below about 0.057°, and exact
        // reversals, add no rotation. For example, from (0,0,1) to (1,0,0) the cross is (0,1,0)
        // and the angle is 90°, which maps Z onto X.
        if (cross.len() > epsilon) {
            stepRotation = new Matrix4().setToRotation(cross.nor(), angle);
            // mulLeft applies the step after the accumulated rotation, so each turn happens in
            // world space.
            rotationTransform.mulLeft(stepRotation);
        }

        transform.setToTranslation(sweepingPath.get(index)).mul(rotationTransform);

        tmpForward.set(forward);
        return transform;
    }

    public PbrMaterial getMaterial() {
        return material;
    }

    public void setMaterial(PbrMaterial material) {
        this.material = material;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public void setSection(List<Vector2> section) {
        this.section = section;
    }

    public void setSweepingPAth(List<Vector3> sweepingPAth) {
        this.sweepingPath = sweepingPAth;
    }

    public void debugLayers(ModelBuilder modelBuilder) {
        // Only the direction is reset; rotationTransform keeps whatever orientation is left from
        // earlier calls.
        tmpForward.set(modelSpaceNormal);

        int attr = Usage.Position;
        PbrMaterial debugMaterial = new PbrMaterial();
        debugMaterial.setAlbedo(new Vector3(1, 0, 0));

        MeshPartBuilder partBuilder = modelBuilder.part("debug", GL20.GL_LINES, attr, debugMaterial);

        Vector3 point, tangent;
        // This local list shadows the field, so drawing leaves the built layers untouched.
        ArrayList<ArrayList<Vector3>> layers = new ArrayList<>();
        // Only interior points are drawn; the first and last points are skipped.
        for (int i = 1; i < sweepingPath.size() - 1; i++) {
            point = sweepingPath.get(i);
            tangent = sweepingPath.get(i + 1).cpy().sub(point).nor();

            Matrix4 TBN = calculateTransform(i);

            ArrayList<Vector3> layer = new ArrayList<>();
            for (Vector2 vertex : section) {
                layer.add(new Vector3(vertex, 0).mul(TBN));
            }

            layers.add(layer);
        }

        int sectionSize = section.size();
        for (ArrayList<Vector3> layer : layers) {
            for (int i = 0; i < layer.size(); i++) {
                // The modulo closes each outline by joining the last vertex to the first.
                partBuilder.line(layer.get(i), layer.get((i + 1) % sectionSize));
            }
        }
    }
    
    public Vector3 getModelSpaceNormal() {
        return modelSpaceNormal;
    }

    public void setModelSpaceNormal(Vector3 modelSpaceNormal) {
        this.modelSpaceNormal = modelSpaceNormal;
    }
}
