/*
 * Builds the 3D mesh of a wooden wall covering and stores it on the object through setModel.
 * createModel picks one of two builders from the spaced flag. createStriated traces a continuous
 * stepped front profile of raised bands and recessed strips, then closes it with top, left, right
 * and back faces. createSpacedModel instead lays out separate rectangular boxes with even gaps.
 * Both builders read realWorldDimension and the band fields, and both need a material set
 * beforehand; the DPO annotation and toDPO tie the object to its persisted form.
 */
package melrorio.fabs3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.model.ModelProvider;
import dressing.model.persistence.dpos.Object3D;
import dressing.model.persistence.dpos.WoodCoveringDPO;
import dressing.model.persistence.mappers.Persistable;

import melrorio.object3d.ObjectModel;
import melrorio.object3d.PolygonBuilder;
import melrorio.object3d.WorldObject;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.Arrays;

@Persistable(persistableForm = WoodCoveringDPO.class)
public class WoodCovering extends WorldObject {

    /**
     * X width of each raised band in the striated profile, and of each box in the spaced layout.
     */
    private float bandWidth;
    /**
     * Width of each recessed strip in the striated profile; the spaced builder uses it only to
     * work out how many boxes fit, then recomputes the actual gap.
     */
    private float extrusionWidth;
    /**
     * How far each recessed strip sits behind the band face along z; only the striated builder
     * reads it.
     */
    private float extrusionDepth;

    /**
     * Both builders dereference it without a null check, so it has to be set before createModel is
     * called.
     */
    private PbrMaterial material;

    private boolean spaced;

    public WoodCovering() {
        type = ObjectType.MODELED;
    }

    public WoodCovering(float bandWidth, float extrusionWidth, float extrusionDepth) {
        type = ObjectType.MODELED;
        this.bandWidth = bandWidth;
        this.extrusionWidth = extrusionWidth;
        this.extrusionDepth = extrusionDepth;
    }

    /**
     * When the spaced builder throws, including for its fewer-than-two-boxes case, the stack trace
     * is printed and setModel is never reached, so the previous model stays.
     */
    public void createModel() {
        if (spaced) {
            try {
                createSpacedModel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            createStriated();
        }
    }

    /**
     * A cursor walks from the left edge to the right edge along x. Each pass emits a front-facing
     * quad and then a side quad that steps the surface back or forward in z. The (x, z) corners it
     * visits are collected for the top cap.
     */
    public void createStriated() {
        Vector3 hs = new Vector3(realWorldDimension.x, realWorldDimension.y, realWorldDimension.z).scl(0.5f);
        // The cursor starts at the top-left-front corner (-hs.x, +hs.y, +hs.z); quads hang
        // downward from it by the full height v3.
        Vector3 pointer = hs.cpy().scl(-1, 1, 1);
        Vector3 v1 = new Vector3(extrusionWidth, 0, 0);
        Vector3 v3 = new Vector3(0, realWorldDimension.y, 0);
        Vector3 v7 = new Vector3(0, 0, extrusionDepth);
        float linearDst = 0;
        Vector3 step = new Vector3(bandWidth + extrusionWidth, 0, 0);

        ArrayList<MeshPartBuilder.VertexInfo> quads = new ArrayList<>();
        ArrayList<Vector2> topVertices = new ArrayList<>();
        topVertices.add(new Vector2(pointer.x, pointer.z));
        do {
            // Subtracting the previous run from the step makes the runs alternate: first
            // bandWidth+extrusionWidth-extrusionWidth = bandWidth, then extrusionWidth, then
            // bandWidth again.
            v1.set(step.cpy().sub(v1));
            // The last run is trimmed so that it ends exactly at the right edge. The cursor then
            // lands on hs.x and the loop stops.
            if (pointer.x + v1.x > hs.x) {
                v1.x = hs.x - pointer.x;
            }
            Vector3 a = pointer.cpy();
            Vector3 b = a.cpy().sub(v3);
            Vector3 c = b.cpy().add(v1);
            Vector3 d = c.cpy().add(v3);
            // With b below a and c to the right, (0,-h,0) x (w,-h,0) = (0,0,h*w), so these quads
            // face +z.
            Vector3 normal = b.cpy().sub(a).crs(c.cpy().sub(a)).nor();

            // U accumulates the distance already walked (runs plus steps), so the texture
            // continues along the profile; v runs from 1 down to 1 minus the height.
            Vector2 uva = new Vector2(linearDst, 1);
            Vector2 uvb = uva.cpy().sub(0, realWorldDimension.y);
            Vector2 uvc = uvb.cpy().add(bandWidth, 0);
            Vector2 uvd = uvc.cpy().add(0, realWorldDimension.y);

            quads.add(new MeshPartBuilder.VertexInfo().setPos(a).setNor(normal).setUV(uva));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(b).setNor(normal).setUV(uvb));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(c).setNor(normal).setUV(uvc));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(d).setNor(normal).setUV(uvd));

