/*
 * Lays out four editor bars in a scene2d table and updates them in response to scene events. The
 * constructor builds and places the bars before subscribing, so the bars exist before any event
 * reaches handle. Each subscribed topic is routed to a bar, the stage's keyboard focus, or a
 * shared right-click menu.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.uicomponents.BottomBar;
import melrorio.screens.ObjectEditor.uicomponents.LeftBar;
import melrorio.screens.ObjectEditor.uicomponents.RightBar;
import melrorio.screens.ObjectEditor.uicomponents.TopBar;

import java.util.HashMap;

public class ObjectEditorUILayer extends Table implements EventHandler {

    TopBar topBar;
    LeftBar leftBar;
    RightBar rightBar;
    BottomBar bottomBar;

    public ObjectEditorUILayer() {
        createContent();
        // Topics are subscribed as enum constant names because handle turns each topic string back
        // into a SceneEvent with valueOf.
        subscribe(
                SceneEvent.MSG.name(),
                SceneEvent.LAYOUT_BTN_PRESSED.name(),
                SceneEvent.MODELING_BTN_PRESSED.name(),
                SceneEvent.DISPLAY_ACTIONS_MENU.name(),
                SceneEvent.CLEAR_KEYBOARD_FOCUS.name()
        );
    }

    public void createContent() {
        createTopBar();
        createLeftBar();
        createRightBar();
        createBottomBar();

        // Top and bottom bars span both columns at a fixed 100 height, while the left and right
        // bars share the middle row, each expanding and pinned to its own side.
        add(topBar).colspan(2).expandX().height(100);
        row();
        add(leftBar).expand().fillY().width(100).left();
        add(rightBar).expand().fillY().width(100).right();
        row();
        add(bottomBar).colspan(2).expandX().height(100);
    }

    private void createBottomBar() {
        bottomBar = new BottomBar();
    }

    private void createRightBar() {
        rightBar = new RightBar();
    }

    private void createLeftBar() {
        leftBar = new LeftBar();
    }

    private void createTopBar() {
        topBar = new TopBar();
    }

    @Override
    public void handle(Event event) {
        // A topic that is not a SceneEvent constant name makes valueOf throw
        // IllegalArgumentException.
        SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());
        switch (sceneEvent) {
            case DISPLAY_ACTIONS_MENU:
                displayRightClickMenu(event);
                break;
            case MSG:
                // MSG data must be a String, or the cast fails.
                bottomBar.getNameLabel().setText((String) event.getData());
                break;
            case LAYOUT_BTN_PRESSED:
                leftBar.setForLayout();
                break;
            case MODELING_BTN_PRESSED:
                leftBar.setForModeling();
                break;
            case CLEAR_KEYBOARD_FOCUS:
                // getStage returns null if this layer has not been added to a stage.
                getStage().setKeyboardFocus(null);
                break;
        }
    }

    private void displayRightClickMenu(Event event) {
        // The data must be a map whose "location" key holds a Vector2 and whose "object" key holds
        // an Object3D.
        HashMap<String, Object> info = (HashMap<String, Object>) event.getData();
        Vector2 location = (Vector2) info.get("location");
        Object3D target = (Object3D) info.get("object");
        Object3DRightClickMenu.getInstance().setPosition(location.x, location.y);
        Object3DRightClickMenu.getInstance().setSubject(target);
        getStage().addActor(Object3DRightClickMenu.getInstance());
        // Focus is requested only after the menu has been added to the stage.
        Object3DRightClickMenu.getInstance().makeKeyBoardFocus();
    }
}
