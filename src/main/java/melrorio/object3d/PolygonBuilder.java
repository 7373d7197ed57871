/*
 * Builds libGDX models of flat pieces extruded along local Z. Each 2D outline, optionally with a
 * hole, is ear-clipped into triangles and copied to a front cap at +depth and a back cap at
 * -depth, and the two caps are joined by side quads. Every vertex gets a world position, a normal
 * rotated by the transform's 3x3 part, and planar texture coordinates. The static create methods
 * share one lazily made ModelBuilder and wrap their work in begin and end, while createPiece3D,
 * createPieceSketch and the createFaceAndBackNode overloads add parts to a builder the caller has
 * already begun. Facade planches go to FacadeCreator, and createPieceSketch and createLineNode
 * trace the same outlines as black line segments.
 */
package melrorio.object3d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.mathutils.EarClipper;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;
import dressing.model.Piece2D;
import dressing.model.types.PieceType;

import melrorio.fabs3d.FacadeCreator;
import melrorio.fabs3d.Planche;
import melrorio.shaders.PbrMaterial;

import geometry.CompoundObject;
import geometry.Triangle3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PolygonBuilder {

    /**
     * Shared by every static create method and by getModelBuilder. It is created on first use and
     * replaced through setModelBuilder, so it can be the same object a caller passes into
     * createPiece3D.
     */
    private static ModelBuilder modelBuilder;
    private static PolygonBuilder builder = new PolygonBuilder();
    /**
     * Receives whole planches whose piece type is a facade; createPiece3D hands them over instead
     * of building frame geometry here.
     */
    private static FacadeCreator facadeCreator = new FacadeCreator();

    /**
     * Private so the class is reached only through its static methods.
     */
    private PolygonBuilder() {
        super();
    }

    /**
     * builds an extruded polygon model, forcing the winding of the outer polygon first
     *
     * @param outerPoly
     * @param transform
     * @param depth
     * @param material
     * @return the extruded polygon model
     */
    public static Model create3DPolygonModel(ArrayList<Vector2> outerPoly, Matrix4 transform, float depth, Material material) {
        // Sets the outer outline to winding code 1 before triangulation. Side normals are later
        // made by rotating each edge by -90 degrees about Z, so they point the same way only if
        // the outline runs in a fixed direction. The overload with a hole skips this step and
        // keeps the caller's order.
        MathUtilities.setWinding(outerPoly, 1);

        if (modelBuilder == null)
            modelBuilder = new ModelBuilder();
        // begin and end bracket exactly one model; the empty hole list fills the whole outline.
        modelBuilder.begin();
        createPolygoneNode(modelBuilder, "poly", outerPoly, new ArrayList<Vector2>(), material, transform, depth, null);
        return modelBuilder.end();
    }

    /**
     * Like the overload above, but cuts the given hole and leaves the winding as supplied.
     */
    public static Model create3DPolygonModel(ArrayList<Vector2> outerPoly, ArrayList<Vector2> hole, Matrix4 transform, float depth, Material material) {
        if (modelBuilder == null) modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        createPolygoneNode(modelBuilder, "poly", outerPoly, hole, material, transform, depth, null);
        return modelBuilder.end();
    }

    /**
     * Builds a compound object's border lifted by height along Y. When the object has a hole and
     * is not perforated, it also adds a separate filled piece in that hole using the extrusion's
     * material.
     */
    public static Model createModel(CompoundObject compoundObject, float depth, float height) {
        if (modelBuilder == null)
            modelBuilder = new ModelBuilder();

        modelBuilder.begin();
        try {

            PbrMaterial pbrbordermat1 = compoundObject.getBorder().getMaterial();
            // A material is loaded and prepared only when it is not ready yet; a ready one is used
            // as it is.
            if (!pbrbordermat1.isReady()) {
                pbrbordermat1.load();
                pbrbordermat1.prepare();
            }

            // elevation becomes the translation times the border's world transform, so the border
            // transform applies first and the result is then raised by height on Y; e.g. height
            // 0.9 moves a border point at y 0 to y 0.9.
            Matrix4 elevation = new Matrix4().setToTranslation(0, height, 0);
            elevation.mul(compoundObject.getBorder().getWorldTransform());
            // The extrusion vertices are passed as the hole, so the border is built as a frame
            // around the opening.
            createPolygoneNode(modelBuilder, "exterior", compoundObject.getBorder().getVertices(), compoundObject.getExtrusionVertices(),
                    pbrbordermat1, elevation, depth, null);

            //glas piece
            if (compoundObject.hasHole() && !compoundObject.isPerfored()) {
                // Copies of the hole outline in reverse order, so the opening is filled as its own
                // polygon winding the other way from the list used as a hole.
                ArrayList<Vector2> glassPartVertices = new ArrayList<>();
                int size = compoundObject.getExtrusionVertices().size();
                for (int i = 0; i < size; i++) {
                    glassPartVertices.add(compoundObject.getExtrusionVertices().get(size - 1 - i).cpy());
                }
                PbrMaterial glass = compoundObject.getExtrusion().getMaterial();
                // The filled piece uses the extrusion's own world transform without the height
                // offset and has the same depth as the border.
                createPolygoneNode(modelBuilder, "marble", glassPartVertices, new ArrayList<>(), glass, compoundObject.getExtrusion().getWorldTransform(), depth, null);

            }

        } catch (Exception e) {
            // A failure is printed and not rethrown; end below still runs, so the builder is
            // closed and the model with the parts added so far is returned.
            e.printStackTrace();
        }

        return modelBuilder.end();
    }


    /**
     * create 3D Planche
     *
     * @param modelBuilder
     * @param planche
     */
    public static void createPiece3D(ModelBuilder modelBuilder, Planche planche) {
        // Facade pieces are built entirely by FacadeCreator; everything below handles the other
        // piece types.
        if (planche.getPiece2D().getPiecetype().isFacade()) {
            facadeCreator.createFacade(planche, modelBuilder);
        } else {
            //frame part
            Material frameMaterial = null;
            PbrMaterial plancheVitreMaterial = planche.getVitreMaterial();
            PbrMaterial plancheMaterial = planche.getMaterial();

            // When a glass material exists it is prepared here before any glass part can use it.
            if (plancheVitreMaterial != null) {
                plancheVitreMaterial.prepare();
                plancheMaterial.toGdxMaterial();
            }
            if (plancheMaterial != null) {
                // Preparation runs only once per material; toGdxMaterial is called either way.
                if (!plancheMaterial.isReady()) plancheMaterial.prepare();
                plancheMaterial.toGdxMaterial();
            }

            // frameMaterial is the planche's own material object, so setting its id renames that
            // material for every holder of it.
            frameMaterial = plancheMaterial;
            frameMaterial.id = planche.getPiece2D().getName() + "frame";

            // Depth is half the thickness because caps sit at +depth and -depth, giving the full
            // thickness. The inverse of the planche transform maps the local outline into model
            // space, and the extrusion vertices cut the opening in the frame.
            createPolygoneNode(modelBuilder, "planche", planche.getLocalVertices(), planche.getExtrusionVertices(), frameMaterial, planche.getTransform().cpy().inv(), planche.getThickness() / 2f, planche.getPiece2D().getName());

            //check for vitre parts
            boolean isfacade = planche.getPiece2D().getPiecetype().isFacade();
            // Starts from the facade flag and is cleared below when any child piece has type
            // VITRE, so a separate glass fill is only built when no glass child piece exists.
            boolean isaddVitre = isfacade;
            List<Piece2D> pieces = planche.getPiece2D().getListPieces();
            if (pieces.size() > 0 && pieces.stream().filter(p -> p.getPiecetype().equals(PieceType.VITRE)).count() > 0) {
                isaddVitre = false;
            }

            // Glass is added only when there is an opening to fill and the flag above allows it.
            if (planche.getExtrusionVertices().size() > 0 && isaddVitre) {
                Material glassMaterial = plancheVitreMaterial;
                // The id is set on the glass material object itself, giving it a name distinct
                // from the frame's.
                glassMaterial.id = planche.getPiece2D().getName() + "extrusion";

                // Reversed copies of the opening outline, as in createModel, so the opening is
                // triangulated as a filled polygon.
                ArrayList<Vector2> glassPartVertices = new ArrayList<>();
                int size = planche.getExtrusionVertices().size();
                for (int i = 0; i < size; i++) {
                    glassPartVertices.add(planche.getExtrusionVertices().get(size - 1 - i).cpy());
                }


                // Depth is 0.005 smaller, so each glass face sits 0.005 inside the frame faces;
                // e.g. thickness 0.02 puts frame caps at ±0.01 and glass caps at ±0.005.
                createPolygoneNode(modelBuilder, "planche", glassPartVertices,
                        new ArrayList<>(), glassMaterial, planche.getTransform().cpy().inv(), planche.getThickness() / 2f - 0.005f,
                        "extrusion" + planche.getPiece2D().getName());
            }
        }
    }


    /**
     * adds an extruded polygon node (face, back and sides) to the model builder
     *
     * @param modelBuilder
     * @param partID
     * @param vertices
     * @param holes
     * @param material
     * @param worldTransform
     * @param depth
     * @param nodeName
     */
    public static void createPolygoneNode(ModelBuilder modelBuilder, String partID, ArrayList<Vector2> vertices, ArrayList<Vector2> holes, Material material, Matrix4 worldTransform, float depth, String nodeName) {
        // node() opens a new node, and the part created below attaches to it.
        Node node = modelBuilder.node();
        // A null name gets a random UUID, so unnamed nodes never share an id.
        node.id = nodeName == null ? UUID.randomUUID().toString() : nodeName;
        int attr = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
        //holes check
        ArrayList<Triangle> polygonTriangles = EarClipper.triangulate(vertices, holes);
        ArrayList<Triangle3D> faceTriangles = new ArrayList<>();
        ArrayList<Triangle3D> backTriangles = new ArrayList<>();
        //build shape
        for (Triangle tr : polygonTriangles) {
            faceTriangles.add(new Triangle3D(
                    new Vector3(tr.getV0(), depth),
                    new Vector3(tr.getV1(), depth),
                    new Vector3(tr.getV2(), depth)));

            // The back cap keeps the same vertex order as the front; buildTriangle corrects the
            // winding against each cap's normal.
            backTriangles.add(new Triangle3D(
                    new Vector3(tr.getV0(), -depth),
                    new Vector3(tr.getV1(), -depth),
                    new Vector3(tr.getV2(), -depth)));
        }

        // The upper 3x3 of worldTransform rotates normals; the rotated normals are not
        // renormalized, so any scale in the transform also scales them.
        Matrix3 rotationTransform = new Matrix3().set(worldTransform);

        // One part holds both caps and all side quads of this node with a single material.
        MeshPartBuilder meshPartBuilder = modelBuilder.part(partID, GL20.GL_TRIANGLES, attr, material);

        //TBN settings
        //--------------------------------------------
        //use plane space
        Vector2[] faceBounds = MathUtilities.getBoundariesPlane(vertices);
        // Half of the outline's bounding size; e.g. bounds (0,0) to (4,2) give faceSize (2,1,0)
        // and faceCenter (2,1,depth).
        Vector3 faceSize = new Vector3(faceBounds[1].cpy().sub(faceBounds[0]), 0);//cast to 3d vec for operations
        faceSize.scl(.5f);
        Vector3 faceCenter = new Vector3(faceBounds[0].cpy().add(faceBounds[1]).scl(.5f), depth);
        //get TBN use triangle coords
        Vector3[] triangle = faceTriangles.get(0).getVertices();
        Matrix4 faceTBN = MathUtilities.calculateTBN(triangle[0], triangle[1], triangle[2], faceCenter);
        // The back TBN uses the same triangle with its centre moved to the back cap, (cx, cy,
        // -depth).
        Matrix4 backTBN = MathUtilities.calculateTBN(triangle[0], triangle[1], triangle[2], faceCenter.cpy().scl(1, 1, 0).add(0, 0, -depth));
        //TBN depends on vertices order
        faceSize.mul(faceTBN).sub(new Vector3().mul(faceTBN)); //remove displacement
        faceSize.x = Math.abs(faceSize.x);
        faceSize.y = Math.abs(faceSize.y);
        faceSize.z = Math.abs(faceSize.z);
        //---------------------------------------------

        //Add face and back triangles
        for (Triangle3D faceTriangle : faceTriangles) {
            // Front caps face +Z in local space before rotation.
            VertexInfo[] infos = buildTriangle(faceTriangle, Vector3.Z, worldTransform, rotationTransform, faceTBN, faceSize);
            meshPartBuilder.triangle(infos[0], infos[1], infos[2]);
        }

        //back trianlges
        for (Triangle3D backTriangle : backTriangles) {
            VertexInfo[] infos = buildTriangle(backTriangle, new Vector3(0, 0, -1f), worldTransform, rotationTransform, backTBN, faceSize);
            meshPartBuilder.triangle(infos[0], infos[1], infos[2]);
        }


        // Only the outer outline gets side walls here; hole edges get none in this method.
        int size = vertices.size();
        //build side trianlges
        for (int i = 0; i < vertices.size(); i++) {
            Vector2 current = vertices.get(i);
            // The modulo closes the loop from the last vertex to the first. For example, edge
            // (0,0)→(2,0) rotated -90 degrees about Z gives the side normal (0,-1,0).
            Vector2 next = vertices.get((i + 1) % size);

            //get vertices
            Vector3[] positions = new Vector3[]{
                    new Vector3(current, depth),
                    new Vector3(next, depth),
                    new Vector3(current, -depth),
                    new Vector3(next, -depth)
            };

            //calculate face normal
            Vector3 normal = new Vector3(next.cpy().sub(current), 0f).rotate(Vector3.Z.cpy(), -90f).nor();

            // The average of the quad's four corners, passed to calculateTBN as the centre.
            Vector3 sideCenter = positions[0].cpy().add(positions[1]).add(positions[2]).add(positions[3]).scl(.25f);
            //TBN settings
            //-----------------------------------------------
            //get bounds
            Vector3[] sideBounds = MathUtilities.getBoundaries(Arrays.asList(positions));
            //get size
            Vector3 sideSize = sideBounds[1].cpy().sub(sideBounds[0]).scl(.5f);//scale to reach texture border

            //get tbn
            Matrix4 TBN = MathUtilities.calculateTBN(positions[0], positions[1], positions[2], sideCenter);
            //TBN depends on vertices order
            //displacement fix
            sideSize.mul(TBN).sub(new Vector3().mul(TBN));
            sideSize.x = Math.abs(sideSize.x);
            sideSize.y = Math.abs(sideSize.y);
            sideSize.z = Math.abs(sideSize.z);
            // tscale and bscale are the world-space lengths of one tangent and one bitangent unit.
            // With orthonormal TBN axes and a uniform world scale of 2, both come out as 2, so
            // textures keep their world size.
            Vector3 origin = new Vector3().mul(TBN.cpy().inv()).mul(worldTransform);
            float tscale = new Vector3(1, 0, 0).mul(TBN.cpy().inv()).mul(worldTransform).sub(origin).len();
            float bscale = new Vector3(0, 1, 0).mul(TBN.cpy().inv()).mul(worldTransform).sub(origin).len();
            Vector2 scale = new Vector2(tscale, bscale);
            //------------------------------------------------

            //calculate uv coords
            Vector2[] uvs = new Vector2[4];
            Vector3 tmp = new Vector3();
            for (int j = 0; j < positions.length; j++) {
                // The UV is the position in TBN space shifted by the half size, so coordinates
                // start at the quad's corner rather than its centre, then scaled to world units.
                // It is stored with the x and y components swapped.
                tmp = positions[j].cpy().mul(TBN).add(sideSize).scl(scale.x, scale.y, 1);
                uvs[j] = new Vector2(tmp.y, tmp.x);
            }


            //set vertex infos
            Vector3 N = normal.cpy().mul(rotationTransform);
            // Corners 0 and 1 lie on the front edge and 2 and 3 on the back, so the two triangles
            // share the diagonal 1–2.
            int[] t1Indices = {0, 1, 2};
            int[] t2Indices = {3, 2, 1};

            // Flips the winding when it disagrees with the outward normal. For edge (0,0)→(2,0)
            // with positive depth d, (p1−p0)×(p2−p0) = (2,0,0)×(0,0,−2d) = (0,4d,0); its dot with
            // (0,−1,0) is −4d < 0, so the order becomes 0,2,1.
            if (positions[1].cpy().sub(positions[0]).crs(positions[2].cpy().sub(positions[0])).dot(normal) < 0)
                t1Indices = new int[]{0, 2, 1};

            // The same check for the second triangle, measured from corner 3.
            if (positions[2].cpy().sub(positions[3]).crs(positions[1].cpy().sub(positions[3])).dot(normal) < 0)
                t2Indices = new int[]{3, 1, 2};

            // mul changes positions in place, so it has to follow the UV and winding steps that
            // read local coordinates.
            VertexInfo[] infos = new VertexInfo[]{
                    new VertexInfo().setPos(positions[0].mul(worldTransform)).setNor(N).setUV(uvs[0]),
                    new VertexInfo().setPos(positions[1].mul(worldTransform)).setNor(N).setUV(uvs[1]),
                    new VertexInfo().setPos(positions[2].mul(worldTransform)).setNor(N).setUV(uvs[2]),
                    new VertexInfo().setPos(positions[3].mul(worldTransform)).setNor(N).setUV(uvs[3])
            };

            //build
            meshPartBuilder.triangle(infos[t1Indices[0]], infos[t1Indices[1]], infos[t1Indices[2]]);
            meshPartBuilder.triangle(infos[t2Indices[0]], infos[t2Indices[1]], infos[t2Indices[2]]);
        }
    }


    /**
     * Turns one cap triangle into three vertices. Each gets a UV from its TBN-space position
     * scaled to world units, a normal rotated into world space, and a winding that agrees with the
     * given normal.
     */
    private static VertexInfo[] buildTriangle(Triangle3D triangle, Vector3 normal, Matrix4 worldTransform, Matrix3 rotationTransform, Matrix4 TBN, Vector3 meshSize) {
        //calculate uv coords
        Vector3[] positions = triangle.getVertices();

        // Same world-length scaling as the side quads, so caps and sides share texture density.
        Vector3 origin = new Vector3().mul(TBN.cpy().inv()).mul(worldTransform);
        float tscale = new Vector3(1, 0, 0).mul(TBN.cpy().inv()).mul(worldTransform).sub(origin).len();
        float bscale = new Vector3(0, 1, 0).mul(TBN.cpy().inv()).mul(worldTransform).sub(origin).len();
        Vector2 scale = new Vector2(tscale, bscale);

        Vector2[] uvs = new Vector2[3];
        for (int i = 0; i < positions.length; i++) {
            // Unlike the sides, no half-size shift is added, so cap UVs are measured from the TBN
            // origin.
            Vector3 tmp = positions[i].cpy().mul(TBN).scl(scale.x, scale.y, 1);
            uvs[i] = new Vector2(tmp.y, tmp.x);
        }

        //set vertex infos

        //face triangle
        short[] indices = {0, 1, 2};
        // For triangle (0,0),(1,0),(0,1), the cross product is (0,0,1). Against the back normal
        // (0,0,-1) the dot is -1, so the indices swap to 0,2,1.
        boolean swap = positions[1].cpy().sub(positions[0]).crs(positions[2].cpy().sub(positions[0])).dot(normal) < 0;
        if (swap) indices = new short[]{0, 2, 1};


        Vector3 N = normal.cpy().mul(rotationTransform);
        // Positions are copied before transforming, so the triangle's own vertices stay in local
        // space.
        return new VertexInfo[]{
                new VertexInfo().setPos(positions[indices[0]].cpy().mul(worldTransform)).setNor(N).setUV(uvs[indices[0]]),
                new VertexInfo().setPos(positions[indices[1]].cpy().mul(worldTransform)).setNor(N).setUV(uvs[indices[1]]),
                new VertexInfo().setPos(positions[indices[2]].cpy().mul(worldTransform)).setNor(N).setUV(uvs[indices[2]])
        };
    }

    /**
     * adds the outline of the planche (and of its extrusion) as lines
     *
     * @param modelBuilder
     * @param planche
     */
    public static void createPieceSketch(ModelBuilder modelBuilder, Planche planche) {
        // All sketch lines are drawn in plain black diffuse.
        Material material = new Material(ColorAttribute.createDiffuse(Color.BLACK));

        ArrayList<Vector3> faceVertices = new ArrayList<>();
        ArrayList<Vector3> backVertices = new ArrayList<>();
        ArrayList<Vector2> localVertices = planche.getLocalVertices();
        // Uses the same inverse transform as createPiece3D, so the sketch lines coincide with the
        // solid's edges.
        Matrix4 transform = planche.getTransform().cpy().inv();
        for (int i = 0; i < localVertices.size(); i++) {
            // Outline corners at plus and minus half the thickness match the solid's two caps.
            faceVertices.add(new Vector3(localVertices.get(i), planche.getThickness() / 2f).mul(transform));
            backVertices.add(new Vector3(localVertices.get(i), -planche.getThickness() / 2f).mul(transform));
        }

        createLineNode(modelBuilder, "croquis", faceVertices, backVertices, material);

        // The opening's outline is sketched as a separate part when one exists.
        if (planche.getExtrusionVertices().size() > 0) {
            ArrayList<Vector3> faceEVertices = new ArrayList<>();
            ArrayList<Vector3> backEVertices = new ArrayList<>();
            ArrayList<Vector2> extrusionLVertices = planche.getExtrusionVertices();

            for (int i = 0; i < extrusionLVertices.size(); i++) {
                faceEVertices.add(new Vector3(extrusionLVertices.get(i), planche.getThickness() / 2f).mul(transform));
                backEVertices.add(new Vector3(extrusionLVertices.get(i), -planche.getThickness() / 2f).mul(transform));
            }

            createLineNode(modelBuilder, "croquis extrusion", faceEVertices, backEVertices, material);
        }
    }


    /**
     * Draws a closed outline on each cap plus one edge joining each front corner to its back
     * corner. n vertices give 3n segments, and backVertices must be at least as long as
     * faceVertices.
     */
    public static void createLineNode(ModelBuilder modelBuilder, String partID, ArrayList<Vector3> faceVertices, ArrayList<Vector3> backVertices, Material material) {

        int attr = VertexAttributes.Usage.Position;
        MeshPartBuilder meshPartBuilder = modelBuilder.part(partID, GL20.GL_LINES, attr, material);
        for (int i = 0; i < faceVertices.size(); i++) {
            meshPartBuilder.line(faceVertices.get(i), faceVertices.get((i + 1) % faceVertices.size()));
            meshPartBuilder.line(backVertices.get(i), backVertices.get((i + 1) % backVertices.size()));
            meshPartBuilder.line(faceVertices.get(i), backVertices.get(i));
        }
    }


    /**
     * add face and back to mesh part builder
     *
     * @param meshPartBuilder
     * @param partID
     * @param vertices
     * @param holes
     * @param material
     * @param worldTransform
     * @param depth
     */
    public static void createFaceAndBackNode(MeshPartBuilder meshPartBuilder, String partID, ArrayList<Vector2> vertices, ArrayList<Vector2> holes, Material material, Matrix4 worldTransform, float depth) {
        // Triangulates outline minus holes; the same 2D triangles feed both caps.
        ArrayList<Triangle> faceTriangles = EarClipper.triangulate(vertices, holes);
        //face and back vertices
        ArrayList<Vector3> faceVertices = new ArrayList<>();
        ArrayList<Vector3> backVertices = new ArrayList<>();
        for (Vector2 vertex : vertices) {
            //face vertices
            faceVertices.add(new Vector3(vertex, depth).mul(worldTransform));
            //back vertices
            backVertices.add(new Vector3(vertex, -depth).mul(worldTransform));
        }
        //hole vertices
        ArrayList<Vector3> faceVerticesHole = new ArrayList<>();
        ArrayList<Vector3> backVerticesHole = new ArrayList<>();
        for (Vector2 vertex : holes) {
            //face vertices
            faceVerticesHole.add(new Vector3(vertex, depth).mul(worldTransform));
            //back vertices
            backVerticesHole.add(new Vector3(vertex, -depth).mul(worldTransform));
        }

        // Texture-space matrices come from the transformed outer outline only, one for each cap.
        Matrix4 faceTransform = calculateTSMatrix(faceVertices);
        Matrix4 backTransform = calculateTSMatrix(backVertices);

        //add triangles to mesh builder
        for (Triangle triangle : faceTriangles) {
            // Rotated by the 3x3 of worldTransform and rebuilt for each triangle, because the back
            // call below negates it in place.
            Vector3 normal = new Vector3(0f, 0f, -1f).mul(new Matrix3().set(worldTransform));
            //get and add triangle
            VertexInfo[] infosF = getVertices(triangle, faceTransform, worldTransform, depth, normal);
            meshPartBuilder.triangle(infosF[0], infosF[1], infosF[2]);
            //get and add triangle
            VertexInfo[] infosB = getVertices(triangle, backTransform, worldTransform, -depth, normal.scl(-1f));
            // Emitting 0,2,1 reverses the back triangle so it faces the opposite way from the
            // front.
            meshPartBuilder.triangle(infosB[0], infosB[2], infosB[1]);
        }
    }


    /**
     * add polygon node to the modelBuilder
     * creates separate mesh part to manage separate material for face and back
     *
     * @param modelBuilder
     * @param partID
     * @param vertices
     * @param holes
     * @param material
     * @param worldTransform
     * @param depth
     */
    public static void createFaceAndBackNode(ModelBuilder modelBuilder, String partID, ArrayList<Vector2> vertices, ArrayList<Vector2> holes, Material material, Matrix4 worldTransform, float depth) {
        // Opens a textured triangle part and delegates to the MeshPartBuilder overload.
        int attr = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;
        MeshPartBuilder meshPartBuilder = modelBuilder.part(partID, GL20.GL_TRIANGLES, attr, material);
        createFaceAndBackNode(meshPartBuilder, partID, vertices, holes, material, worldTransform, depth);
    }


    /**
     * get vertex info from triangles
     *
     * @param sideTriangles
     * @param index
     * @param offset
     * @param height
     * @return
     */
    private static VertexInfo[] getVertices(ArrayList<Triangle> sideTriangles, int index, float offset, float height) {
        // Builds the four corners of one side quad from two consecutive triangles. U starts at
        // offset, V is 0 or height, and both corners' normal comes from the first triangle.
        VertexInfo info0, info11, info21, info31;
        Vector2 uv = new Vector2();
        //get triangles
        Triangle first = sideTriangles.get(index);
        // index and index + 1 must be the two triangles of the same quad, as
        // calculateSideTriangles emits them in pairs.
        Triangle second = sideTriangles.get(index + 1);
        //calculate tangent space matrix
        ArrayList<Vector3> surface = new ArrayList<>();

        surface.addAll(Arrays.asList(first.getWorldCoords()));
        surface.addAll(Arrays.asList(second.getWorldCoords()));
        Matrix4 TBN = calculateTSMatrix(surface);

        //get tangent space coordinates
        ArrayList<Vector3> tangentVertices = new ArrayList<>();
        for (int i = 0; i < surface.size(); i++) {
            tangentVertices.add(surface.get(i).cpy().mul(TBN));
        }
        //get bounds
        Vector3[] bounds = MathUtilities.getBoundaries(tangentVertices);
        // sub changes bounds[1] itself; only range is used afterwards.
        Vector3 range = bounds[1].sub(bounds[0]);

        // Create the vertices for the side triangles
        Vector3 normal = first.getWorldCoords()[1].cpy().sub(first.getWorldCoords()[0]).crs(first.getWorldCoords()[2].cpy().sub(first.getWorldCoords()[0])).nor();
        info0 = new VertexInfo();
        info0.setPos(first.getWorldCoords()[0]);
        info0.setNor(normal);
        uv.set(0, 0).add(offset, 0);
        info0.setUV(uv.cpy());

        info11 = new VertexInfo();
        info11.setPos(first.getWorldCoords()[1]);
        info11.setNor(normal);
        uv.set(0, height).add(offset, 0);
        info11.setUV(uv.cpy());

        info21 = new VertexInfo();
        info21.setPos(first.getWorldCoords()[2]);
        info21.setNor(normal);
        // The U span is range.x + range.y − height; e.g. range (2, 0.5) with height 0.5 gives
        // corners at offset and offset + 2.
        uv.set(range.x + range.y - height, height).add(offset, 0);
        info21.setUV(uv.cpy());

        info31 = new VertexInfo();
        info31.setPos(second.getWorldCoords()[1]);
        info31.setNor(normal);
        uv.set(range.x + range.y - height, 0).add(offset, 0);
        info31.setUV(uv.cpy());
        //create the 4 vertex infos
        return new VertexInfo[]{info0, info11, info21, info31};
    }


    /**
     * @param faceVertices
     * @param backVertices
     * @return list of side triangles
     */
    private static ArrayList<Triangle> calculateSideTriangles(final ArrayList<Vector3> faceVertices, final ArrayList<Vector3> backVertices) {
        // For n face vertices this returns 2n triangles, one pair per edge; both lists must be the
        // same length.
        ArrayList<Triangle> triangles = new ArrayList<>();
        for (int i = 0; i < faceVertices.size(); i++) {
            int nextIndex = (i + 1) % faceVertices.size();
            // Get the four vertices of the current quad
            Vector3 v0 = faceVertices.get(i);
            Vector3 v1 = backVertices.get(i);
            Vector3 v2 = backVertices.get(nextIndex);
            Vector3 v3 = faceVertices.get(nextIndex);
            // Add two triangles for the quad
            triangles.add(new Triangle(v0, v1, v2));
            // The quad (face i, back i, back next, face next) is split along the diagonal from
            // face i to back next.
            triangles.add(new Triangle(v2, v3, v0));
        }
        return triangles;
    }


    /**
     * get vertex info from triangle
     *
     * @param triangle
     * @param tangentSpaceTransform
     * @return
     */
    private static VertexInfo[] getVertices(Triangle triangle, Matrix4 tangentSpaceTransform, Matrix4 worldTrasform, float depth, Vector3 normal) {
        // Builds three cap vertices whose UVs are their x and y in the given texture-space matrix.
        // When normal is null, it is taken from the triangle's own cross product.
        VertexInfo info0, info11, info21;
        Vector2 uv = new Vector2();
        Vector3[] worldCoords = triangle.getSpaceCoords(worldTrasform, depth);
        //create mesh vertices
        if (normal == null)
            normal = worldCoords[1].cpy().sub(worldCoords[0]).crs(worldCoords[2].cpy().sub(worldCoords[0])).nor();

        info0 = new VertexInfo();
        info0.setPos(worldCoords[0]);
        info0.setNor(normal);
        Vector3 tangentCoords = worldCoords[0].cpy().mul(tangentSpaceTransform);
        uv = new Vector2(tangentCoords.x, tangentCoords.y);
        info0.setUV(uv.cpy());

        info11 = new VertexInfo();
        info11.setPos(worldCoords[1]);
        info11.setNor(normal);
        tangentCoords = worldCoords[1].cpy().mul(tangentSpaceTransform);
        uv = new Vector2(tangentCoords.x, tangentCoords.y);
        info11.setUV(uv.cpy());

        info21 = new VertexInfo();
        info21.setPos(worldCoords[2]);
        info21.setNor(normal);
        tangentCoords = worldCoords[2].cpy().mul(tangentSpaceTransform);
        uv = new Vector2(tangentCoords.x, tangentCoords.y);
        info21.setUV(uv.cpy());

        //create the 3 vertex infos
        return new VertexInfo[]{info0, info11, info21};
    }


    /**
     * computes the tangent and bitangent of a triangle from its positions and uvs
     *
     * @param pos0
     * @param pos1
     * @param pos2
     * @param uv0
     * @param uv1
     * @param uv2
     * @return tangent (x, y, z) followed by bitangent (x, y, z)
     */
    public static float[] calculateTangentAndbitangent(Vector3 pos0, Vector3 pos1, Vector3 pos2, Vector2 uv0, Vector2 uv1, Vector2 uv2) {
        Vector3 tangent = new Vector3();
        Vector3 bitangent = new Vector3();
        Vector3 edge1 = pos1.cpy().sub(pos0);
        Vector3 edge2 = pos2.cpy().sub(pos0);
        Vector2 deltaUV1 = uv1.cpy().sub(uv0);
        Vector2 deltaUV2 = uv2.cpy().sub(uv0);

        // f is the inverse of the UV determinant. With edge1 (1,0,0), edge2 (0,1,0), uv1 (1,0) and
        // uv2 (0,1), f is 1, the tangent is (1,0,0) and the bitangent is (0,1,0). Identical or
        // collinear UV deltas make the determinant zero.
        float f = 1.0f / (deltaUV1.x * deltaUV2.y - deltaUV2.x * deltaUV1.y);

        tangent.x = f * (deltaUV2.y * edge1.x - deltaUV1.y * edge2.x);
        tangent.y = f * (deltaUV2.y * edge1.y - deltaUV1.y * edge2.y);
        tangent.z = f * (deltaUV2.y * edge1.z - deltaUV1.y * edge2.z);

        bitangent.x = f * (-deltaUV2.x * edge1.x + deltaUV1.x * edge2.x);
        bitangent.y = f * (-deltaUV2.x * edge1.y + deltaUV1.x * edge2.y);
        bitangent.z = f * (-deltaUV2.x * edge1.z + deltaUV1.x * edge2.z);

        return new float[]{tangent.x, tangent.y, tangent.z, bitangent.x, bitangent.y, bitangent.z};
    }

    /**
     * Lazily creates the shared builder that the static create methods also use.
     */
    public static ModelBuilder getModelBuilder() {
        if (modelBuilder == null)
            modelBuilder = new ModelBuilder();
        return modelBuilder;
    }

    /**
     * Replaces the shared builder for all later static calls.
     */
    public static void setModelBuilder(ModelBuilder modelBuilder) {
        PolygonBuilder.modelBuilder = modelBuilder;
    }


    /*
     * @return tangent space transform matrix
     */
    public static Matrix4 calculateTSMatrix(ArrayList<Vector3> vertices) {
        // Fewer than three vertices give no plane, so null is returned.
        if (vertices.size() < 3)
            return null;

        Matrix4 transform = MathUtilities.calculateTBN(vertices.get(0), vertices.get(1), vertices.get(2), new Vector3());
        ArrayList<Vector3> uvs = new ArrayList<>();
        // Tracks the minimum and maximum of the transformed x and y over all vertices.
        Vector2 offset = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
        Vector2 max = new Vector2(-Float.MAX_VALUE, -Float.MAX_VALUE);

        for (Vector3 vertex : vertices) {
            Vector3 tmpUVs = vertex.cpy().mul(transform);
            offset.x = Math.min(offset.x, tmpUVs.x);
            offset.y = Math.min(offset.y, tmpUVs.y);
            max.x = Math.max(max.x, tmpUVs.x);
            max.y = Math.max(max.y, tmpUVs.y);
        }

        Vector2 scale = max.cpy().sub(offset);
        Matrix4 transformScale = new Matrix4().setToScaling(Math.min(8, 1 / scale.x), Math.min(8, 1 / scale.y), 1);

        //move uvs
        Vector3 newOrigin = new Vector3(offset.scl(-1f), 0f);
        // mulLeft places the translation after the TBN, so the smallest transformed corner lands
        // at 0,0; e.g. a minimum of (−1,2) adds a translation of (1,−2,0).
        transform.mulLeft(new Matrix4().setToTranslation(newOrigin));
        return transform;
    }

}