            // Alternating the sign of v7 sends the first step back (-z) and the next step forward.
            // Bands therefore sit at +hs.z and strips at hs.z-extrusionDepth.
            v7.scl(-1);
            Vector3 e = c.cpy().add(v7);
            Vector3 f = e.cpy().add(v3);
            // (c-d) x (e-d) has x component -h*v7.z: +x when stepping back and -x when stepping
            // forward. Each side face therefore faces the open side of the step.
            normal = c.cpy().sub(d).crs(e.cpy().sub(d)).nor();
            Vector2 uve = uvc.cpy().add(extrusionDepth, 0);
            Vector2 uvf = uve.cpy().add(0, realWorldDimension.y);

            quads.add(new MeshPartBuilder.VertexInfo().setPos(d).setNor(normal).setUV(uvd));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(c).setNor(normal).setUV(uvc));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(e).setNor(normal).setUV(uve));
            quads.add(new MeshPartBuilder.VertexInfo().setPos(f).setNor(normal).setUV(uvf));

            pointer.set(f);
            linearDst+=v1.x+extrusionDepth;
            // Corners d and f trace the profile's top edge in (x, z). The edge begins at (-hs.x,
            // hs.z).
            topVertices.add(new Vector2(d.x, d.z));
            topVertices.add(new Vector2(f.x, f.z));
        } while (pointer.x < hs.x);

        // The material is prepared first if it is not ready. Its normal-map texture attribute is
        // then dropped from the object held in the field.
        if (!material.isReady()) {
            material.prepare();
        }
        material.remove(TextureAttribute.Normal);
        ModelBuilder modelBuilder = new ModelBuilder();
        int attributes = VertexAttributes.Usage.Position
                | VertexAttributes.Usage.Normal
                | VertexAttributes.Usage.TextureCoordinates;
        modelBuilder.begin();
        MeshPartBuilder meshPartBuilder = modelBuilder.part("covering", GL20.GL_TRIANGLES, attributes, material);
        // Every four collected vertices form one quad, split into triangles (0,1,2) and (2,3,0).
        for (int i = 0; i < quads.size(); i+=4) {
            meshPartBuilder.triangle(quads.get(i), quads.get(i + 1), quads.get(i + 2));
            meshPartBuilder.triangle(quads.get(i + 2), quads.get(i + 3), quads.get(i));
        }


        // These three corners run along the right edge and back edge to the back-left corner,
        // closing the top outline into a polygon.
        topVertices.add(new Vector2(hs.x, hs.z));
        topVertices.add(new Vector2(hs.x, -hs.z));
        topVertices.add(new Vector2(-hs.x, -hs.z));

        // The permutation exchanges y and z, which maps the 2D (x, z) outline into the horizontal
        // plane.
        Matrix4 tra = new Matrix4(new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1}).tra();

        PolygonBuilder.createFaceAndBackNode(meshPartBuilder, "covering_wood_top", topVertices, new ArrayList<Vector2>(), material, tra, realWorldDimension.y / 2);

        // The end caps span the full depth at x = -hs.x and x = +hs.x. The back face sits at z =
        // -hs.z; its u starts at 1 and decreases by the width.
        meshPartBuilder = modelBuilder.part("covering_left", GL20.GL_TRIANGLES, attributes, material);
        Vector3 lA = hs.cpy().scl(-1, 1, -1);
        Vector3 lB = hs.cpy().scl(-1, -1, -1);
        Vector3 lC = hs.cpy().scl(-1, -1, 1);
        Vector3 lD = hs.cpy().scl(-1, 1, 1);
        Vector3 lN = new Vector3(-1, 0, 0);
        Vector2 lUVA = new Vector2(0,1);
        Vector2 lUVB = lUVA.cpy().sub(0, realWorldDimension.y);
        Vector2 lUVC = lUVB.cpy().add(realWorldDimension.z,0);
        Vector2 lUVD = lUVC.cpy().add(0, realWorldDimension.y);
        MeshPartBuilder.VertexInfo lia = new MeshPartBuilder.VertexInfo().setPos(lA).setNor(lN).setUV(lUVA);
        MeshPartBuilder.VertexInfo lib = new MeshPartBuilder.VertexInfo().setPos(lB).setNor(lN).setUV(lUVB);
        MeshPartBuilder.VertexInfo lic = new MeshPartBuilder.VertexInfo().setPos(lC).setNor(lN).setUV(lUVC);
        MeshPartBuilder.VertexInfo lid = new MeshPartBuilder.VertexInfo().setPos(lD).setNor(lN).setUV(lUVD);

        meshPartBuilder.triangle(lia,lib,lic);
        meshPartBuilder.triangle(lic,lid,lia);

        meshPartBuilder = modelBuilder.part("covering_right", GL20.GL_TRIANGLES, attributes, material);
        Vector3 rA = hs.cpy().scl(1, 1, 1);
        Vector3 rB = hs.cpy().scl(1, -1, 1);
        Vector3 rC = hs.cpy().scl(1, -1, -1);
        Vector3 rD = hs.cpy().scl(1, 1, -1);
        Vector3 rN = new Vector3(1, 0, 0);
        Vector2 rUVA = new Vector2(0,1);
        Vector2 rUVB = rUVA.cpy().sub(0, realWorldDimension.y);
        Vector2 rUVC = rUVB.cpy().add(realWorldDimension.z,0);
        Vector2 rUVD = rUVC.cpy().add(0, realWorldDimension.y);
        MeshPartBuilder.VertexInfo ria = new MeshPartBuilder.VertexInfo().setPos(rA).setNor(rN).setUV(rUVA);
        MeshPartBuilder.VertexInfo rib = new MeshPartBuilder.VertexInfo().setPos(rB).setNor(rN).setUV(rUVB);
        MeshPartBuilder.VertexInfo ric = new MeshPartBuilder.VertexInfo().setPos(rC).setNor(rN).setUV(rUVC);
        MeshPartBuilder.VertexInfo rid = new MeshPartBuilder.VertexInfo().setPos(rD).setNor(rN).setUV(rUVD);

        meshPartBuilder.triangle(ria,rib,ric);
        meshPartBuilder.triangle(ric,rid,ria);

        meshPartBuilder = modelBuilder.part("covering_back", GL20.GL_TRIANGLES, attributes, material);
        Vector3 bA = hs.cpy().scl(1, 1, -1);
        Vector3 bB = hs.cpy().scl(1, -1, -1);
        Vector3 bC = hs.cpy().scl(-1, -1, -1);
        Vector3 bD = hs.cpy().scl(-1, 1, -1);
        Vector3 bN = new Vector3(0, 0, -1);
        Vector2 bUVA = new Vector2(1,1);
        Vector2 bUVB = bUVA.cpy().sub(0, realWorldDimension.y);
        Vector2 bUVC = bUVB.cpy().sub(realWorldDimension.x,0);
        Vector2 bUVD = bUVC.cpy().add(0, realWorldDimension.y);
        MeshPartBuilder.VertexInfo bia = new MeshPartBuilder.VertexInfo().setPos(bA).setNor(bN).setUV(bUVA);
        MeshPartBuilder.VertexInfo bib = new MeshPartBuilder.VertexInfo().setPos(bB).setNor(bN).setUV(bUVB);
        MeshPartBuilder.VertexInfo bic = new MeshPartBuilder.VertexInfo().setPos(bC).setNor(bN).setUV(bUVC);
        MeshPartBuilder.VertexInfo bid = new MeshPartBuilder.VertexInfo().setPos(bD).setNor(bN).setUV(bUVD);

        meshPartBuilder.triangle(bia,bib,bic);
        meshPartBuilder.triangle(bic,bid,bia);

        Model model = modelBuilder.end();
        setModel(new ObjectModel(model, null));
    }

    /**
     * Places n boxes of width bandWidth with equal gaps so that the first box touches the left
     * edge and the last touches the right. Eight reusable vertices and a fixed index table are
     * shifted by one step per box.
     */
    public void createSpacedModel() throws Exception {
        // Example: width 100, bandWidth 10, extrusionWidth 5 gives (100-5)/15 = 6.33, truncated to
        // 6 boxes.
        int n = (int) ((realWorldDimension.x - extrusionWidth) / (bandWidth + extrusionWidth));
        if (n < 2) {
            throw new Exception("degenerate model");
        }
        // Continuing the example: (100-60)/5 = 8, so six boxes of 10 and five gaps of 8 fill the
        // 100 exactly.
        float adjustedExtrusionSize = (realWorldDimension.x - (bandWidth * n)) / (n - 1);
        Vector3 scl1Band = new Vector3(bandWidth, realWorldDimension.y, realWorldDimension.z).scl(.5f);
        // The corners of one box centred on the origin. Bit pattern of the index: 4 means +x, 2
        // means +y, 1 means +z.
        Vector3[] pillar = new Vector3[]{
                //0-3 : left 4-7 : right
                scl1Band.cpy().scl(-1, -1, -1),
                scl1Band.cpy().scl(-1, -1, 1),
                scl1Band.cpy().scl(-1, 1, -1),
                scl1Band.cpy().scl(-1, 1, 1),
                scl1Band.cpy().scl(1, -1, -1),
                scl1Band.cpy().scl(1, -1, 1),
                scl1Band.cpy().scl(1, 1, -1),
                scl1Band.cpy().scl(1, 1, 1)
        };
        // Three groups of four: front/back, top/bottom, then side faces. Each group is sized in
        // world units for its face.
        Vector2[] textCoords = new Vector2[]{
                new Vector2(0, 0), // front and back faces
                new Vector2(0, realWorldDimension.y),
                new Vector2(bandWidth, 0),
                new Vector2(bandWidth, realWorldDimension.y),
                new Vector2(0, 0), // top and bottom faces
                new Vector2(0, realWorldDimension.z),
                new Vector2(bandWidth, 0),
                new Vector2(bandWidth, realWorldDimension.z),
                new Vector2(0, 0), // side faces
                new Vector2(0, realWorldDimension.y),
                new Vector2(realWorldDimension.z, 0),
                new Vector2(realWorldDimension.z, realWorldDimension.y)
        };

        // Moves the first box so that its left face lies on -width/2. Example: -50 + 5 puts its
        // centre at -45.
        Vector3 offset = realWorldDimension.xyz().scl(-0.5f, 0f, 0f).add(bandWidth / 2, 0, 0);
        ArrayList<Vector3> positions = new ArrayList<>();
        // The list holds the same vector objects as pillar, so the in-place shifts below move
        // those corners too.
        positions.addAll(Arrays.asList(pillar));
        positions.forEach(p -> p.add(offset));

        ArrayList<Vector2> uvs = new ArrayList<>();
        uvs.addAll(Arrays.asList(textCoords));

        ArrayList<MeshPartBuilder.VertexInfo> vertices = new ArrayList<>();
        // These eight entries are rewritten for every box. The triangle calls copy the current
        // values into the mesh.
        for (int i = 0; i < 8; i++) {
            vertices.add(new MeshPartBuilder.VertexInfo());
        }

        if (!material.isReady()) {
            material.prepare();
        }
        material.remove(TextureAttribute.Normal);
        ModelBuilder modelBuilder = new ModelBuilder();
        int attributes = VertexAttributes.Usage.Position
                | VertexAttributes.Usage.Normal
                | VertexAttributes.Usage.TextureCoordinates;
        modelBuilder.begin();
        MeshPartBuilder meshPartBuilder = modelBuilder.part("covering", GL20.GL_TRIANGLES, attributes, material);
        // Six faces of two triangles each, in the same order as normals; the normal index is i/6.
        short[] indices = new short[]{
                3, 1, 5, 5, 7, 3, //front
                6, 4, 0, 0, 2, 6, //back
                2, 3, 7, 7, 6, 2, //up
                0, 4, 5, 5, 1, 0, //down
                7, 5, 4, 4, 6, 7, //right
                2, 0, 1, 1, 3, 2  //left
        };
        // Maps the six corners of a face's two triangles onto the four UVs of its group.
        short[] uvIndices = new short[]{
                0, 1, 3, 3, 2, 0
        };
        Vector3[] normals = {
                new Vector3(0, 0, 1), //front
                new Vector3(0, 0, -1), //back
                new Vector3(0, 1, 0), //up
                new Vector3(0, -1, 0), //down
                new Vector3(1, 0, 0), //right
                new Vector3(-1, 0, 0) //left
        };
        Vector3 step = new Vector3(bandWidth + adjustedExtrusionSize, 0, 0);
        for (int x = 0; x < n; x++) {
            for (int v = 0; v < 8; v++) {
                vertices.get(v).setPos(positions.get(v)).setUV(uvs.get(v));
            }
            for (int i = 0; i < indices.length; i += 3) {
                // uvsOffset = (i/12)*4 picks the UV group: i 0-11 (front, back) uses 0, 12-23 (up,
                // down) uses 4, 24-35 (right, left) uses 8.
                Vector3 normal = normals[i / 6];
                int uvsOffset = (i / 12) * 4;
                meshPartBuilder.triangle(
                        vertices.get(indices[i]).setNor(normal).setUV(uvs.get(uvIndices[i % 6] + uvsOffset)),
                        vertices.get(indices[i + 1]).setNor(normal).setUV(uvs.get(uvIndices[(i + 1) % 6] + uvsOffset)),
                        vertices.get(indices[i + 2]).setNor(normal).setUV(uvs.get(uvIndices[(i + 2) % 6] + uvsOffset)));
            }
            // Both corners and UVs advance by one box plus one gap, 18 in the example. The texture
            // therefore lines up as if the boxes were one surface.
            positions.forEach(p -> p.add(step));
            uvs.forEach(uv -> uv.add(step.x, 0));
        }
        Model model = modelBuilder.end();
        setModel(new ObjectModel(model, null));
    }

    /**
     * Gives the covering a material of the type named "Bois" and a small y offset. Band and
     * extrusion sizes stay at zero, and spaced stays false, until they are set.
     */
    public static WoodCovering withDefaultValues(){
        WoodCovering habillage = new WoodCovering();
        PbrMaterial material = new PbrMaterial(ModelProvider.getMaterialTypeByName("Bois"));
        habillage.setMaterial(material);
        habillage.setRealWorldPosition(new Vector3(0,.1f,0));
        return habillage;
    }

    @Override
    public Object3D toDPO() {
        return new WoodCoveringDPO(this);
    }



    public float getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(float bandWidth) {
        this.bandWidth = bandWidth;
    }

    public float getExtrusionWidth() {
        return extrusionWidth;
    }

    public void setExtrusionWidth(float extrusionWidth) {
        this.extrusionWidth = extrusionWidth;
    }

    public float getExtrusionDepth() {
        return extrusionDepth;
    }

    public void setExtrusionDepth(float extrusionDepth) {
        this.extrusionDepth = extrusionDepth;
    }

    public PbrMaterial getMaterial() {
        return material;
    }

    public void setMaterial(PbrMaterial material) {
        this.material = material;
    }

    public boolean isSpaced() {
        return spaced;
    }

    public void setSpaced(boolean spaced) {
        this.spaced = spaced;
    }
}
