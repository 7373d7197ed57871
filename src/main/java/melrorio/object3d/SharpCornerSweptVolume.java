/*
 * Builds a libGDX model of a 2D section swept along a 3D polyline, stretching the section at each
 * interior corner so neighbouring side walls meet. buildModel triangulates the section for a front
 * cap and then builds the side walls. buildSides walks the path in order, placing the section at
 * each point with calculateTransform and joining each new ring of points to the previous ring
 * stored in layers. calculateTransform builds up rotation in the shared rotationTransform and
 * tmpForward, so it must be called with rising indices starting at 1.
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

import java.util.ArrayList;
import java.util.List;

public class SharpCornerSweptVolume extends SweptVolume {
    /**
     * Width and height of the section's bounding box, computed on the first calculateTransform
     * call and then reused; only x feeds the corner stretch.
     */
    private Vector2 moldSize;

    /**
     *
     * @param section plane shape, must be coplanar
     * @param sweepingPAth 3D path traveled by the shape
     */
    public SharpCornerSweptVolume(List<Vector2> section, List<Vector3> sweepingPAth) {
        super(section, sweepingPAth);
    }

    /**
     * Builds the model from the front face and the swept sides; no back face
     * is built.
     */
    @Override
    public Model buildModel() {
        bounds = MathUtilities.getBoundariesPlane(section);
        ArrayList<Triangle> triangles = EarClipper.triangulate(section);

        ModelBuilder mb = new ModelBuilder();
        mb.begin();

        // The material is prepared once, before it is attached to both parts.
        if (!material.isReady()) {
            material.prepare();
        }

        int attr = Usage.Position | Usage.TextureCoordinates | Usage.Normal;
        MeshPartBuilder partBuilder;

        partBuilder = mb.part("front", GL20.GL_TRIANGLES, attr, material);
        buildFront(triangles, partBuilder);

        partBuilder = mb.part("sides", GL20.GL_TRIANGLES, attr, material);
        buildSides(partBuilder);
        model = mb.end();

        return model;
    }

    @Override
    protected void buildSides(MeshPartBuilder partBuilder) {
        ArrayList<Vector3> previousLayer;
        float offset = 0;
        // Covers path points 1 to size-2; the final point is handled after the loop because it has
        // no following point. layers.get(i - 1) is read, so layers must already hold the ring for
        // point 0.
        for (int i = 1; i < sweepingPath.size() - 1; i++) {
            // offset is the distance travelled along the path so far: for points (0,0,0), (3,0,0),
            // (3,4,0) it is 3 at i = 1 and 7 at the last point.
            offset += sweepingPath.get(i).dst(sweepingPath.get(i - 1));
            previousLayer = layers.get(i - 1);
            ArrayList<Vector3> currentLayer = new ArrayList<>();

            Matrix4 transform = calculateTransform(i);

            Vector3 c, n, pc, pn, outDir;
            Vector2 outDir2D;

            for (int j = 0; j < section.size(); j++) {

                int nextIndex = (j + 1) % section.size();

                c = new Vector3(section.get(j), 0).mul(transform);
                n = new Vector3(section.get(nextIndex), 0).mul(transform);
                pc = previousLayer.get(j);
                pn = previousLayer.get(nextIndex);

                // Edge j to j+1, rotated by -90 degrees about Z, gives its outward normal in the
                // section plane. Transforming both it and the origin and then subtracting drops
                // the translation, so only rotation and stretch apply.
                outDir2D = section.get(nextIndex).cpy().sub(section.get(j));
                outDir = new Vector3(outDir2D, 0);
                outDir.rotate(Vector3.Z, -90).nor();
                outDir.mul(transform).sub(new Vector3().mul(transform));

                // A failed quad is only logged; c is still added, so ring indices keep matching
                // section indices.
                try {
                    buildSideQuad(c, n, pc, pn, outDir, offset, partBuilder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                currentLayer.add(c);
            }

            layers.add(currentLayer);
        }
        
        int lastLayerIndex = layers.size()-1;
        offset += sweepingPath.get(sweepingPath.size() - 1).dst(sweepingPath.get(sweepingPath.size() - 2));
        // For the last point, calculateTransform takes next as 2*current - previous, so the corner
        // is straight and the stretch is 1.
        Matrix4 transform = calculateTransform(sweepingPath.size() - 1);
        
        ArrayList<Vector3> lastLayer = new ArrayList<>();

        Vector3 c, n, pc, pn, outDir;
        Vector2 outDir2D;

        for (int j = 0; j < section.size(); j++) {

            int nextIndex = (j + 1) % section.size();
            

            c = new Vector3(section.get(j), 0).mul(transform);
            n = new Vector3(section.get(nextIndex), 0).mul(transform);
            pc = layers.get(lastLayerIndex).get(j);
            pn = layers.get(lastLayerIndex).get(nextIndex);

            outDir2D = section.get(nextIndex).cpy().sub(section.get(j));
            outDir = new Vector3(outDir2D, 0);
            outDir.rotate(Vector3.Z, -90).nor();

            outDir.mul(transform).sub(new Vector3().mul(transform));

            try {
                buildSideQuad(c, n, pc, pn, outDir, offset, partBuilder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            lastLayer.add(c);
        }
        
        layers.add(lastLayer);
            
    }

    @Override
    protected Matrix4 calculateTransform(int index) {
        if (moldSize == null) {
            Vector2[] bounds = MathUtilities.getBoundariesPlane(section);
            moldSize = bounds[1].sub(bounds[0]);
        }

        //init current, next and back vectors
        int nextIndex = (index + 1) % sweepingPath.size();
        Vector3 current = sweepingPath.get(index);
        Vector3 previous = sweepingPath.get(index - 1);
        // Both index - 1 and index are read, so index must be at least 1. Wrapping to 0 means
        // index is the last point, and next is then mirrored from previous.
        Vector3 next = nextIndex == 0 ? current.cpy().scl(2).sub(previous) : sweepingPath.get(nextIndex);

        //compute tangent vector and orient mesh
        Vector3 cn = next.cpy().sub(current).nor().scl(moldSize.x);
        Vector3 cp = previous.cpy().sub(current).nor().scl(moldSize.x);
        Vector3 tangent = cn.cpy().add(cp).scl(-1);
        Vector3 planeNormal = cp.cpy().crs(cn).nor();
        Vector3 forward = cp.cpy().sub(cn).nor();

        // The turn between the previous and current forward directions is atan2(|cross|, dot) in
        // degrees. With no turn it is 0, so the step adds no rotation. mulLeft stacks it onto the
        // rotations from earlier calls.
        Vector3 cross = tmpForward.cpy().crs(forward);
        float angle = (float) Math.toDegrees(Math.atan2(cross.len(),
                tmpForward.dot(forward)));
        Matrix4 stepRotation = new Matrix4().setToRotation(cross, angle);

        rotationTransform.mulLeft(stepRotation);

        //stretch the section along x to fit the corner
        Matrix4 scale = new Matrix4().setToScaling(new Vector3(2 * moldSize.x / cn.cpy().sub(cp).len(), 1, 1));
        // cn and cp both have length moldSize.x, so x is scaled by 2*moldSize.x/|cn - cp|. That
        // gives 1 on a straight run and sqrt(2), about 1.41, at a right-angle turn. Applied to a
        // point, the scaling comes first, then the built-up rotation, then the move to the path
        // point.
        Matrix4 transform = new Matrix4()
                .setToTranslation(sweepingPath.get(index))
                .mul(rotationTransform)
                .mul(scale);

        // Saved for the next call's rotation step.
        tmpForward.set(forward);
        return transform;
    }
    
    
    
}
