/*
 * A scene2d rectangle that fills itself through a shared ShapeRenderer, can overlay a texture
 * stretched to its bounds, and follows the pointer when dragged with the left button. Every
 * constructor ends up in the one taking a TextureRegion, which sets the size, enables touch and
 * installs a capture listener. touchDown records the grab point, and touchDragged moves the actor
 * relative to that point.
 */
package test;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;

class RectActor extends Actor {
	private float width;
	private float height;
	private Color color;
	private ShapeRenderer shapeRenderer;
	private OrthographicCamera camera;
	private TextureRegion textureRegion;
	private boolean hasTexture=false;
	public RectActor(float width, float height, Color color, ShapeRenderer shapeRenderer,OrthographicCamera camera) {
		// Passes a null region, so hasTexture stays false and draw paints only the fill and the
		// outline.
		this(width, height, color, shapeRenderer,camera,(TextureRegion)null);
	}
	public RectActor(float width, float height, Color color, ShapeRenderer shapeRenderer,OrthographicCamera camera, Texture texture) {
		// Wraps the whole texture in a region, which draw then stretches to the actor's width and
		// height.
		this(width,height, color, shapeRenderer, camera, new TextureRegion(texture));	
	}
	public RectActor(float width, float height, Color color, ShapeRenderer shapeRenderer,OrthographicCamera camera, TextureRegion textureRegion) {
		this.width = width;
		this.height = height;
		this.color = color;
		this.shapeRenderer = shapeRenderer;
		this.camera=camera;
		// A null region leaves textureRegion and hasTexture at their defaults, and draw checks
		// both before using the batch.
		if (textureRegion!=null) {
			this.textureRegion = textureRegion;
			hasTexture=true;
		}
		setSize(width, height);
		setTouchable(Touchable.enabled);
		inputListner();
	}
	
	private void inputListner() {
		addCaptureListener(new InputListener() {
			private float dragOffsetX, dragOffsetY;
			private float cumulx,cumuly;
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Only the left button is claimed. Returning true makes scene2d send the following
				// drag events for this pointer to this listener.
				if (button == Input.Buttons.LEFT) {
					// x and y are in the actor's local coordinates, so this is the grab point
					// inside the rectangle.
					dragOffsetX = x;
					dragOffsetY = y;
					cumulx=0f;
					cumuly=0f;
					return true;
				}
				return false;
			}
			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				Vector3 world = new Vector3(x,y, 0f);
				cumulx+=world.x;
				cumuly+=world.y;
				
				// Moves the actor by the pointer's distance from the grab point. Example: grabbed
				// at local (10, 5) and dragged to local (14, 5), the actor moves 4 to the right.
				// The grab point is then under the pointer again, so the same offsets stay valid
				// for the next drag.
				RectActor.this.setPosition(RectActor.this.getX()+world.x-dragOffsetX, RectActor.this.getY()+world.y-dragOffsetY);
			}	
		});
	}
	public RectActor(float x, float y,float width, float height, Color color, ShapeRenderer shapeRenderer,OrthographicCamera camera) {
		this(width, height, color, shapeRenderer,camera);
		setPosition(x,y);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		// the batch is suspended while the shape renderer draws
		batch.end();
		Color c = getColor();
		shapeRenderer.setColor(c.r, c.g, c.b, c.a * parentAlpha);
		// The fill uses the actor's color with its alpha multiplied by parentAlpha, projected
		// through the camera's combined matrix.
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		shapeRenderer.end();
		
		if (hasTexture && textureRegion!=null) {
			batch.begin();
			float fitin=0f;
			batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
			
			batch.draw(textureRegion, getX()+fitin, getY()+fitin, getWidth()-fitin*2, getHeight()-fitin*2);
			// Resets the tint so that later batch draws are not coloured by this actor.
			batch.setColor(Color.WHITE);
			batch.end();
		}
		 
		// The outline reuses the projection set above and is drawn in black with zero alpha.
		shapeRenderer.setColor(0f,0f,0f,0f);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		shapeRenderer.end();
		
		// The stage expects the batch to still be begun when draw returns.
		batch.begin();
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		if (!touchable) return null;
		
		// Adding the position to the local x and y and comparing against the bounds amounts to
		// checking 0 <= x <= width and 0 <= y <= height, edges included. Example: with width 50, a
		// local x of 60 returns null.
		float absx=x+getX();
		float absy=y+getY();
		Vector3 world = new Vector3(absx,absy, 0f);
		
		if (world.x >= getX() && (world.x <= getX() + getWidth())) {
			if (world.y >= getY() && (world.y <= getY() + getHeight())) {
				return this;
			}
		}
		return null;
	}
}
