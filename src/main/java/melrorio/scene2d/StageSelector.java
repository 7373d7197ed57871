/*
 * Keeps a right-button drag rectangle in stage coordinates and rebuilds the group selection from
 * it on each update. mouseMoved tracks the pointer, touchDown starts the rectangle at the last
 * tracked position, touchDragged stretches its end, and updateBounds recomputes the corner pair
 * and runs the selection test. draw fills the current rectangle, and touchUp collapses it so
 * nothing is drawn after release. A rectangle shorter than one unit acts as a click and selects at
 * most the single actor hit there.
 */
package melrorio.scene2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dressing.mathutils.MathUtilities;

import melrorio.Commun.GroupSelection;
import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;

import geometry.Polygon;

import java.util.ArrayList;

/**
 * Used to display a red rectangle area over the stage.
 * Objects overlapping the rectangle are put into the group selection.
 */
public class StageSelector implements InputProcessor {
    /**
     * The value 7 is the bitwise OR of the three public masks 1, 2 and 4.
     */
    private final short SELECTION_MASK = 7;
    public final static short CABINET_MASK = 1;
    public final static short WALL_MASK = 2;
    public final static short GEOMETRY_MASK = 4;
    private Stage stage;
    /**
     * Reused vectors avoid allocating on every input event; screenToStage returns the shared
     * tmpScreenLocation, so callers must copy it before the next call.
     */
    private Vector2 tmpScreenLocation = new Vector2(), tmpStageLocation = new Vector2();
    private Vector2 tmpStart, tmpEnd;
    private Vector2[] areaBounds;

    public StageSelector(Stage stage) {
        this.stage = stage;
    }

    public void draw(ShapeRenderer shapeRenderer) {
        if (areaBounds == null) return;
        Vector2 size = areaBounds[1].cpy().sub(areaBounds[0]);
        shapeRenderer.setProjectionMatrix(stage.getBatch().getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(1, 0, 0, 0.25f);
        shapeRenderer.rect(areaBounds[0].x, areaBounds[0].y, size.x, size.y);
        shapeRenderer.end();
    }


    /**
     * The stage converts the vector in place and returns it, so the result is tmpScreenLocation
     * itself.
     */
    public Vector2 screenToStage(int screenX, int screenY) {
        tmpScreenLocation.set(screenX, screenY);
        return stage.screenToStageCoordinates(tmpScreenLocation);
    }

    /**
     * Does nothing until touchDown has created both end points.
     */
    private void updateBounds() {
        if (tmpStart == null || tmpEnd == null) return;
        areaBounds = MathUtilities.getBoundariesPlane(tmpStart, tmpEnd);
        findActorsInArea();
    }

    private void findActorsInArea() {
        Vector2 size = areaBounds[1].cpy().sub(areaBounds[0]);
        // Under one unit the selection is not cleared, so the hit actor is added to whatever is
        // already selected.
        if (size.len() < 1) { //select only one object
            Actor hit = stage.hit(areaBounds[0].x, areaBounds[0].y, true);
            if (hit != null && hit instanceof Object2D)
                GroupSelection.getInstance().addObject(((Object2D) hit).getWorldObject());
            return;
        }
        ArrayList<WorldObject> selected = new ArrayList<>();

        Vector2 position = areaBounds[0];
        // For bounds (0,0) and (10,5) the size is (10,5) and the corners are (0,0), (10,0), (10,5)
        // and (0,5).
        Vector2[] vertices = {position,
                position.cpy().add(size.x, 0),
                position.cpy().add(size),
                position.cpy().add(0, size.y),
        };
        geometry.Polygon areaPolygon = new geometry.Polygon(vertices);


        //perform selection test
        stage.getActors().select(actor -> actor instanceof Object2D).forEach(a -> {
            Object2D object2D = (Object2D) a;
            if (object2D.overlap(areaPolygon))
                selected.add(object2D.getWorldObject());
        });
        // The selection is replaced only after the overlap test has run over every Object2D actor.
        GroupSelection.getInstance().clearSelection();
        for (WorldObject selection : selected) {
            GroupSelection.getInstance().addObject(selection);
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
        if (button == Input.Buttons.RIGHT) {
            // The start comes from the position stored by mouseMoved, not from screenX and
            // screenY; copies keep the later drag from changing tmpStageLocation.
            tmpStart = tmpStageLocation.cpy();
            tmpEnd = tmpStageLocation.cpy();
            updateBounds();
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.RIGHT) {
            Vector2 area = areaBounds[1].cpy().sub(areaBounds[0]);
            // Setting the first corner to the second makes the rectangle zero-sized, so draw fills
            // nothing.
            areaBounds[0].set(areaBounds[1]);
            // A drag longer than one unit consumes the release so later processors do not treat it
            // as a click.
            if (area.len() > 1) return true;
            else return false;
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (Gdx.input.isButtonPressed(Input.Buttons.RIGHT)) {
            if (tmpStart == null) return false;
            // tmpEnd is only moved, while tmpStart stays where the drag began.
            tmpEnd.set(screenToStage(screenX, screenY));
            updateBounds();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        tmpScreenLocation.set(screenX, screenY);
        // This stored position is what the next right-button press uses as its start.
        tmpStageLocation.set(screenToStage(screenX, screenY));
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
