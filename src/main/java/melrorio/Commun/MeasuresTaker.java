/*
 * Interactive distance-measuring overlay on a scene2d stage. A listener adds clicked points to a
 * growing trajectory buffer. Near the cursor it snaps to, or aligns with, reference points and
 * points already placed. Each draw renders finished measures, the current trajectory, a red
 * rubber-band segment, yellow crosses and blue alignment guides, then writes segment lengths as
 * text. Enter stores the trajectory as a finished measure and restarts, and Escape ends the tool.
 * begin must run after the actor is on a stage, since it reads the stage camera and sets keyboard
 * focus.
 */
package melrorio.Commun;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

import dressing.handlers.gdx.ToolControlHandler;

import melrorio.assets.AssetFont;
import melrorio.assets.DrawingHelper;
import melrorio.scene2d.FullScreenActor;
import melrorio.ui.CursorProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class MeasuresTaker extends FullScreenActor
{
	/**
	 * Buffer whose first index entries are the points of the measure in progress; slots from index
	 * on are unused.
	 */
	private Vector2[] trajectory;
	/**
	 * Finished measures, each an exact-length copy made on Enter; begin does not clear this list.
	 */
	private ArrayList<Vector2[]> measures = new ArrayList<>();
	private int index;
	private int capacity = 4;
	private ShapeRenderer shapeRenderer;
	private static MeasuresTaker instance;
	private Matrix4 stageToWorldTransform;
	private Vector2 tmpLocation;
	private boolean draw = false;

	/**
	 * Shown lengths are 1000 * distance / scale, so with 10000 a segment of 2500 units is labelled
	 * 250.
	 */
	private float scale = 10000;

	private List<Vector2> referencePoints;
	private Vector2 hRefPnt;
	private Vector2 vRefPnt;
	/**
	 * Reference point within 10 pixels of the cursor, used as the snap target on click.
	 */
	private Vector2 mouseOver;

	private Vector2 mouseLocation = new Vector2();

	public MeasuresTaker()
	{
		shapeRenderer = new ShapeRenderer();
		addListener(new MeasureTakerEventProcessor());
	}

	/**
	 * Lazily creates one shared instance on first call; the constructor is still public.
	 */
	public static MeasuresTaker getInstance()
	{
		if (instance == null)
		{
			instance = new MeasuresTaker();
		}

		return instance;
	}

	@Override public void draw(Batch batch, float parentAlpha)
	{
		// Nothing is drawn between end and the next begin.
		if (!draw) return;
		// Flushes sprites already queued in the batch so they are drawn before the shapes.
		batch.flush();
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.setColor(Color.GREEN);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

		for (Vector2[] measure : measures)
		{
			drawMeasure(measure);
		}

		float pixel = getPixelWidth();
		//		draw points
		for (int i = 0; i < index; i++)
		{
			shapeRenderer.circle(trajectory[i].x, trajectory[i].y, pixel * 3);
			if (index > i + 1)
			{
				shapeRenderer.rectLine(trajectory[i], trajectory[i + 1], pixel * 3);
			}
		}
		//		draw temporary measure
		if (tmpLocation != null)
		{
			shapeRenderer.setColor(Color.RED);
			shapeRenderer.rectLine(trajectory[index - 1], tmpLocation, pixel * 2);
		}

		//		draw alignment reference points
		if (referencePoints != null)

		{
			shapeRenderer.setColor(Color.YELLOW);
			// Diagonal offset of 5 pixels; the two lines below form an X through each reference
			// point.
			Vector2 tmp = new Vector2(pixel, pixel).scl(5);
			for (Vector2 point : referencePoints)
			{
				shapeRenderer.rectLine(point.cpy().add(tmp.cpy().scl(1, 1)), point.cpy().add(tmp.cpy().scl(-1, -1)), 2 * pixel);
				shapeRenderer.rectLine(point.cpy().add(tmp.cpy().scl(-1, 1)), point.cpy().add(tmp.cpy().scl(1, -1)), 2 * pixel);
			}
		}

		shapeRenderer.setColor(Color.BLUE);
		if (mouseOver != null)
		{
			shapeRenderer.circle(mouseOver.x, mouseOver.y, 6 * pixel);
		}

		if (hRefPnt != null)
		{
			Vector2 tmpPoint = alignPoint(mouseLocation);
			DrawingHelper.drawCutLine(tmpPoint, hRefPnt, batch, Color.BLUE, pixel, 12 * pixel, 4 * pixel);
		}
		if (vRefPnt != null)
		{
			Vector2 tmpPoint = alignPoint(mouseLocation);
			DrawingHelper.drawCutLine(tmpPoint, vRefPnt, batch, Color.BLUE, pixel, 12 * pixel, 4 * pixel);
		}

		// The shape renderer is ended before the labels are drawn, since the text goes through the
		// batch.
		shapeRenderer.end();

		drawQuotations(batch);
	}

	public void drawMeasure(Vector2[] measure)
	{
		float pixel = getPixelWidth();
		shapeRenderer.setColor(Color.GREEN);
		for (int i = 0; i < measure.length; i++)
		{
			shapeRenderer.circle(measure[i].x, measure[i].y, pixel * 3);
			if (measure.length > i + 1)
			{
				shapeRenderer.rectLine(measure[i], measure[i + 1], pixel * 1);

			}
		}
	}

	/**
	 * Labels each segment at its midpoint. For (0,0) to (3000,4000) the distance is 5000, which
	 * gives 0.5 and the label "500". Fewer than two points draws nothing.
	 */
	public void drawMeasureQuotation(Batch batch, Vector2[] measure)
	{
		if (measure.length < 2) return;

		for (int i = 0; i < measure.length - 1; i++)
		{
			Vector2 current = measure[i];
			Vector2 next = measure[i + 1];
			Vector2 center = current.cpy().add(next).scl(0.5f);

			float length = next.dst(current) / scale;
			AssetFont.getInstance().getSmallFont().drawTransformed(batch, String.format("%d", Math.round(1000 * length)), center.x, center.y, getPixelWidth() * 24, 0, 0, 0, Color.BLACK);
		}
	}

	private void drawQuotations(Batch batch)
	{
		for (Vector2[] measure : measures)
		{
			drawMeasureQuotation(batch, measure);
		}

		// Labels for the trajectory need at least two placed points.
		if (index < 2) return;

		for (int i = 0; i < index - 1; i++)
		{
			Vector2 current = trajectory[i];
			Vector2 next = trajectory[i + 1];
			Vector2 center = current.cpy().add(next).scl(0.5f);

			float length = next.dst(current) / scale;
			AssetFont.getInstance().getSmallFont().drawTransformed(batch, String.format("%d", Math.round(1000 * length)), center.x, center.y, getPixelWidth() * 24, 0, 0, 0, Color.BLACK);
		}
	}

	/**
	 * Returns a copy that takes x from hRefPnt and y from vRefPnt where set. For example, cursor
	 * (12,40) with hRefPnt (10,0) gives (10,40).
	 */
	private Vector2 alignPoint(Vector2 point)
	{
		if (vRefPnt == null && hRefPnt == null)
		{
			return point.cpy();
		}

		Vector2 aligned = new Vector2(point);

		if (hRefPnt != null)
		{
			aligned.x = hRefPnt.x;
		}

		if (vRefPnt != null)
		{
			aligned.y = vRefPnt.y;
		}

		return aligned;
	}

	/**
	 * Starts an empty measure in a 4-slot buffer and keeps earlier measures. Enter also calls it
	 * to start the next measure.
	 */
	public void begin()
	{
		camera = (OrthographicCamera) getStage().getCamera();
		onCameraChanged();

		index = 0;
		capacity = 4;
		trajectory = new Vector2[capacity];
		tmpLocation = null;
		draw = true;
		hRefPnt = null;
		vRefPnt = null;
		getStage().setKeyboardFocus(this);
	}

	/**
	 * Hides and detaches the actor; the trajectory is only cleared by the next begin.
	 */
	public void end()
	{
		draw = false;
		CursorProvider.getInstance().setDefault();
		remove();
	}

	/**
	 * Grows the buffer when it is full: the fifth point raises capacity from 4 to 8. The given
	 * vector is stored as is, so callers pass copies.
	 */
	public void appendPoint(Vector2 location)
	{
		if (index > capacity - 1)
		{
			extend();
		}
		trajectory[index++] = location;
	}

	private void extend()
	{
		capacity *= 2;
		Vector2[] newBuffer = new Vector2[capacity];
		for (int i = 0; i < index; i++)
		{
			newBuffer[i] = trajectory[i];
		}

		trajectory = newBuffer;

	}

	/**
	 * Ignored until a first point exists, so the rubber band always has an anchor. The vector is
	 * kept by reference, and mouseMoved passes the shared mouseLocation, so the segment follows
	 * later mouse updates.
	 */
	public void setTmpLocation(Vector2 location)
	{
		if (index > 0)
		{
			tmpLocation = location;
		}
	}

	public void setReferencePoints(List<Vector2> referencePoints)
	{
		this.referencePoints = referencePoints;

	}

	/**
	 * Candidates are the reference points plus the placed points. The scan separately keeps the
	 * point with the smallest |dx| and the one with the smallest |dy|, breaking near-ties (under
	 * 1e-6) by straight-line distance. A guide is kept only within 20 pixels. A snap target needs
	 * 10 pixels; if both qualify, the nearer one wins.
	 */
	private void findReferencePoint()
	{
		hRefPnt = null;
		vRefPnt = null;
		mouseOver = null;
		float closestDstX = Float.MAX_VALUE;
		float closestDstY = Float.MAX_VALUE;
		Vector2 closestPointX = null;
		Vector2 closestPointY = null;

		// Works on a copy so the caller's reference list is not changed by adding trajectory
		// points.
		ArrayList<Vector2> copy = referencePoints == null ? new ArrayList<>() : new ArrayList<>(referencePoints);

		for (int i = 0; i < index; i++)
		{
			copy.add(trajectory[i]);
		}

		for (Vector2 point : copy)
		{

			Vector2 translation = point.cpy().sub(mouseLocation);
			float dstX = Math.abs(translation.x);
			float dstY = Math.abs(translation.y);

			if (Math.abs(dstX - closestDstX) < 1e-6f)
			{
				if (point.dst(mouseLocation) < closestPointX.dst(mouseLocation))
				{
					closestDstX = dstX;
					closestPointX = point;
				}
			}
			else if (dstX < closestDstX)
			{
				closestDstX = dstX;
				closestPointX = point;
			}

			if (Math.abs(dstY - closestDstY) < 1e-6f)
			{
				if (point.dst(mouseLocation) < closestPointY.dst(mouseLocation))
				{
					closestDstY = dstY;
					closestPointY = point;
				}
			}
			else if (dstY < closestDstY)
			{
				closestDstY = dstY;
				closestPointY = point;
			}

		}

		if (closestDstX < 20 * getPixelWidth())
		{
			hRefPnt = closestPointX;
			if (hRefPnt.dst(mouseLocation) < 10 * getPixelWidth())
			{
				mouseOver = hRefPnt;
			}

		}
		if (closestDstY < 20 * getPixelWidth())
		{
			vRefPnt = closestPointY;

			if (vRefPnt.dst(mouseLocation) < 10 * getPixelWidth())
			{
				if (mouseOver == null)
				{mouseOver = vRefPnt;}
				else
				{
					mouseOver = mouseOver.dst(mouseLocation) < vRefPnt.dst(mouseLocation) ? mouseOver : vRefPnt;
				}
			}
		}
	}

	/**
	 * selectedIndex of -1 means no placed point is selected; touchDown and mouseMoved only add
	 * points or move the rubber band in that state.
	 */
	class MeasureTakerEventProcessor extends InputListener
	{
		int selectedIndex = -1;

		/**
		 * Picks the nearest placed point within 0.01 * scale (100 units at the default scale) and
		 * reports whether one was found.
		 */
		public boolean selectAt(Vector2 location)
		{
			selectedIndex = -1;
			float closestDst = Float.MAX_VALUE;
			float thresh = 0.01f * scale;
			for (int i = 0; i < index; i++)
			{
				float dst = location.dst(trajectory[i]);
				if (dst < thresh && dst < closestDst)
				{
					closestDst = dst;
					selectedIndex = i;
				}
			}

			if (selectedIndex >= 0)
			{
				return true;
			}

			return false;
		}

		@Override public boolean handle(Event e)
		{
			return super.handle(e);
		}

		/**
		 * Order of choice: with left Shift held, the raw cursor; otherwise the snap target;
		 * otherwise the aligned cursor. Each is copied so later mouse updates cannot move placed
		 * points. Returning true keeps this listener receiving the touch.
		 */
		@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
		{
			if (selectedIndex < 0)
			{
				Vector2 point = null;
				if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT))
				{
					point = mouseLocation.cpy();
				}
				else if (mouseOver != null)
				{
					point = mouseOver.cpy();
				}
				else
				{
					point = alignPoint(mouseLocation);
				}

				appendPoint(point);
			}

			return true;
		}

		@Override public void touchDragged(InputEvent event, float x, float y, int pointer)
		{

			super.touchDragged(event, x, y, pointer);
		}

		@Override public boolean mouseMoved(InputEvent event, float x, float y)
		{
			// Event coordinates are actor-local; points are stored in stage coordinates, the space
			// the renderer draws in.
			mouseLocation.set(localToStageCoordinates(new Vector2(x, y)));
			findReferencePoint();

			if (mouseOver != null)
			{
				CursorProvider.getInstance().useHand();
			}
			else
			{
				CursorProvider.getInstance().useRuler();
			}

			if (selectedIndex < 0)
			{
				setTmpLocation(mouseLocation);
			}

			return true;
		}

		@Override public boolean keyUp(InputEvent event, int keycode)
		{

			// After ending, the switch back to selection runs later on the SWT display thread
			// through asyncExec.
			if (keycode == Input.Keys.ESCAPE)
			{
				end();
				Display.getDefault().asyncExec(() -> ToolControlHandler.getInstance().triggerSelectObject());
				return true;
			}

			// Copies exactly index points into a new finished measure, then restarts with begin.
			// An empty trajectory adds nothing, but the key is still consumed.
			if (keycode == Input.Keys.ENTER)
			{

				if (index > 0)
				{
					Vector2[] points = new Vector2[index];
					for (int i = 0; i < index; i++)
					{
						points[i] = trajectory[i];
					}

					measures.add(points);

					if (shapeRenderer.isDrawing())
					{
						shapeRenderer.end();
					}

					begin();
					return true;
				}

				return true;
			}

			return false;

		}

	}
}
