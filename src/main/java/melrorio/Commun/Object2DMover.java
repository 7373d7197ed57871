/*
 * Captures pointer input over the whole screen and snaps each cursor position to nearby geometry
 * for a measure. One shared instance is kept, and getInstance points it at the latest scene. begin
 * creates a fresh Measure and builds the snap-point list from the active controller. The nested
 * listener then adjusts each press, drag or hover: Shift jumps to the nearest snap point, and the
 * point is then projected onto the nearest edge when M is held or when it lies within 0.03 of that
 * edge. move hands a copy of the measure to an SWT window and resets the state, while finish (or
 * Escape) only resets it.
 */
package melrorio.Commun;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Array;

import dressing.events.EventDriver;
import dressing.handlers.gdx.ToolControlHandler;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.ui.CommandStack;
import dressing.ui.util.MeasureLineWidow;

import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room.RoomController;
import melrorio.screens.wall.SurfaceController;
import melrorio.screens.wall.Wall2D;

import geometry.Shape;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * The constructor sizes the actor to the graphics window so the stage routes input from anywhere
 * on screen to its listener; draw is empty, so the actor renders nothing itself.
 */
public class Object2DMover extends Actor {

    /**
     * Which end of the measure the next pointer event applies to; move and finish both reset it to
     * START.
     */
    public enum ActionFocus {
        START,
        END
    }

    /**
     * Measure in progress; null means no session, which the listener uses to decide whether a
     * press must call begin and whether drags and hovers are handled.
     */
    private Measure tmpMeasure;
    private MeasurerEventProcessor inputProcessor;
    private ActionFocus focus = ActionFocus.START;
    private Scene scene;

    /**
     * Snap candidates rebuilt by calculateMeasurePoints; created lazily and then cleared and
     * reused on each rebuild.
     */
    private ArrayList<Vector2> measurePoints;
    /**
     * Shared instance handed out by getInstance.
     */
    private static Object2DMover measurer;

    /**
     * Creates the instance on the first call under a class lock; later calls keep the same actor,
     * listener and state and only swap the scene, so every caller works with one tool.
     */
    public static Object2DMover getInstance(Scene scene) {
        synchronized (Object2DMover.class) {
            if (measurer == null) {
                measurer = new Object2DMover(scene);
            } else {
                measurer.scene = scene;
            }
            return measurer;
        }
    }

    private Object2DMover(Scene scene) {
        super();
        this.scene = scene;
        // Width and height are read once, at construction.
        setWidth(Gdx.graphics.getWidth());
        setHeight(Gdx.graphics.getHeight());
        inputProcessor = new MeasurerEventProcessor(this);
        this.addListener(inputProcessor);
    }

    /**
     * Starts a session with a new Measure, tied to the surface when the screen's controller is a
     * SurfaceController, then recomputes the snap points. The current screen must be an
     * AbstractScreen or the cast throws.
     */
    public void begin() {
        scene.getPreferences().getWORLD_WIDTH();
        tmpMeasure = new Measure();

        if (((AbstractScreen) scene.game.getScreen()).getController() instanceof SurfaceController) {
            SurfaceController controller = (SurfaceController) ((AbstractScreen) scene.game.getScreen()).getController();
            tmpMeasure.setContext(controller.getSurface());
        }
        calculateMeasurePoints();
    }

    /**
     * Gives this actor keyboard focus so key events, including Escape, reach the listener; does
     * nothing while the actor is not on a stage.
     */
    public void setkeyboardFocus() {
        if (getStage() != null) {
            getStage().setKeyboardFocus(this);
        }
    }

