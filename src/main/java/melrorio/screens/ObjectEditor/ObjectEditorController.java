/*
 * Sets up a separate editing view for one world object. It builds a ground plane with two line
 * grids, a perspective camera steered by an orbiting controller, a model batch that draws with one
 * diffuse shader, and a scene2d UI stage with input handling. setObject builds or reuses the
 * object's model, wraps it in an Object3D and shifts it so its position sits at the origin,
 * keeping that shift in the transform field. Scene events add, remove or insert entries in
 * sceneObjects. addObjectsToScene reverses the shift and passes each entry to the current project
 * scene.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;

import melrorio.object3d.GeometryObject;
import melrorio.object3d.Object3D;
import melrorio.object3d.ObjectModel;
import melrorio.object3d.PolygonBuilder;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.SceneEvent;
import melrorio.shaders.DiffuseShader;

import java.util.ArrayList;

public class ObjectEditorController implements EventHandler {

    private WorldObject object;
    /**
     * Holds the translation that moves the edited object's position to the origin;
     * calculateTransform writes it, and addObjectsToScene applies its inverse to undo it.
     */
    private final Matrix4 transform = new Matrix4();
    private Stage uiStage;
    ObjectEditorUILayer uiLayer;
    /**
     * This same list instance is handed to the input handler, so objects added or removed here are
     * the ones it works on.
     */
    private final ArrayList<Object3D> sceneObjects = new ArrayList<Object3D>();
    private ArrayList<ModelInstance> grid;
    private ModelBuilder modelBuilder = new ModelBuilder();
    private DiffuseShader shader;
    private ShaderProgram program;
    private ModelBatch batch;
    private Camera camera;
    private TargetCamera cameraController;
    ObjectEditorInputHandler inputHandler;
    /**
     * Static, so the current selection is shared by every controller instance.
     */
    private static Object3D selection;
    private IProjectService projectService;

    /**
     * The order matters: prepareInput needs cameraController from setUpCamera and uiStage from
     * prepareUILayer, so both must run before it. The injected projectService is used later by
     * addObjectsToScene.
     */
    public ObjectEditorController(ObjectSelector objectSelector) {
        OSGIUtilities.getInstance().injetcService(this,"projectService");
        createGrid();
        setUpCamera();


        prepareBatch();
        prepareUILayer();
        prepareInput(objectSelector);
        subscribe(SceneEvent.OBJECT_CREATED.name(),
                SceneEvent.REMOVE_OBJECT_REQUEST.name(),
                SceneEvent.INSERT_3D_MODEL.name());
    }

    private void prepareInput(ObjectSelector objectSelector) {
        inputHandler = new ObjectEditorInputHandler(uiStage,cameraController,objectSelector,sceneObjects);
        inputHandler.processInput();

    }

    private void prepareUILayer() {
        uiStage = new Stage(new ScreenViewport());
        uiLayer = new ObjectEditorUILayer();
        uiLayer.setFillParent(true);
        uiLayer.setDebug(true, false);
        uiStage.addActor(uiLayer);
    }

    private void createGrid() {
        int attributes = Usage.Position | Usage.Normal | Usage.TextureCoordinates;
        Material largeGridMtl = new Material();
        Color lightGray = new Color(0.65f, 0.65f, 0.65f, 1);
        largeGridMtl.set(ColorAttribute.createDiffuse(lightGray));
        Material smallGridMtl = new Material();
        Color darkGrayGray = new Color(0.40f, 0.40f, 0.40f, 1);
        smallGridMtl.set(ColorAttribute.createDiffuse(darkGrayGray));

        // Both grids span the same 100 by 100 unit area: 100 cells of 1.0 in the large grid and
        // 1000 cells of 0.1 in the small one.
        Model largeGridModel = modelBuilder.createLineGrid(100, 100, 1.0f, 1.0f, largeGridMtl, attributes);
        Model smallGridModel = modelBuilder.createLineGrid(1000, 1000, 0.1f, 0.1f, smallGridMtl, attributes);
        
        // The box is 0.01 thick and centred at y -0.05, so its top face sits at -0.045, just below
        // the grid lines at y 0.
        Model plane = modelBuilder.createBox(100, 0.01f, 100, new Material(
                ColorAttribute.createDiffuse(.1f, .1f, .1f, .8f)), attributes);
        
        ModelInstance planeInstance = new ModelInstance(plane);
        planeInstance.transform.setToTranslation(0, -0.05f, 0);
        
        grid = new ArrayList<ModelInstance>();
        
        grid.add(planeInstance);
        grid.add(new ModelInstance(largeGridModel));
        grid.add(new ModelInstance(smallGridModel));

    }

    private void setUpCamera() {
        // 67 is the vertical field of view in degrees; with far at 30, grid lines more than 30
        // units from the camera are clipped.
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = 0.1f;
        camera.far = 30;
        camera.up.set(0, 1, 0);
        camera.position.set(0, 5, 10);
        camera.lookAt(0, 0, 0);
        camera.update();

        cameraController = new TargetCamera(camera, new Vector3(0,0,0));
    }

    public void render() {
    }

    private void prepareBatch() {
        shader = new DiffuseShader();
        shader.init();
        // Both overrides return the one shared DiffuseShader, so every renderable is drawn with it
        // whatever its attributes. The shader is initialised once, before the batch is built.
        batch = new ModelBatch(new DefaultShaderProvider() {
            @Override
            protected Shader createShader(Renderable renderable) {
                return shader;
            }
            @Override
            public Shader getShader(Renderable renderable) {
                
                return shader;
            }
        });
    }
    

    private void createUI() {
        uiStage = new Stage(new ScreenViewport());
    }

    public WorldObject getObject() {
        return object;
    }

    public void setObject(WorldObject object) {
        this.object = object;
        // The model is rebuilt when it is missing or the object is flagged for refresh. The cast
        // throws ClassCastException if the object is not a GeometryObject. The builder gets half
        // the real-world height and the real-world y position.
        if(this.object.getModel() == null || object.isRequireRefrech()){
            Model model =PolygonBuilder.createModel(((GeometryObject)object).getGeometry(),
                    object.getRealWorldDimension().y/2,
                    object.getRealWorldPosition().y);
            object.setModel(new ObjectModel(model,null));
        }
        Object3D object3D = new Object3D(object.getModel().getModel());
        // For an object with an identity transform at position (2, 1, 3), transform becomes a
        // translation by (-2, -1, -3). Multiplying it in moves the object to the origin, and the
        // camera then orbits that new position.
        calculateTransform(object3D);
        object3D.transform.mul(transform);
        object3D.calculateProperties();
        sceneObjects.add(object3D);
        cameraController.setOrbitCenter(object3D.getPosition());
    }

    private void calculateTransform(Object3D object3d) {
        Vector3 translation = object3d.getPosition();
        Quaternion rotation = new Quaternion();
        object3d.transform.getRotation(rotation, true);
        transform.setToTranslation(translation.cpy().scl(-1));
    }

    @Override
    public void handle(Event event) {
        // valueOf throws IllegalArgumentException for a topic that is not a SceneEvent constant.
        // Only the three subscribed topics are expected here.
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
        switch (sceneEvent){
            case REMOVE_OBJECT_REQUEST:
                removeObject((Object3D)event.getData());
                break;
            case OBJECT_CREATED:
                Object3D instance = (Object3D) event.getData();
                sceneObjects.add(instance);
                break;
            case INSERT_3D_MODEL:
                insertModelInstance(event);
                break;
            default:
        }
    }

    public static void setSelection(Object3D selection) {
        ObjectEditorController.selection = selection;
        // The OBJECT_SELECTED event is sent with the new selection even when that selection is
        // null.
        EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_SELECTED.name(), selection));
    }

    private void insertModelInstance(Event event) {
        Object model = event.getData();
        // Event data that is not a Model is ignored without notice.
        if(model instanceof Model) {
            Object3D instance = new Object3D((Model)model);
            sceneObjects.add(instance);
        }
    }

    private void removeObject(Object3D object) {
        sceneObjects.remove(object);
        // The selection is compared by reference and cleared only if it is the object just
        // removed.
        if(selection ==object )
            selection = null;
    }

    public void addObjectsToScene() {
        for(Object3D object:sceneObjects){
            try {
                // Multiplying by the inverse undoes the shift from setObject; the inverse of a
                // translation by (-2, -1, -3) moves by (2, 1, 3).
                object.transform.mul(transform.cpy().inv());
                object.calculateProperties();
                WorldObject worldObject = WorldObjectFactory.create(object);
                projectService.getCurrentScene().get().addActor(worldObject,false);

            } catch (Exception e) {
                // Each failure is only printed, so the remaining objects are still added.
                e.printStackTrace();
            }
        }
    }

}
