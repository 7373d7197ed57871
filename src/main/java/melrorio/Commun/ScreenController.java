/*
 * Contract for a screen's controller over its actors, with T as the controller's actor type, and
 * an event handler as well. Implementations supply adding, dropping, removing, updating and
 * reloading actors, camera reset, scales and clearing. paste is provided here and places a copy of
 * a world object through dropActor.
 */
package melrorio.Commun;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dressing.events.EventHandler;
import dressing.model.ZaldaLixClipBoard;

import melrorio.object3d.WorldObject;
import melrorio.screens.ObjectEditor.ScreenUtilities;

import java.util.Map;

public interface ScreenController<T> extends EventHandler {

    void dropActor(WorldObject clip, float stageX, float stageY);

    void addActor(Object actor);

    void removeActor(Object actor);

    void rectifyPosition(T actor);

    void updateWorldObject(T obj);

    void updateObject(WorldObject obj);

    T getObject(WorldObject clip);

    void reloadActors();

    void reloadActor(WorldObject... element);

    Stage getUIStage();

    /**
     * Returns null unless an implementation overrides it.
     */
    default Stage getStage() {
        return null;
    }

    void resetCamera();

    /**
     * With null copyData, pastes the first clipboard entry at the mouse location, and any
     * exception there is printed and ends the paste. Otherwise reads a Vector3 under "position"
     * and the object under "element". A copy is dropped, so the source object itself is never
     * placed.
     */
    default void paste(Map<String, Object> copyData) {
        Vector3 stageCoords = null;
        WorldObject worldObject = null;
        if (copyData == null) {
            try {
                stageCoords = new Vector3(ScreenUtilities.getMouseLocation(), 0f);
                worldObject = (WorldObject) ZaldaLixClipBoard.getContent().get(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            stageCoords = (Vector3) copyData.get("position");
            worldObject = (WorldObject) copyData.get("element");
        }
        if (worldObject == null || stageCoords == null) {
            return;
        }
        dropActor(worldObject.copy(), stageCoords.x, stageCoords.y);

    }

    float[] getScales();

    void clear();

}