    public void move() {
        // Copied first because the window code runs later on the SWT thread, while tmpMeasure is
        // set to null below, right after scheduling.
        Measure measure = tmpMeasure.copy();
        // asyncExec queues the window work on the SWT display thread and returns at once, so the
        // reset below happens before the window shows.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                MeasureLineWidow window = MeasureLineWidow.getInstance();
                window.setRunAction(new Action() {
                    @Override
                    public void run() {
                        // When the user confirms in the window, the action works on the current
                        // group selection; with a null or empty selection nothing is sent.
                        HashSet<WorldObject> selection = GroupSelection.getInstance().getSelection();
                        if (selection != null && selection.size() > 0) {
                            CommandStack command = new CommandStack("change from action move", "change from action move", new ArrayList<>());
                            for (Object obj : selection) {

                            }
                            // Only a command holding at least one entry is delivered to the event
                            // driver as EXECUTE_CMD.
                            if (command.getStack() != null && command.getStack().size() > 0) {
                                EventDriver.getDriver().deliverEvent(SceneEvent.EXECUTE_CMD, command);
                            }
                            return;
                        }
                    }
                });

                window.setMeasure(measure, false);
                window.show();
            }
        });
        // Ends the session by clearing the measure, resetting focus and removing the actor from
        // its stage, with the select-object tool triggered before and after removal.
        ToolControlHandler.getInstance().triggerSelectObject();
        tmpMeasure = null;
        focus = ActionFocus.START;
        remove();
        ToolControlHandler.getInstance().triggerSelectObject();
    }

    /**
     * Abandons the session without opening the window; the Escape handler uses this.
     */
    public void finish() {
        focus = ActionFocus.START;
        tmpMeasure = null;
        remove();
    }

    /**
     * On a surface, collects the attachment positions of its attached Object2D actors. In a room,
     * collects the attachment positions of every Object2D on this actor's stage, plus both ends
     * and the middle of each Edge side of every wall. Any other controller leaves the list empty.
     * The room branch requires this actor to be on a stage.
     */
    public void calculateMeasurePoints() {
        if (measurePoints == null) {
            measurePoints = new ArrayList<Vector2>();
        }
        measurePoints.clear();
        AbstractScreen screen = (AbstractScreen) scene.game.getScreen();
        ScreenController controller = screen.getController();
        if (controller instanceof SurfaceController) {
            Array<Object2D> actors = ((SurfaceController) controller).getAttachedActors();
            for (Actor actor : actors) {
                if (actor instanceof Object2D) {
                    Object2D object2D = (Object2D) actor;
                    measurePoints.addAll(object2D.calculateAttachmentPosition());
                }
            }
        } else if (controller instanceof RoomController) {
            Array<Actor> actors = new Array<Actor>();
            actors.addAll(getStage().getActors());
            for (Actor actor : actors) {
                if (actor instanceof Object2D) {
                    Object2D object2D = (Object2D) actor;
                    measurePoints.addAll(object2D.calculateAttachmentPosition());
                }
                if (actor instanceof Wall2D) {
                    Wall2D wall = (Wall2D) actor;
                    ArrayList<Shape> edges = wall.getSides();
                    for (Shape e : edges) {
                        if (e instanceof Edge) {
                            Edge edge = (Edge) e;
                            measurePoints.add(edge.getV0());
                            measurePoints.add(edge.getV1());
                            measurePoints.add(edge.getMiddle());
                        }
                    }
                }
            }
        }

    }

    /**
     * Linear scan for the point with the smallest Euclidean distance to (x, y), where ties keep
     * the earlier point; returns null when the list is empty or unset. Example: points (0,0) and
     * (2,0) with query (1.5,0) give distances 1.5 and 0.5, so (2,0) is returned. The stored vector
     * itself is returned.
     */
    public Vector2 getNearestMeasurePoint(float x, float y) {
        AbstractScreen screen = (AbstractScreen) scene.game.getScreen();
        screen.getController();
        Vector2 nearest = null;
        if (measurePoints != null && measurePoints.size() > 0) {
            Vector2 point = new Vector2(x, y);
            nearest = measurePoints.get(0);
            for (Vector2 measurepoint : measurePoints) {
                if (measurepoint.dst(point) < nearest.dst(point)) {
                    nearest = measurepoint;
                }
            }
            return nearest;
        }
        return nearest;
    }

    /**
     * Scans every edge of the Object2D actors and every Edge side of the walls, keeping the
     * smallest point-to-line distance from MathUtilities; returns null when nothing qualifies.
     * Because the bound starts at 1000000, farther edges are never chosen.
     */
    public Edge getNearestEdge(float x, float y) {
        Edge edge = null;
        float pdistance = 1000000;
        AbstractScreen screen = (AbstractScreen) scene.game.getScreen();
        ScreenController controller = screen.getController();
        Array<Actor> actors = new Array<Actor>();

        // On a surface only the attached actors are searched; any other non-null controller
        // searches this actor's stage, and a null controller searches nothing.
        if (controller != null) {
            if (controller instanceof SurfaceController) {
                if (((SurfaceController) controller).getAttachedActors() != null && !((SurfaceController) controller).getAttachedActors().isEmpty()) {
                    actors.addAll(((SurfaceController) controller).getAttachedActors());
                }
            } else {
                if (getStage() != null && getStage().getActors() != null) {
                    actors.addAll(getStage().getActors());
                }

            }
        }
        for (Actor actor : actors) {
            if (actor instanceof Object2D) {
                Object2D object2D = (Object2D) actor;
                for (Edge e : object2D.getEdges()) {
                    float distance = MathUtilities.lineToPointDistance(x, y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                    if (distance < pdistance) {
                        pdistance = distance;
                        edge = e;
                    }
                }

            }
            if (actor instanceof Wall2D) {
                Wall2D wall = (Wall2D) actor;
                ArrayList<Shape> edges = wall.getSides();
                for (Shape e : edges) {
                    if (e instanceof Edge) {
                        float distance = MathUtilities.lineToPointDistance(x, y, ((Edge) e).getV0().x, ((Edge) e).getV0().y, ((Edge) e).getV1().x, ((Edge) e).getV1().y);
                        if (distance < pdistance) {
                            pdistance = distance;
                            edge = (Edge) e;
                        }
                    }
                }
            }
        }
        return edge;
    }

    /**
     * On each press, drag and hover, runs the same snapping steps and then branches on the tool's
     * focus. It reaches the tool through its own field but also calls the enclosing instance's
     * lookup methods directly; the constructor is given that same instance.
     */
    class MeasurerEventProcessor extends ActorInputListener {

        private final String TAG = MeasurerEventProcessor.class.getName();
        private Object2DMover measurer;
        private long lastClickDate;

        public MeasurerEventProcessor(Object2DMover measurer) {
            this.measurer = measurer;
            lastClickDate = System.currentTimeMillis();
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

            // Only the left button is handled, and a press with no session starts one; returning
            // true claims the press so the stage sends the following drag and release events to
            // this listener.
            if (button == Input.Buttons.LEFT) {
                if (measurer.getTmpMeasure() == null) {
                    measurer.begin();
                }
                Vector2 point = new Vector2(x, y);
                Vector2 nearestPoint = getNearestMeasurePoint(x, y);
                // shift snaps to the nearest measure point
                if (nearestPoint != null) {
                    if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
                        point = new Vector2(nearestPoint);
                    }
                }
                // The edge is looked up from the point after Shift snapping, so a snapped point
                // can still be projected onto an edge.
                Edge e = getNearestEdge(point.x, point.y);
                if (e != null) {
                    // M forces projection onto the nearest edge, otherwise only when close enough
                    if (Gdx.input.isKeyPressed(Input.Keys.M)) {
                        Vector2 point1 = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        point = new Vector2(point1.x, point1.y);
                    } else {
                        float distance = MathUtilities.lineToPointDistance(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        // A point 0.02 from the nearest edge is moved onto it; one 0.05 away is
                        // kept as it is.
                        if (distance < .03f) {
                            Vector2 point1 = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                            point = new Vector2(point1.x, point1.y);
                        }
                    }
                }
                if (measurer.focus.equals(ActionFocus.START)) {

                } else if (measurer.focus.equals(ActionFocus.END)) {

                }
                return true;
            }
            // Other buttons return false and stay available to other listeners.
            return false;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            // Drags are ignored until a press has started a session.
            if (measurer.getTmpMeasure() != null) {
                Vector2 point = new Vector2(x, y);
                measurer.getTmpMeasure().getLineSegment();
                Vector2 nearestPoint = getNearestMeasurePoint(x, y);
                if (nearestPoint != null) {
                    if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
                        // Unlike touchDown, this assigns the stored snap vector itself rather than
                        // a copy.
                        point = nearestPoint;
                    }
                }
                Edge e = getNearestEdge(point.x, point.y);
                if (e != null) {
                    if (Gdx.input.isKeyPressed(Input.Keys.M)) {
                        Vector2 clossestPoint = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        point = clossestPoint;
                    } else {
                        float distance = MathUtilities.lineToPointDistance(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        if (distance < .03f) {
                            Vector2 clossestPoint = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                            point = new Vector2(clossestPoint.x, clossestPoint.y);
                        }
                    }
                }

                if (measurer.focus.equals(ActionFocus.START)) {

                } else if (measurer.focus.equals(ActionFocus.END)) {

                }
            }

        }

        @Override
        public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            super.enter(event, x, y, pointer, fromActor);
        }

        @Override
        public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
            super.exit(event, x, y, pointer, toActor);
        }

        @Override
        public boolean mouseMoved(InputEvent event, float x, float y) {
            // Same snapping as touchDragged; the move is reported as handled even when no session
            // exists.
            if (measurer.getTmpMeasure() != null) {
                Vector2 point = new Vector2(x, y);
                measurer.getTmpMeasure().getLineSegment();
                Vector2 nearestPoint = getNearestMeasurePoint(x, y);
                if (nearestPoint != null) {
                    if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
                        point = nearestPoint;
                    }
                }
                Edge e = getNearestEdge(point.x, point.y);
                if (e != null) {
                    if (Gdx.input.isKeyPressed(Input.Keys.M)) {
                        Vector2 clossestPoint = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        point = clossestPoint;
                    } else {
                        float distance = MathUtilities.lineToPointDistance(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                        if (distance < .03f) {
                            Vector2 clossestPoint = MathUtilities.getclosestPoint(point.x, point.y, e.getV0().x, e.getV0().y, e.getV1().x, e.getV1().y);
                            point = new Vector2(clossestPoint.x, clossestPoint.y);
                        }
                    }
                }
                if (measurer.focus.equals(ActionFocus.START)) {

                } else if (measurer.focus.equals(ActionFocus.END)) {

                }
            }

            return true;
        }

        @Override
        public boolean scrolled(InputEvent event, float x, float y, int amount) {

            Gdx.app.debug(TAG, " scrolled");
            return super.scrolled(event, x, y, amount);
        }

        @Override
        public boolean keyDown(InputEvent event, int keycode) {
            Gdx.app.debug(TAG, " key down");
            return super.keyDown(event, keycode);
        }

        @Override
        public boolean keyUp(InputEvent event, int keycode) {
            Gdx.app.debug(TAG, " key up");

            // Escape, on release, ends the session through finish; other keys are left unhandled.
            // Key events arrive only while the actor has keyboard focus (see setkeyboardFocus).
            if (keycode == Input.Keys.ESCAPE) {
                measurer.finish();
                return true;
            }
            return false;
        }

    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

    }

    public Measure getTmpMeasure() {
        return tmpMeasure;
    }

    public void setTmpMeasure(Measure tmpMeasure) {
        this.tmpMeasure = tmpMeasure;
    }

}
