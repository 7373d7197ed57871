/*
 * Moves a 2D geometry actor while it is dragged with the left button, shifting it by the pointer's
 * offset from the stored grab point unless moves are frozen. Outside the surface screen the actor
 * is raised and its world object's scene constraint is removed. On the surface screen the actor's
 * position is redrawn on the walls.
 */
package melrorio.scene2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import dressing.controller.tools.ToolController;

import melrorio.assets.DrawingHelper;
import melrorio.object3d.GeometryObject2D;
import melrorio.object3d.Object2DEventProcessor;
import melrorio.object3d.Wall;
import melrorio.scenes.Scene;
import melrorio.screens.wall.SurfaceScreen;

public class Geometry2DEventProcessor extends Object2DEventProcessor {
    public Geometry2DEventProcessor(GeometryObject2D object2d){
        super(object2d);
    }
    @Override
    public GeometryObject2D getTarget(){
        return (GeometryObject2D) super.getTarget();
    }
    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (ToolController.getInstance().isFREEZE_MOVE()) return;
        if (activeButton != Input.Buttons.LEFT) return;
        // This is the pointer's offset from the grab point, e.g. a grab at (10,5) with the pointer
        // now at (14,5) moves the actor 4 units right.
        float dx = x - xoffset;
        float dy = y - yoffset;

        if (!(Scene.game.getScreen() instanceof SurfaceScreen)) {
            target.setZIndex(100);
            if (target.getWorldObject().isConstraint())
                target.getWorldObject().getScene().removeConstraint(target.getWorldObject());
        }
        Vector2 newPosition = new Vector2(
                target.getX() + dx,
                target.getY() + dy);
        // Holding W moves any object, even one not marked moveable, and walls also move when wall
        // moving is allowed.
        if (target.getWorldObject().isMoveable() || Gdx.input.isKeyPressed(Input.Keys.W)
                || (target.getWorldObject() instanceof Wall) && ToolController.getInstance().isALLOW_WALL_MOVE()) {
            target.setPosition(newPosition.x, newPosition.y);
        }
        if (Scene.game.getScreen() instanceof SurfaceScreen)
            DrawingHelper.drawPositionOnWalls(target);
    }
}
