/*
 * Moves or deletes several selected objects at once. querySubject turns the moveable part of the
 * group selection into the Object2D actors that activeController holds for them, and arms dragging
 * only when there are at least two. touchDown records the press point and refreshes the subjects,
 * touchDragged shifts every subject by the pointer's movement, and touchUp disarms. keyUp
 * refreshes the subjects on each key release before checking for forward-delete.
 */
package melrorio.scene2d;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;

import melrorio.Commun.GroupSelection;
import melrorio.Commun.ScreenController;
import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;

import java.util.ArrayList;
import java.util.List;

public class MultiObjectEventHandler implements InputProcessor {
    private Vector2 dragStart = new Vector2();
    private ScreenController<Object2D> activeController;
    private List<Object2D> subjects = new ArrayList<>();
    private boolean active;

    public MultiObjectEventHandler(ScreenController<Object2D> activeController) {
        this.activeController = activeController;
    }

    public void querySubject() {
        subjects.clear();
        var selection = GroupSelection.getInstance().getSelection()
                .stream()
                .filter(WorldObject::isMoveable)
                .toList();
        if (!selection.isEmpty()) {
            for (WorldObject object : selection) {
                subjects.add(activeController.getObject(object));
            }
        }
        // Group handling is only armed for two or more subjects, so a single selected object is
        // left to other handlers.
        active = subjects.size() > 1;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {

        querySubject();
        // Below two moveable subjects the key is passed on unhandled.
        if (subjects.size() < 2) return false;
        if (keycode == Input.Keys.FORWARD_DEL) {
            // The delete covers the whole group selection, including objects that are not
            // moveable, and goes through the scene of the first selected object.
            WorldObject[] selection = GroupSelection.getInstance().getSelection().toArray(new WorldObject[0]);
            selection[0].getScene().removeWorldObject(selection);
            return true;
        }

        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning false below lets other processors still receive the press.
        dragStart.set(activeController.getStage().screenToStageCoordinates(new Vector2(screenX, screenY)));
        querySubject();
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        active = false;
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!active) return false;
        Vector2 currentPosition = activeController.getStage().screenToStageCoordinates(new Vector2(screenX, screenY));
        Vector2 translation = currentPosition.cpy().sub(dragStart);
        for (Object2D subject : subjects) {
            subject.moveBy(translation.x, translation.y);
        }

        // Resetting the anchor makes each event move by the delta since the previous event: from
        // (10,10) to (15,12) moves subjects by (5,2), then to (16,12) moves them by (1,0).
        dragStart.set(currentPosition);
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }
}
