/*
 * Draws four dashed dimension lines from a selected 2D object to the left, right, top and bottom
 * borders of a surface and labels each with its distance. Clicking a line lets the user type a new
 * distance that moves the object. Each draw maps the selection's first element through the
 * SurfaceController to an Object2D and recomputes the lines only when the object's size, position
 * or on-screen projection changed. Mouse movement picks the line whose midpoint is nearest the
 * cursor, and a left click opens a digits-only window. While that window is open, touches are
 * swallowed and hover is ignored. The controller must be set before drawing, because the anchor
 * and move code read the surface from it.
 */
package melrorio.screens.wall;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import dressing.mathutils.Edge;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.GroupSelection;
import melrorio.assets.AssetFont;
import melrorio.assets.AssetsTextures;
import melrorio.assets.DrawingHelper;
import melrorio.object3d.Object2D;
import melrorio.object3d.WorldObject;
import melrorio.scene2d.FullScreenActor;
import melrorio.scenes.Scene;
import melrorio.ui.CursorProvider;

public class OnSurfacePositioner extends FullScreenActor {
	private static final String TAG = OnSurfacePositioner.class.getName();

	/**
	 * Each edge runs from a point on the surface border (V0) to the midpoint of the facing side of
	 * the subject (V1), both in this actor's stage coordinates.
	 */
	private Edge leftAnchor, rightAnchor, topAnchor, bottomAnchor;
	/**
	 * Distances in the subject's own coordinates, measured before projection so zoom does not
	 * change them; they are shown as value times 0.1, rounded.
	 */
	private float leftValue, rightValue, topValue, bottomValue;

	private Window anchorWindow;
	private Edge selectedAnchor;
	private float selectedValue;

	private static OnSurfacePositioner positioner = new OnSurfacePositioner();
	TextField tf;

	private Object2D subject;

	private InputListener inputListener;

	/**
	 * These cached values let calculateAnchors skip work when nothing moved; setting any of them
	 * to null forces a recompute.
	 */
	private Vector2 lastKonwnPosition;

	private Vector2 lastKnowSize;
	private Vector2 lastProjectedMin, lastProjectedMax;
	/**
	 * Set when the anchor window opens and cleared only by its OK handler.
	 */
	private boolean waitUserInput = false;
	
	private SurfaceController controller ;

	private OnSurfacePositioner() {

		this.leftAnchor = new Edge();
		this.rightAnchor = new Edge();
		this.topAnchor = new Edge();
		this.bottomAnchor = new Edge();

		createInputListener();
		this.setZIndex(Integer.MAX_VALUE);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		// A hit needs the point within 20 pixel widths of an anchor midpoint, so clicks elsewhere
		// fall through to actors below; this is wider than the 10 used for hover selection.
		if (subject == null)
			return null;

		Vector2 screenPoint = new Vector2(x, y);

		Vector2 p = localToStageCoordinates(screenPoint);
		float dstT = p.dst(topAnchor.getMiddle());
		float dstL = p.dst(leftAnchor.getMiddle());
		float dstB = p.dst(bottomAnchor.getMiddle());
		float dstR = p.dst(rightAnchor.getMiddle());

		if (Math.min(Math.min(dstR, dstB), Math.min(dstT, dstL)) < 20
				* getPixelWidth())
			return this;

		return null;
	}

	public void begin() {
		onCameraChanged();
	}

	private void createInputListener() {
		inputListener = new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {

				 // Returning true while the window is open consumes the touch, so nothing beneath
				 // reacts.
				 if (waitUserInput)
					 return true;

				if (subject == null)
					return false;

				Vector2 screenPoint = new Vector2(x, y);
				boolean hit = false;
				if (button == Buttons.LEFT) {

					// selectedAnchor comes from the last mouseMoved. The window is built on first
					// use, which fills its field itself, and later uses refill the existing field.
					if (selectedAnchor != null) {
						if (anchorWindow == null)
							createAnchorWindow();
						else {
							String v = String.valueOf(Math
									.round(selectedValue * .1f));
							tf.setText(v);
						}

						// The window is re-added on each click because the OK handler removes it
						// from the stage.
						getStage().addActor(anchorWindow);
						anchorWindow.setPosition(screenPoint.x, screenPoint.y);
						anchorWindow.setScale(getPixelWidth());
						anchorWindow.setVisible(true);

						// Keyboard focus goes to the field so typed digits land there without
						// another click.
						getStage().setKeyboardFocus(tf);
						waitUserInput = true;
						
						CursorProvider.getInstance().setDefault();
						hit = true;

					} else
						hit = selectedAnchor != null;

				}
				return hit;
			}

			@Override
			public boolean mouseMoved(InputEvent event, float x, float y) {

				if (waitUserInput)
					return false;

				// The stage-space cursor is kept for detectSelectedAnchor; returning false lets
				// other listeners still see the move.
				Vector2 stagePoint = localToStageCoordinates(new Vector2(x, y));
				mouseLocation.set(stagePoint);
				detectSelectedAnchor();
				return false;
			}

		};

