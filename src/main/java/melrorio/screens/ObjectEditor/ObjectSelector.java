/*
 * Picks 3D objects with the mouse and chooses sides of their rotated bounding boxes. On a mouse
 * release that does not end a drag, the screen point becomes a world point. selectAt keeps the
 * visible objects whose box contains that point, takes the one with the smallest box, passes it to
 * the shared group selection, and publishes OBJECT_SELECTED when it ends up selected. A release
 * over empty space clears the group selection, and a right release over an object publishes
 * OBJECT_RIGHT_CLICK. The quad helpers pick a box side that faces the camera or lies nearest a
 * point, setting thin sides aside.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.graphics.gdx.TransformManager;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Vector4;
import dressing.model.DesignObject3D;
import dressing.model.Space3D;
import dressing.ui.parts.GdxPart;

import melrorio.Commun.GroupSelection;
import melrorio.fabs3d.Quad;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Object3D;
import melrorio.object3d.RotatedBoundingBox;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room3d.MouseOnlyCameraController;
import melrorio.ui.ObjectMenuList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;

public class ObjectSelector implements InputProcessor, EventHandler {

    private ArrayList<Object3D> objects;
    private MouseOnlyCameraController cameraProvider;
    private TransformManager transformManager;
    private Object3D selection;
    /**
     * Set by any drag and cleared by the next release, which then skips selection, so ending a
     * drag leaves the selection alone.
     */
    private boolean afterDragged;

    public ObjectSelector(MouseOnlyCameraController cameraProvider, TransformManager transformManager, ArrayList<Object3D> list) {
        this.cameraProvider = cameraProvider;
        this.transformManager = transformManager;
        this.objects = list;
        subscribe(SceneEvent.TARGET_CAMERA_CHANGED.name());
    }

    public Object3D selectAt(Vector3 point) {
        Object3D selection = null;

        // Hidden objects can never be picked.
        List<Object3D> visibileObjs = objects.stream().filter(o -> !o.getWorldObject().isHidden()).toList();
        if (visibileObjs == null || visibileObjs.isEmpty()) {
            return null;
        }
         // check if the point is within the bounds 
        ArrayList<Object3D> candidates = new ArrayList<>();
        visibileObjs.stream().filter(o -> {
            float sdf = o.getRotatedBoundingBox().sdf(point);
            // A signed distance below 0.01 accepts points inside the box or within 0.01 outside
            // its surface, which tolerates a point lying just on a face.
            return sdf < 0.01f; 
        }).collect(Collectors.toCollection(() -> candidates));

        if (!candidates.isEmpty()) {
            // Ascending by squared diagonal length, so the smallest enclosing box comes first. A
            // point inside a 1×2×0.6 cabinet (len2 5.36) and a 0.5×0.2×0.5 drawer (len2 0.54)
            // picks the drawer.
            candidates.sort((o1, o2) -> {
                Vector3 size1 = new Vector3();
                Vector3 size2 = new Vector3();
                o1.getRotatedBoundingBox().getDimensions(size1);
                o2.getRotatedBoundingBox().getDimensions(size2);
                return Float.compare(size1.len2(), size2.len2());
            });
            selection = candidates.get(0);
        }
        if (selection != null) {
            // The group selection decides whether this touch leaves the object selected; the event
            // and UI update follow only when it does, though the object is returned either way.
            GroupSelection.getInstance().onObjectTouchDown(selection.getWorldObject());
            if (selection.getWorldObject().isSelected()) {
                EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_SELECTED.name(), selection));
                selectKitchenElementIfApplicable(selection);
            }
        }
        
        return selection;
    }

    public Quad selectFacingQuad(Object3D object, Camera camera) {
        RotatedBoundingBox bbox = object.getRotatedBoundingBox();
        Quad mostFacing = null;
        // Starting at 0 means sides facing away from or edge-on to the camera are never chosen, so
        // the result is null if no wide side faces the camera.
        float maxDot = 0;
        // We get only the wide sides
        List<Quad> wideSides = bbox.getSides().stream().filter(q -> {
            Vector3[] v = q.getVertices();
            Vector3 diag = v[2].cpy().sub(v[0]);
            // The vertex-0-to-2 diagonal is transformed as a direction (w of 0) by the quad's
            // relative transform. Its absolute x and y are the side's two extents, and a side
            // counts as wide only if both exceed 0.03.
            diag = new Vector4(diag, 0).mul(q.getRelativeTransform());
            MathUtilities.abs(diag, diag);
            if (Math.min(diag.x, diag.y) > .03f) {
                return true;
            }
            return false;
        }).toList();

        for (Quad quad : wideSides) {
            // Cosine between the side's normal and the direction to the camera; 1 means the side
            // looks straight at the camera.
            Vector3 quadToCamera = camera.position.cpy().sub(quad.getCenter()).nor();
            float dot = quad.getNormal().dot(quadToCamera);
            if (dot > 0 && dot > maxDot) {
                mostFacing = quad;
                maxDot = dot;
            }
        }
        return mostFacing;
    }

    public Quad selectNearestQuad(Object3D object, Camera camera, Vector3 point) {
        // Sort quads by the distance to the mouse point
        RotatedBoundingBox bbox = object.getRotatedBoundingBox();
        List<Quad> sides = bbox.getSides();
        // Sorts in place by the absolute z of the point after each quad's relative transform,
        // ranking sides by the point's offset along each frame's z. The two closest are compared
        // below, so the box must have at least two sides.
        sides.sort((q0, q1) -> {
            Vector3 q0Point = point.cpy().mul(q0.getRelativeTransform());
            Vector3 q1Point = point.cpy().mul(q1.getRelativeTransform());
            float d0 = Math.abs(q0Point.z);
            float d1 = Math.abs(q1Point.z);
            return (int) Math.signum(d0 - d1);
        });
        // Select the most facing quad
        Vector3 quad0ToCamera = camera.position.cpy().sub(sides.get(0).getCenter()).nor();
        Vector3 quad1ToCamera = camera.position.cpy().sub(sides.get(1).getCenter()).nor();
        float dot0 = sides.get(0).getNormal().dot(quad0ToCamera);
        float dot1 = sides.get(1).getNormal().dot(quad1ToCamera);
        // Of the two closest sides, the one whose normal points more toward the camera wins; a tie
        // returns the second.
        return  (dot0 > dot1 ? sides.get(0) : sides.get(1));
    }
    public Quad selectNearestQuad(RotatedBoundingBox bbox, Camera camera, Vector3 point) {
        // Sort quads by the distance to the mouse point
        List<Quad> sides = bbox.getSides();
        sides.sort((q0, q1) -> {
            Vector3 q0Point = point.cpy().mul(q0.getRelativeTransform());
            Vector3 q1Point = point.cpy().mul(q1.getRelativeTransform());
            float d0 = Math.abs(q0Point.z);
            float d1 = Math.abs(q1Point.z);
            return (int) Math.signum(d0 - d1);
        });

        // Select the most facing quad
        Vector3[] side0Vertices = sides.get(0).getVertices();
        Vector3[] side1Vertices = sides.get(1).getVertices();
        Vector3 side0Diag = side0Vertices[2].cpy().sub(side0Vertices[0]);
        Vector3 side1Diag = side1Vertices[2].cpy().sub(side1Vertices[0]);
        side0Diag = new Vector4(side0Diag, 0).mul(sides.get(0).getRelativeTransform());
        side1Diag = new Vector4(side1Diag, 0).mul(sides.get(1).getRelativeTransform());
        MathUtilities.abs(side0Diag, side0Diag);
        MathUtilities.abs(side1Diag, side1Diag);
        // Each score is the smaller of a side's two local extents, so a thin side scores near 0.
        float side0Scroe = Math.min(side0Diag.x, side0Diag.y);
        float side1Scroe = Math.min(side1Diag.x, side1Diag.y);

        // If passage .. select the wide one
        if (Math.min(side0Scroe, side1Scroe) < .03f) {
            return (side0Scroe > side1Scroe ? sides.get(0) : sides.get(1));
        }
        
        // If solid: select the most facing
        Vector3 quad0ToCamera = camera.position.cpy().sub(sides.get(0).getCenter()).nor();
        Vector3 quad1ToCamera = camera.position.cpy().sub(sides.get(1).getCenter()).nor();
        float dot0 = sides.get(0).getNormal().dot(quad0ToCamera);
        float dot1 = sides.get(1).getNormal().dot(quad1ToCamera);
        return  (dot0 > dot1 ? sides.get(0) : sides.get(1));
    }

    private void selectKitchenElementIfApplicable(Object3D selection) {
        if(selection.getWorldObject() instanceof KitchenElement
            && ((KitchenElement)selection.getWorldObject()).getDesignObject() instanceof DesignObject3D) {
                // The UI element selection is queued on the SWT display thread with asyncExec, so
                // this call returns without waiting for it.
                Display.getDefault().asyncExec(() -> {
                    GdxPart.setSelectedElement((Space3D) ((KitchenElement) selection.getWorldObject()).getDesignObject());
                });
        }

    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // A release that ends a drag only clears the flag; it returns before the context menu is
        // removed or the selection changes.
        if (afterDragged) {
            afterDragged = false;
            return false;
        }

        // delete any existing context menu
        ObjectMenuList.getInstance(null).remove();
        
        Vector3 worldPoint = ScreenUtilities.getRealWorldPoint(screenX, screenY, this.cameraProvider.getCurrentCamera());
        selection = selectAt(worldPoint);
        if (selection == null) {
            // Clicking empty space clears the group selection for any button.
            GroupSelection.getInstance().clearSelection();
        } else if (button == Buttons.RIGHT) {
            HashMap<String, Object> eventInfo = new HashMap<>();
            // Screen coordinates of the click, with z set to 0; "source" carries the picked
            // object.
            eventInfo.put("location", new Vector3(screenX, screenY, 0));
            eventInfo.put("source", selection);

            EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_RIGHT_CLICK.name(), eventInfo));
        } 
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        afterDragged = true;
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public void handle(Event event) {
    }

    public ArrayList<Object3D> getObjects() {
        return objects;
    }

    public void setObjects(ArrayList<Object3D> objects) {
        // Replaces the list used by later selectAt calls; the constructor stores the caller's list
        // itself, so changes the caller makes to that list are seen here.
        this.objects = objects;
    }
}
