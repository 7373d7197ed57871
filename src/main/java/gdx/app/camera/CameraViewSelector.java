/*
 * Draws a small textured cube with six chevron-free faces as an overlay and builds a 3x3 table of
 * chevron buttons that turn it. Each button press queues a task; draw starts one queued task at a
 * time, and animate spins the cube a fixed angle over animationDuration units of delta. When a
 * spin ends, the direction the cube's local +Z points to picks a numpad key that is sent to the
 * camera controller. The cube is rendered through a ModelBatch whose provider returns one
 * hand-written shader over one ShaderProgram. setCameraController must be called before a spin can
 * end on one of the four matched directions, because setToOrtho calls the controller without a
 * null check.
 */
package gdx.app.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;

import melrorio.assets.AssetsTextures;
import melrorio.screens.room3d.MouseOnlyCameraController;
import melrorio.ui.InMemorySkinService;

import java.io.FileNotFoundException;
import java.util.Stack;
import java.util.stream.Stream;

import static com.badlogic.gdx.math.Vector3.X;
import static com.badlogic.gdx.math.Vector3.Y;

public class CameraViewSelector {

    /**
     * Multiplies only projection and model, never a view matrix, so moving the camera does not
     * move the cube; its transform is read in the projection's units relative to the screen
     * centre.
     */
    private final String vertexSrc =
            "#version 330 core\n"
                    + "in vec4 a_position;\n"
                    + "in vec2 a_texCoord0;\n"
                    + "uniform mat4 projection;\n"
                    + "uniform mat4 model;\n"
                    + "out vec2 v_texcoord;\n"
                    + "void main(){\n"
                    + "\tv_texcoord = a_texCoord0;\n"
                    + "    gl_Position = projection * model * a_position;\n"
                    + "}\n";
    /**
     * Keeps the texture colour but fixes alpha at 0.75, so the cube is drawn translucent while
     * blending is on.
     */
    private final String pixelSrc =
            "#version 330 core\n"
                    + "in vec2 v_texcoord;\n"
                    + "uniform sampler2D u_texture;\n"
                    + "out vec4 color;\n"
                    + "void main(){\n"
                    + "    color = vec4(texture(u_texture, v_texcoord).rgb, 0.75f);\n"
                    + "}\n";
    /**
     * Order matters: index i becomes materials[i], and createRenderable assigns parts top, bottom,
     * front, back, left, right in this same order.
     */
    private final String[] sideTextures = Stream.of(
                    "top.png",
                    "bottom.png",
                    "front.png",
                    "back.png",
                    "left.png",
                    "right.png"
            ).map("C:\\ProgramData\\supercad\\face\\"::concat)
            .toArray(String[]::new);
    private ShaderProgram program;
    private ModelInstance renderable;
    private ModelBatch batch;
    private Shader shader;
    private Table uiComponent;
    /**
     * Total delta a spin lasts; each frame's share of the angle is delta divided by this value.
     */
    private float animationDuration = 1000;
    /**
     * Remaining delta of the current spin; the spin stops once this reaches zero.
     */
    private float animationTime = 0;
    private Vector3 animationAxis = new Vector3();
    private float animationAngle = 0;
    /**
     * Used as a queue: draw takes index 0, the oldest entry, so presses run in the order they were
     * made.
     */
    private Stack<Runnable> tasks = new Stack<>();
    /**
     * Non-null from the moment a task starts until animate sees its spin finished; while set, draw
     * starts no other task.
     */
    private Runnable currentTask;
    private MouseOnlyCameraController cameraController;
    /**
     * Empty cell in the middle of the button grid whose centre and width centerRenderable uses to
     * place the cube.
     */
    private Table centerAnchor;

    public CameraViewSelector() {
        init();
    }

    /**
     * The cube is built before the program is compiled; a failed compile throws with the GLSL log,
     * before the batch or UI exists.
     */
    private void init() {
        createRenderable();
        program = new ShaderProgram(vertexSrc, pixelSrc);
        if (!program.isCompiled()) {
            throw new GdxRuntimeException(program.getLog());
        }
        createShader();
        // The provider returns the same shader for every renderable, and disposing the provider
        // disposes that shader and, through it, the program.
        batch = new ModelBatch(new ShaderProvider() {
            @Override
            public Shader getShader(Renderable renderable) {
                return shader;
            }

            @Override
            public void dispose() {
                shader.dispose();
            }
        });

        createUiContribution();
    }

