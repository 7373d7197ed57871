/*
 * Draws a mold world object on the 2D stage as a filled band. Its sweep path is mapped into stage
 * coordinates, offset inward by the mould profile's width to get a second contour, and the two
 * contours are joined into one polygon and ear-clipped into triangles. The mesh is rebuilt only
 * when setWorldToStageTransform receives a changed transform, so that call has to come before draw
 * or hit, which both read the triangles. The vertices are stored centred on the origin. The model
 * matrix carries them into stage space: draw uses it as the renderer transform and hit uses its
 * inverse. A nested listener moves the actor on left-button drags.
 */
package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dressing.controller.tools.ToolController;
import dressing.mathutils.EarClipper;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Triangle;

import melrorio.screens.room.RoomController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mold2D extends Object2D {
    private float thickness;
    private List<Vector2> path;
    
    protected ArrayList<Triangle> triangles;
    protected float[] mesh;
    protected short[] indices;
    
    
    class Mold2DEventProcessor extends Object2DEventProcessor{

        public Mold2DEventProcessor(Mold2D object2d) {
            super(object2d);
        }
        
        @Override
        public void touchDragged (InputEvent event, float x, float y, int pointer) {
            if(ToolController.getInstance().isFREEZE_MOVE())
                return;
            
            // Move only on LMB.
            if(activeButton != Input.Buttons.LEFT ) return; 
            
            // The drag delta is the pointer position minus the offsets held by the superclass
            // processor.
            float dx = x - xoffset;
            float dy = y - yoffset;

            // Scene2d clamps this index to the last sibling, so the dragged actor is drawn above
            // the others.
            target.setZIndex(100);

            float rotation = target.getRotation();
            // Rotation is zeroed so the positionChanged call that setPosition triggers builds the
            // model from translation alone; the old value is restored afterwards.
            target.setRotation(0);

			Vector2 newPosition = new Vector2(target.getX() + dx, target.getY() + dy);
            
            // Because && binds tighter than ||, the wall flag only counts for Wall objects; a held
            // W key allows the move for any object.
            if (target.getWorldObject().isMoveable() || Gdx.input.isKeyPressed(Input.Keys.W) || target.getWorldObject() instanceof Wall && ToolController.getInstance().isALLOW_WALL_MOVE())
                target.setPosition(newPosition.x, newPosition.y);
                
            target.setRotation(rotation);
        }
        
        @Override
        public GeometryObject2D getTarget(){
            return (GeometryObject2D) super.getTarget();
        }
    }

    /**
     * One colour shared by every instance and used in place of the actor colour while the world
     * object is selected.
     */
    protected static Color selectionColor = new Color(0, 1, 0, 0.5f);


    /**
     * Maps the centred vertex space to stage space; setModel keeps inverseModel in step for hit
     * testing.
     */
    protected Matrix4 model = new Matrix4().idt();
    protected Matrix4 inverseModel = new Matrix4().idt();

    /**
     * Created lazily by the first drawAsPoly call and then shared by all instances.
     */
    private static ShapeRenderer shapeRender;
    
    public Mold2D(Mold mold){
        super();
        worldObject = mold;
        setSize(0, 0);
        setPosition(0, 0);
        
        addListener(new Mold2DEventProcessor(this));
    }
    
    public void calculateBounds() {
        final Vector3 dimension = getWorldObject().getRealWorldDimension().xyz();
        final Vector3 position = getWorldObject().getRealWorldPosition().cpy();

        // Transforming the dimension and subtracting the transformed origin removes the
        // translation, leaving only the scale and rotation part; abs follows because a flipped
        // axis gives negative extents.
        Vector3 stageSize = (dimension.mul(worldToStageTransform)).sub(new Vector3().mul(worldToStageTransform));     //  From world units to stage units!
        
        stageSize.x = Math.abs(stageSize.x);
        stageSize.y = Math.abs(stageSize.y);
        stageSize.z = Math.abs(stageSize.z);
        
        // Size is set before position, so the positionChanged triggered by setPosition sees the
        // new width and height.
        setWidth(stageSize.x);
        setHeight(stageSize.y);
                
        stageSize.scl(.5f);

        Vector3 stagePosition = position.mul(worldToStageTransform);      //  From world coordinates to stage coordinates!
        // The world position is treated as the centre, so half the size is taken off to reach the
        // lower-left corner; for a 4×6 size centred at (10,10), the corner is (8,7).
        stagePosition.sub(stageSize.x, stageSize.y, 0);
        setPosition(stagePosition.x, stagePosition.y, stagePosition.z);
    }    
    
    
    
    /**
     * Rebuilds the bounds, stage path, thickness, centred vertex ring, model translation and
     * triangles, in that order.
     */
    private void calculateMeshData() {
        // Update width and height
        calculateBounds();
        
        // First Step: Calculate Path in 2D stage coordinates
        List<Vector2> sweepingPath = getWorldObject().getPath();
        Matrix4 worldTransform = getWorldObject().getPathTransform();
        // Each path point goes through the object's path transform first, then the world-to-stage
        // transform.
        path = new ArrayList<>(sweepingPath.stream().map(v -> new Vector3(v.x, v.y, 0).mul(worldTransform).mul(worldToStageTransform)).map(v -> new Vector2(v.x, v.y)).toList());

        
        // Second Step: Calculate Material Thickness
        ArrayList<Vector2> mouldPoints = new ArrayList<>(getWorldObject().getMould().getPoints());
        
        // Move the mould points so the lower bound becomes the origin; the width of the mould is used as thickness.
        Vector2[] mouldBounds = MathUtilities.getBoundariesPlane(mouldPoints);
        mouldPoints.forEach(p -> p.sub(mouldBounds[0]));
        
        // For mould points with x from 2 to 5, the thickness is 3 before the room's X scale is
        // applied; a scale of 2 makes it 6 stage units.
        thickness = mouldBounds[1].x - mouldBounds[0].x;
        
        thickness *= RoomController.getInstance().getScaleX();
        
        // Third Step: Calculate Inner Contour with MathUtilities.
        
        // Setting winding to +1 (CCW) should get us the internal contour. If inverted we get the external contour.
        MathUtilities.setWinding(path, +1);
        // Winding has to be fixed before the offset so that the contour lands inside the path.
        ArrayList<Vector2> innerContour = MathUtilities.calculateSurfaceContour(path, thickness, false, false);
        
        ArrayList<Vector2> vertices = new ArrayList<>(path);
        
        // The inner contour is appended in reverse so the ring runs out along the path and back
        // along the inside: path A,B,C and contour a,b,c give A,B,C,c,b,a.
        for(int i = innerContour.size() - 1; i >= 0; i--){
            vertices.add(innerContour.get(i));
        }
        
        Vector2[] bounds = MathUtilities.getBoundariesPlane(vertices);
        Vector2 center = bounds[0].cpy().add(bounds[1]).scl(.5f);
        // With bounds (0,0) to (10,4), the centre is (5,2); the vertices are shifted by it and the
        // model translation below moves them back.
        vertices.forEach(v -> v.sub(center));
        
        // Runs after calculateBounds, so this translation replaces the model built there by
        // positionChanged.
        setModel(new Matrix4().setToTranslation(new Vector3(center,  0)));
        
        // Fourth Step: Perform Ear-Clipping.
        triangles = EarClipper.triangulate(vertices, new ArrayList<Vector2>());
    }
        
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // Disabled or invisible actors never report a hit.
        if (touchable && getTouchable() != Touchable.enabled) return null;
        if (!isVisible()) return null;
        
        Actor hit = null;

        final Vector2 point = new Vector2(x, y);
        // The point is taken to stage coordinates and then through the inverse model into the
        // centred vertex space that the triangles use.
        Vector3 localPoint = new Vector3(localToStageCoordinates(point), 1).mul(inverseModel);
        point.set(localPoint.x, localPoint.y);
 
        
        for(Triangle trian : triangles){
            if(trian.contains(point)){
                hit = this;
                break;
            }
        }
        
        return hit;
    }

    
    @Override
    public void draw(Batch batch, float parentAlpha) {
        // A hidden world object takes its actor off the stage instead of drawing it.
        if(!getWorldObject().isHidden()){   
            drawAsPoly(batch);
        }       
        else
            this.remove();
    }
    
    
    @Override
    public void adjustTextureAndColors(){
        setColor(.9f, .85f, .2f, 1);
    }
    
    protected void drawAsPoly(Batch batch){        
        if(shapeRender == null) 
            shapeRender = new ShapeRenderer();
        
        Color color = getColor();
        if(getWorldObject().isSelected())    // Selection Highlight!
            color = selectionColor;  
                                
        // The sprite batch is ended while the shape renderer draws and restarted afterwards for
        // the actors that follow.
        batch.end();

        shapeRender.setProjectionMatrix(batch.getProjectionMatrix());
        // The model matrix places the centred triangle vertices at their stage position.
        shapeRender.setTransformMatrix(model);

        shapeRender.begin(ShapeRenderer.ShapeType.Filled);
        shapeRender.setColor(color);

        for(Triangle tr : triangles){
            shapeRender.triangle(tr.getV0().x, tr.getV0().y, tr.getV1().x, tr.getV1().y, tr.getV2().x, tr.getV2().y);              
        }

        shapeRender.end();
        
        batch.begin();
    }
    
    @Override
    public Mold getWorldObject() {
        return (Mold) this.worldObject;
    }
    
    
       /*
            Model Matrix related stuff.
    */
    public Matrix4 getModel() { return model; }
    public void setModel(Matrix4 model) { 
        // Identical matrices are skipped, which avoids a needless inversion.
        if((model != null) && !Arrays.equals(model.getValues(), this.model.getValues())) { 
            this.model.set(model); 
            this.inverseModel.set(model.cpy().inv());
        }
    }

    
    @Override
    public void setWorldToStageTransform(Matrix4 worldToStageTransform){
        // Only a transform that actually changed triggers the full mesh rebuild.
        if(worldToStageTransform != null && !Arrays.equals(worldToStageTransform.getValues(), this.worldToStageTransform.getValues())) { 
            this.worldToStageTransform.set(worldToStageTransform);
            calculateMeshData();
        }
    }
    
    
    @Override
    protected void positionChanged(){
        // The centre is the lower-left corner plus half the size: x=10, y=20, w=4, h=6 gives
        // (12,23).
        final Vector3 center = new Vector3(getX(), getY(), 0);
        center.add(getWidth() / 2, getHeight() / 2, 0);
        
        final Matrix4 rotation = new Matrix4().setToRotation(Vector3.Z, getRotation());
        final Matrix4 translation = new Matrix4().setToTranslation(center);
        
        // Translation times rotation turns the vertices about the origin first and then moves them
        // to the centre.
        setModel(translation.mul(rotation));
    }
}