		this.addListener(inputListener);
	}

	public void calculateAnchors() {

		// The subject may live on a different stage than this actor, so its stage is needed to
		// project points across.
		if (subject == null || subject.getStage() == null)
			return;

		Vector2 currentKnownSize = new Vector2(subject.getWidth(),
				subject.getHeight());

		Vector2 currentKnownPosition = new Vector2(subject.getX(),
				subject.getY());

		boolean sizeChanged = lastKnowSize == null
				|| !currentKnownSize.epsilonEquals(lastKnowSize);

		boolean positionChanged = lastKonwnPosition == null
				|| !currentKnownPosition.epsilonEquals(lastKonwnPosition);

		Stage actorStage = subject.getStage();

		// The subject's projected corners catch a camera pan or zoom on either stage even when the
		// subject itself did not move.
		Vector2 projectedMin = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(new Vector2(subject.getX(), subject.getY())));
		Vector2 projectedMax = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(new Vector2(subject.getX()
						+ subject.getWidth(), subject.getY() + subject.getHeight())));
		boolean viewChanged = lastProjectedMin == null
				|| !projectedMin.epsilonEquals(lastProjectedMin)
				|| !projectedMax.epsilonEquals(lastProjectedMax);

		if (!sizeChanged && !positionChanged && !viewChanged)
			return;

		// For a subject at (100,50) sized 200x80, the side midpoints are top (200,130), left
		// (100,90), bottom (200,50) and right (300,90).
		Vector2 topFromSubject = new Vector2(subject.getX()
				+ subject.getWidth() / 2f, subject.getY() + subject.getHeight());

		Vector2 leftFromSubject = new Vector2(subject.getX(), subject.getY()
				+ subject.getHeight() / 2f);

		Vector2 botFromSubject = new Vector2(subject.getX() + subject.getWidth()
				/ 2f, subject.getY());

		Vector2 rightFromSubject = new Vector2(subject.getX()
				+ subject.getWidth(), subject.getY() + subject.getHeight()
				/ 2f);

		float surfaceHeight = controller.getSurface().getHeight();
		float surfaceLength = controller.getSurface().getLength();

		// The border points take the surface as spanning 0 to length in x and 0 to height in y.
		// With length 1000 and height 500, the example gives top 370, left 100, bottom 50 and
		// right 700.
		Vector2 topAnchorLocal = new Vector2(topFromSubject.x, surfaceHeight);
		Vector2 leftAnchorLocal = new Vector2(0, leftFromSubject.y);
		Vector2 bottomAnchorLocal = new Vector2(botFromSubject.x, 0);
		Vector2 rightAnchorLocal = new Vector2(surfaceLength,
				rightFromSubject.y);

		this.leftValue = leftAnchorLocal.dst(leftFromSubject);
		this.rightValue = rightAnchorLocal.dst(rightFromSubject);
		this.topValue = topAnchorLocal.dst(topFromSubject);
		this.bottomValue = bottomAnchorLocal.dst(botFromSubject);

		// project the points from the subject's stage into this actor's stage
		topAnchorLocal = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(topAnchorLocal));

		leftAnchorLocal = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(leftAnchorLocal));

		bottomAnchorLocal = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(bottomAnchorLocal));

		rightAnchorLocal = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(rightAnchorLocal));

		topFromSubject = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(topFromSubject));

		leftFromSubject = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(leftFromSubject));

		botFromSubject = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(botFromSubject));

		rightFromSubject = getStage().screenToStageCoordinates(
				actorStage.stageToScreenCoordinates(rightFromSubject));

		// Only the projected points are stored in the edges; the distances stay in surface units.
		leftAnchor.setV0(leftAnchorLocal);
		leftAnchor.setV1(leftFromSubject);

		bottomAnchor.setV0(bottomAnchorLocal);
		bottomAnchor.setV1(botFromSubject);

		rightAnchor.setV0(rightAnchorLocal);
		rightAnchor.setV1(rightFromSubject);

		topAnchor.setV0(topAnchorLocal);
		topAnchor.setV1(topFromSubject);

		// The cache is updated only after a full recompute, so an early return keeps the previous
		// edges.
		lastKnowSize = currentKnownSize;
		lastKonwnPosition = currentKnownPosition;
		lastProjectedMin = projectedMin;
		lastProjectedMax = projectedMax;

	}

	@Override
	public void draw(Batch batch, float parentAlpha) {

		// Querying each frame keeps the subject in step with the current selection and recomputes
		// the edges when needed.
		querySubject();

		if (subject == null)
			return;

		Color color = Color.BLACK;

		float pixelWidth = getPixelWidth();

		DrawingHelper.drawCutLine(leftAnchor.getV0(), leftAnchor.getV1(),
				batch, Color.BLUE, pixelWidth, pixelWidth * 6, pixelWidth * 3);

		DrawingHelper.drawCutLine(bottomAnchor.getV0(), bottomAnchor.getV1(),
				batch, Color.BLUE, pixelWidth, pixelWidth * 6, pixelWidth * 3);

		DrawingHelper.drawCutLine(rightAnchor.getV0(), rightAnchor.getV1(),
				batch, Color.BLUE, pixelWidth, pixelWidth * 6, pixelWidth * 3);

		DrawingHelper.drawCutLine(topAnchor.getV0(), topAnchor.getV1(), batch,
				Color.BLUE, pixelWidth, pixelWidth * 6, pixelWidth * 3);

		// The label shows the value times 0.1, rounded, so a distance of 100 displays "10".
		String strValue = String.valueOf(Math.round(leftValue * .1f));

		AssetFont.getInstance().getSmallFont()
				.drawTransformed(batch, strValue, leftAnchor.getMiddle().x, leftAnchor.getMiddle().y,
								 pixelWidth * 24, 0, 0, 0,
								 color);

		strValue = String.valueOf(Math.round(bottomValue * .1f));
		AssetFont.getInstance().getSmallFont()
				.drawTransformed(batch, strValue, bottomAnchor.getMiddle().x, bottomAnchor.getMiddle().y,
								 pixelWidth * 24, 0, 0, 0, color);

		strValue = String.valueOf(Math.round(rightValue * .1f));
		AssetFont.getInstance().getSmallFont()
				.drawTransformed(batch, strValue, rightAnchor.getMiddle().x, rightAnchor.getMiddle().y,
								 pixelWidth * 24, 0, 0, 0, color);

		strValue = String.valueOf(Math.round(topValue * .1f));
		AssetFont.getInstance().getSmallFont()
				.drawTransformed(batch, strValue, topAnchor.getMiddle().x, topAnchor.getMiddle().y,
								 pixelWidth * 24, 0, 0, 0, color);

		// The hovered anchor is overdrawn in red at twice the line width.
		if (selectedAnchor != null) {

			DrawingHelper.drawLine(selectedAnchor.getV0(),
					selectedAnchor.getV1(), batch, Color.RED, 2 * pixelWidth);
		}
	}

	public void querySubject() {
		WorldObject e = GroupSelection.getInstance().getFirstElement();
		if (e != null) {
			Object2D newSubject = controller.getObject(e);
			// A new subject clears the size cache so calculateAnchors cannot skip it.
			if (subject != newSubject) {
				subject = newSubject;
				lastKnowSize = null;
			}
			calculateAnchors();
		} else {
			subject = null;
			lastKonwnPosition = null;
			lastKnowSize = null;
		}
	}

	public void moveSubject(float value) {
		if (subject == null)
			return;

		// The input is first multiplied by the surface scale. Then left and bottom set x or y
		// directly. Right and top place the far side at that distance from the border: with length
		// 1000, width 200 and value 300, x becomes 500, leaving the right edge 300 from the
		// border.
		value *= this.controller.getSurface().getScale();

		if (selectedAnchor == leftAnchor)
			subject.setX(value);

		if (selectedAnchor == rightAnchor)
			subject.setX(controller.getSurface().getLength()
					- subject.getWidth() - value);

		if (selectedAnchor == topAnchor)
			subject.setY(controller.getSurface().getHeight()
					- subject.getHeight() - value);

		if (selectedAnchor == bottomAnchor)
			subject.setY(value);
		
		// For constrained objects, the new origin is lifted to 3D with z 0 and moved into world
		// space by the surface-to-world transform. It is then registered with the scene. This cast
		// requires the game's current screen to be an AbstractScreen whose controller is a
		// SurfaceController.
		if(subject.getWorldObject().isConstraint()){
			SurfaceController dc = ((SurfaceController) ((AbstractScreen)Scene.game
					.getScreen()).getController());
			Vector3 origin = new Vector3(subject.getAbsoluteOrigin(), 0);
			origin.mul(dc.getSurface().getSurfaceToWorldTransform());
			subject.getWorldObject().getScene()
					.addConstraint(subject.getWorldObject(), origin);
		}
	}
	
	private final Vector2 mouseLocation = new Vector2();
	
	public void detectSelectedAnchor() {
		
		querySubject();
		if (subject == null){
			return;
		}

		// The anchor is cleared first, so a miss leaves nothing selected.
		selectedAnchor = null;

		float dstTop = mouseLocation.dst(topAnchor.getMiddle());
		float dstLeft = mouseLocation.dst(leftAnchor.getMiddle());
		float dstBottom = mouseLocation.dst(bottomAnchor.getMiddle());
		float dstRight = mouseLocation.dst(rightAnchor.getMiddle());

		float min = Math.min(dstTop, dstLeft);
		min = Math.min(min, dstBottom);
		min = Math.min(min, dstRight);

		if (min < 10 * getPixelWidth()) {
			// On ties the order is top, bottom, left, then right.
			if (min == dstTop) {
				selectedAnchor = topAnchor;
				selectedValue = topValue;
			} else if (min == dstBottom) {
				selectedAnchor = bottomAnchor;
				selectedValue = bottomValue;
			} else if (min == dstLeft) {
				selectedAnchor = leftAnchor;
				selectedValue = leftValue;
			} else {
				selectedAnchor = rightAnchor;
				selectedValue = rightValue;
			}
			
			CursorProvider.getInstance().useHand();
		} else {
			selectedAnchor = null;
			CursorProvider.getInstance().setDefault();
		}

	}

	public Object2D getSubject() {
		return subject;
	}

	public void setSubject(Object2D subject) {

		// Passing the current subject is a no-op; any other subject clears the size cache and
		// recomputes at once.
		if (subject == this.subject)
			return;

		this.subject = subject;
		lastKnowSize = null;

		calculateAnchors();
	}

	public static OnSurfacePositioner getPositioner() {
		return positioner;
	}

	private void createAnchorWindow() {

		anchorWindow = new Window("",
				AssetsTextures.getInstance().getSkin());
		
		anchorWindow.setSize(200, 150);
		

		tf =  new TextField("", AssetsTextures.getInstance().getSkin());
		// Only digits are accepted, so no sign or decimal point can be typed; an empty field makes
		// Float.valueOf throw, which the OK handler catches.
		tf.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
		
		
		if(selectedAnchor != null){
			String v = String.valueOf(Math.round(selectedValue * .1f));
			tf.setText(v);
		}
		
		TextButton tb =  new TextButton("OK", AssetsTextures.getInstance().getSkin());
		
		tb.addListener(new ChangeListener() {
			
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				
				try {
					String value = tf.getText();
					// The typed number is multiplied by 0.001 before moveSubject applies the
					// surface scale, so "300" arrives as 0.3.
					moveSubject(Float.valueOf(value) * .001f);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Whether parsing or moving succeeded or not, the window is hidden, emptied
					// and removed, and input waiting ends so hover and clicks work again.
					anchorWindow.setVisible(false);
					tf.setText("");
					anchorWindow.remove();
					waitUserInput = false;
					
				}
			
			}
		});
		
		Table content = new Table();
		content.add(tf);
		content.row();
		content.add(tb);
		
		
		anchorWindow.add(content);

		anchorWindow.setVisible(true);

		// touchDown adds the window again; in scene2d that only moves an already-added actor to
		// the top of the stage.
		getStage().addActor(anchorWindow);
	}

	public SurfaceController getController() {
		return controller;
	}

	public void setController(SurfaceController controller) {
		this.controller = controller;
	}


}