    /**
     * Starts at most one queued task per frame; the task only sets animation fields, so animate in
     * the same call already applies the first step.
     */
    public void draw(Camera camera, float delta) {
        Gdx.gl.glEnable(GL30.GL_BLEND);
        if (currentTask == null && !tasks.isEmpty()) {
            currentTask = tasks.remove(0);
            currentTask.run();
        }
        animate(delta);
        batch.begin(camera);
        // GL_ALWAYS makes the cube pass the depth test so scene geometry never hides it; LEQUAL is
        // restored before end so later drawing tests depth again.
        Gdx.gl.glDepthFunc(GL30.GL_ALWAYS);
        Gdx.gl.glEnable(GL30.GL_BLEND);
        batch.render(renderable);
        Gdx.gl.glDepthFunc(GL30.GL_LEQUAL);
        batch.end();
    }

    /**
     * Up and down turn the cube about X by +90 and -90 degrees, left and right about Y by +90 and
     * -90; each press only queues the turn.
     */
    private void createUiContribution() {
        Skin skin = InMemorySkinService.getInstance().getSkin();
        ImageButton upBtn = new ImageButton(skin, "up-chevron");
        upBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                tasks.add(() -> rotate(X.cpy(), 90));
                Quaternion qRot = new Quaternion();
                renderable.transform.getRotation(qRot);
                qRot.mul(new Quaternion(X.cpy(), 90));
            }
        });
        ImageButton downBtn = new ImageButton(skin, "down-chevron");
        downBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                tasks.add(() -> rotate(X.cpy(), -90));
                Quaternion qRot = new Quaternion();
                renderable.transform.getRotation(qRot);
                qRot.mulLeft(new Quaternion(X.cpy(), -90));
            }
        });
        ImageButton leftBtn = new ImageButton(skin, "left-chevron");
        leftBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                tasks.add(() -> rotate(Y.cpy(), 90));
                Quaternion qRot = new Quaternion();
                renderable.transform.getRotation(qRot);
                new Quaternion(Y.cpy(), 90).mulLeft(qRot);
            }
        });
        ImageButton rightBtn = new ImageButton(skin, "right-chevron");
        rightBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                tasks.add(() -> rotate(Y.cpy(), -90));
                Quaternion qRot = new Quaternion();
                renderable.transform.getRotation(qRot);
                qRot.mulLeft(new Quaternion(Y.cpy(), -90));
            }
        });
        this.centerAnchor = new Table();
        this.uiComponent = new Table();
        // Every cell, including the empty ones and the centre anchor, is 32 units square with 1
        // unit of padding, so the anchor's width is 32 after layout.
        uiComponent.defaults().size(32).pad(1).center();
        // Rows fill top to bottom: down chevron in the top middle, right chevron on the middle
        // left, the anchor in the centre, left chevron on the middle right, up chevron in the
        // bottom middle.
        uiComponent.add();
        uiComponent.add(downBtn).center();
        uiComponent.add();
        uiComponent.row();
        uiComponent.add(rightBtn);
        uiComponent.add(this.centerAnchor);
        uiComponent.add(leftBtn);
        uiComponent.row();
        uiComponent.add();
        uiComponent.add(upBtn);
        uiComponent.add();
    }

    /**
     * Needs a laid-out table; before layout the anchor has zero width and the cube would be scaled
     * to nothing.
     */
    public void centerRenderable() {
        Vector2 anchorPosition = new Vector2(centerAnchor.getX(), centerAnchor.getY());
        Vector2 anchorSize = new Vector2(centerAnchor.getWidth(), centerAnchor.getHeight());
        // Takes the anchor's centre, offset by half its size within the table, and converts it to
        // screen coordinates, whose y grows downward.
        anchorPosition = uiComponent.localToScreenCoordinates(anchorPosition.add(anchorSize.cpy().scl(0.5f)));
        // Flips y so it grows upward again, matching the coordinates used by the transform.
        anchorPosition.y = Gdx.graphics.getHeight() - anchorPosition.y;
        // Resets the transform with idt, so any rotation from earlier spins is dropped and the
        // cube returns to its starting half-turn about Y; with a 32-wide anchor the unit cube
        // becomes 32 units across.
        renderable.transform.idt().translate(
                -Gdx.graphics.getWidth() / 2.0f + anchorPosition.x,
                -Gdx.graphics.getHeight() / 2.0f + anchorPosition.y,
                0).rotate(Vector3.Y, 180).scale(anchorSize.x, anchorSize.x, anchorSize.x);
    }

    /**
     * Only arms the animation; animate applies the angle over later frames.
     */
    private void rotate(Vector3 axis, float degrees) {
        animationAxis = axis;
        animationAngle = degrees;
        animationTime = animationDuration;
    }

    /**
     * Only four directions are matched, each within 0.001; +Y and +Z, and any direction between
     * faces, send no key.
     */
    private void setToOrtho(Vector3 side) {
        // The initial half-turn about Y maps local +Z to (0, 0, -1), so a spin that brings the
        // cube back to its start sends NUMPAD_8.
        if (side.epsilonEquals(new Vector3(0, 0, -1), 0.001f)) {
            cameraController.keyDown(Input.Keys.NUMPAD_8);
        } else if (side.epsilonEquals(new Vector3(0, -1, 0), 0.001f)) {
            cameraController.keyDown(Input.Keys.NUMPAD_5);
        } else if (side.epsilonEquals(new Vector3(1, 0, 0), 0.001f)) {
            cameraController.keyDown(Input.Keys.NUMPAD_4);
        } else if (side.epsilonEquals(new Vector3(-1, 0, 0), 0.001f)) {
            cameraController.keyDown(Input.Keys.NUMPAD_6);
        }
    }

    /**
     * Runs every frame; while a spin is active it adds one slice of rotation, otherwise it ends
     * any finished task and keeps the axis zeroed.
     */
    private void animate(float delta) {
        if (!animationAxis.epsilonEquals(Vector3.Zero) && animationTime > 0) {
            // Clamps the last step so the summed delta equals animationDuration exactly: with 10
            // left and a delta of 16, delta becomes 10 and the spin ends on the full angle.
            if (animationTime - delta < 0) {
                delta = animationTime;
            }
            // With a delta of 16, a duration of 1000 and a 90 degree turn, this step rotates 16 /
            // 1000 * 90 = 1.44 degrees.
            float angle = (delta / animationDuration) * animationAngle;
            Quaternion q = new Quaternion(animationAxis, angle);
            Matrix4 rotation = new Matrix4(q);
            // Post-multiplying rotates in the cube's local frame, so each turn is about the cube's
            // own current X or Y axis.
            renderable.transform.mul(rotation);
            animationTime -= delta;
        } else {
            // Reached on the frame after animationTime hits zero, so the camera is switched only
            // once per finished task.
            if (currentTask != null) {
                Quaternion q = new Quaternion();
                // Passing true normalises the axes first, so the scale of 50 or the anchor width
                // does not distort the rotation.
                renderable.transform.getRotation(q, true);
                Vector3 v = new Vector3(0, 0, 1);
                q.transform(v);
                setToOrtho(v);
            }
            animationAxis.set(0, 0, 0);
            currentTask = null;
        }
    }

    private void createShader() {
        shader = new Shader() {
            @Override
            public void dispose() {
                program.dispose();
            }

            // Expects each renderable's material to carry a diffuse TextureAttribute; it binds
            // that texture to unit 0 and sets the per-part model matrix.
            @Override
            public void render(Renderable renderable) {
                TextureAttribute textureDiff = (TextureAttribute) renderable.material.get(TextureAttribute.Diffuse);
                textureDiff.textureDescription.texture.bind(0);
                program.setUniformi("u_texture", 0);
                program.setUniformMatrix("model", renderable.worldTransform);
                renderable.meshPart.render(program);
            }

            @Override
            public void init() {
                ShaderProgram.pedantic = false;
            }

            @Override
            public void end() {
                program.end();
            }

            @Override
            public int compareTo(Shader other) {
                return 0;
            }

            @Override
            public boolean canRender(Renderable instance) {
                return true;
            }

            // Binds the program once per batch and sets the projection, which render relies on
            // already being set.
            @Override
            public void begin(Camera camera, RenderContext context) {
                program.begin();
                program.setUniformMatrix("projection", camera.projection);
            }
        };
    }

    private void createRenderable() {
        // Corner index bits give the signs: bit 2 is x, bit 1 is y, bit 0 is z, with 0 meaning
        // -0.5 and 1 meaning +0.5, so index 5 is (0.5, -0.5, 0.5).
        Vector3[] position = {
                new Vector3(-0.5f, -0.5f, -0.5f),
                new Vector3(-0.5f, -0.5f, 0.5f),
                new Vector3(-0.5f, 0.5f, -0.5f),
                new Vector3(-0.5f, 0.5f, 0.5f),
                new Vector3(0.5f, -0.5f, -0.5f),
                new Vector3(0.5f, -0.5f, 0.5f),
                new Vector3(0.5f, 0.5f, -0.5f),
                new Vector3(0.5f, 0.5f, 0.5f),
        };
        // The four texture corners; each face puts (0, 0) and (1, 1) on v0 and v2, the diagonal
        // its two triangles share.
        Vector2[] uvs = {
                new Vector2(0, 0),
                new Vector2(0, 1),
                new Vector2(1, 0),
                new Vector2(1, 1),
        };

        ModelBuilder modelBuilder = new ModelBuilder();
        MeshPartBuilder partBuilder;
        Material[] materials = new Material[6];
        try {
            // All six materials come from one load loop; materials[i] pairs with sideTextures[i].
            for (int i = 0; i < 6; i++) {
                Texture texture = AssetsTextures.getInstance().loadTextureFromFile(sideTextures[i], false);
                materials[i] = new Material();
                materials[i].set(TextureAttribute.createDiffuse(texture));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        modelBuilder.begin();
        // Each face is its own part with its own material, built from two triangles v0 v1 v2 and
        // v2 v3 v0; top uses the y = 0.5 corners 2, 3, 7, 6.
        partBuilder = modelBuilder.part("top", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[0]);
        MeshPartBuilder.VertexInfo v0 = new MeshPartBuilder.VertexInfo().setPos(position[2]).setUV(uvs[0]),
                v1 = new MeshPartBuilder.VertexInfo().setPos(position[3]).setUV(uvs[1]),
                v2 = new MeshPartBuilder.VertexInfo().setPos(position[7]).setUV(uvs[3]),
                v3 = new MeshPartBuilder.VertexInfo().setPos(position[6]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        partBuilder = modelBuilder.part("bottom", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[1]);
        v0 = new MeshPartBuilder.VertexInfo().setPos(position[0]).setUV(uvs[0]);
        v1 = new MeshPartBuilder.VertexInfo().setPos(position[4]).setUV(uvs[1]);
        v2 = new MeshPartBuilder.VertexInfo().setPos(position[5]).setUV(uvs[3]);
        v3 = new MeshPartBuilder.VertexInfo().setPos(position[1]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        // Front uses the z = 0.5 corners, back the z = -0.5 corners, left the x = -0.5 corners and
        // right the x = 0.5 corners.
        partBuilder = modelBuilder.part("front", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[2]);
        v0 = new MeshPartBuilder.VertexInfo().setPos(position[3]).setUV(uvs[0]);
        v1 = new MeshPartBuilder.VertexInfo().setPos(position[1]).setUV(uvs[1]);
        v2 = new MeshPartBuilder.VertexInfo().setPos(position[5]).setUV(uvs[3]);
        v3 = new MeshPartBuilder.VertexInfo().setPos(position[7]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        partBuilder = modelBuilder.part("back", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[3]);
        v0 = new MeshPartBuilder.VertexInfo().setPos(position[6]).setUV(uvs[0]);
        v1 = new MeshPartBuilder.VertexInfo().setPos(position[4]).setUV(uvs[1]);
        v2 = new MeshPartBuilder.VertexInfo().setPos(position[0]).setUV(uvs[3]);
        v3 = new MeshPartBuilder.VertexInfo().setPos(position[2]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        partBuilder = modelBuilder.part("left", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[4]);
        v0 = new MeshPartBuilder.VertexInfo().setPos(position[2]).setUV(uvs[0]);
        v1 = new MeshPartBuilder.VertexInfo().setPos(position[0]).setUV(uvs[1]);
        v2 = new MeshPartBuilder.VertexInfo().setPos(position[1]).setUV(uvs[3]);
        v3 = new MeshPartBuilder.VertexInfo().setPos(position[3]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        partBuilder = modelBuilder.part("right", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates, materials[5]);
        v0 = new MeshPartBuilder.VertexInfo().setPos(position[7]).setUV(uvs[0]);
        v1 = new MeshPartBuilder.VertexInfo().setPos(position[5]).setUV(uvs[1]);
        v2 = new MeshPartBuilder.VertexInfo().setPos(position[4]).setUV(uvs[3]);
        v3 = new MeshPartBuilder.VertexInfo().setPos(position[6]).setUV(uvs[2]);
        partBuilder.triangle(v0, v1, v2);
        partBuilder.triangle(v2, v3, v0);
        Model model = modelBuilder.end();
        model.calculateTransforms();
        renderable = new ModelInstance(model);
        // Starting placement: with an 800 by 600 screen the cube centre sits at (-300, -200), 100
        // units in from the lower left corner of the centred projection, turned a half-turn about
        // Y and 50 units across.
        renderable.transform.idt().translate(
                -Gdx.graphics.getWidth() / 2.0f + 100,
                -Gdx.graphics.getHeight() / 2.0f + 100,
                0).rotate(Vector3.Y, 180).scale(50, 50, 50);
    }

    public Table getUiComponent() {
        return uiComponent;
    }

    public MouseOnlyCameraController getCameraController() {
        return cameraController;
    }

    public void setCameraController(MouseOnlyCameraController cameraController) {
        this.cameraController = cameraController;
    }
}
