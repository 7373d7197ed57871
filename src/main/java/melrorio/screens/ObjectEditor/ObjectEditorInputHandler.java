/*
 * Routes the object editor's input through one InputMultiplexer whose middle processor is swapped
 * when a scene event arrives. The constructor builds the tools, starts the chain with just stage
 * and camera, and subscribes to three SceneEvent topics; handle then rebuilds the chain for the
 * chosen tool. processInput installs the multiplexer with libGDX, and draw lets the last tool set
 * by a build or move event render.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;

/**
 * Switches the input processor chain of the object editor screen
 * (stage, active tool, camera) in response to scene events.
 */
public class ObjectEditorInputHandler implements EventHandler {
    private final InputMultiplexer multiplexer;
    private final Stage stage;
    private final ObjectSelector objectSelector;
    private final BoxBuilder boxBuilder;
    private final TargetCamera cameraController;
    private final ObjectMover objectMover;
    /**
     * Null until a build or move event arrives, so draw does nothing before then.
     */
    private DrawableInputProcessor activeProcesor;

    public ObjectEditorInputHandler(Stage stage, TargetCamera cameraController, final ObjectSelector objectSelector, ArrayList<Object3D> sceneObjects) {
        this.stage = stage;
        this.cameraController = cameraController;
        this.objectSelector = objectSelector;

        boxBuilder = new BoxBuilder(this.cameraController.getCamera());
        objectMover = new ObjectMover(this.cameraController.getCamera());
        multiplexer = new InputMultiplexer();

        // Processors receive events in the order added, so the stage sees clicks on UI widgets
        // before the camera.
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this.cameraController);
        subscribeToEvent();
    }

    private void subscribeToEvent(){
        subscribe(SceneEvent.BUILD_CUBE.name());
        subscribe(SceneEvent.SELECT_OBJECT.name());
        subscribe(SceneEvent.MOVE_BTN_PRESSED.name());
    }



    @Override
    public void handle(Event event) {
        // valueOf throws IllegalArgumentException for a topic that is not a SceneEvent constant.
        SceneEvent topic = SceneEvent.valueOf(event.getTopic());
        switch (topic) {
            case SELECT_OBJECT:
                selectObjects();
                break;
            case BUILD_CUBE:
                buildCubes();
                break;
            case MOVE_BTN_PRESSED:
                moveObject();
            default:;
        }
    }

    private void moveObject(){
        // The multiplexer is edited in place, so once processInput has installed it the new chain
        // applies without another setInputProcessor call.
        multiplexer.clear();
        multiplexer.addProcessor(stage);
        // The tool sits between stage and camera, seeing events the UI did not handle and able to
        // keep them from the camera by returning true.
        multiplexer.addProcessor(objectMover);
        multiplexer.addProcessor(cameraController);

        activeProcesor = objectMover;
    }

    private void selectObjects(){
        multiplexer.clear();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(objectSelector);
        multiplexer.addProcessor(cameraController);
    }

    private void buildCubes(){
        // Refreshes the builder's camera from getCurrentCamera, whereas the constructor supplied
        // getCamera.
        boxBuilder.setCamera(cameraController.getCurrentCamera());
        multiplexer.clear();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(boxBuilder);
        multiplexer.addProcessor(cameraController);

        activeProcesor = boxBuilder;
    }
    public void processInput(){
        Gdx.input.setInputProcessor(multiplexer);
    }

    public BoxBuilder getBoxBuilder() {
        return boxBuilder;
    }

    public void draw(ModelBatch modelBatch) {
        if (activeProcesor!=null) {
            activeProcesor.draw(modelBatch);
        }
    }
}
