/*
 * Exercises the 2D plan tools on libGDX's headless backend, so no window is opened: measures,
 * altitude sorting, the selection filter, cabinet dimension texts, ctrl-click selection and wall
 * edges. headless() installs the global Gdx application and Scene.game only when they are missing.
 * The tests share the GroupSelection singleton and the global Gdx.input, so tests that change them
 * clear or restore them in finally blocks.
 */
package melrorio.plantools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Array;

import melrorio.Commun.AltitudeSorter;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.Measure;
import melrorio.Commun.SelectionFilter;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.ModeledObject;
import melrorio.object3d.Object2D;
import melrorio.object3d.Object2DEventProcessor;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.quotation.Quotation;
import melrorio.scenes.Scene;

import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Polygon;

import dressing.mathutils.Edge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the 2D plan tools through the program's own classes, on libGDX's headless backend */
class PlanToolsTest {

	@BeforeAll
	static void headless() {
		// Gdx.app is global to the JVM, so an application already made by another test class is
		// kept.
		if (com.badlogic.gdx.Gdx.app == null) {
			new HeadlessApplication(new ApplicationAdapter() {
			});
		}
		if (Scene.game == null) {
			Scene.game = new Game() {
				@Override
				public void create() {
				}
			};
		}
	}

	/**
	 * Sets the position's y to the object's centre; for example, altitude 1.4 and height 0.7 give
	 * y = 1.75 with the bottom at 1.4.
	 */
	private static WorldObject placed(WorldObject object, float altitude, float height) {
		object.setRealWorldPosition(new Vector3(1, altitude + height / 2, 1));
		object.setRealWorldDimension(new Vector3(0.6f, height, 0.58f));
		return object;
	}

	@Test
	void aMeasureBetweenTwoWallPointsGivesTheirDistance() {
		// A 3-4-5 triangle: from (0,0) to (3,4) the distance is 5, and from (0,0) to (3,0) it is
		// 3.
		Polygon border = new Polygon(new Vector2(0, 0), new Vector2(3, 0), new Vector2(3, 4));
		Wall wall = new Wall(new CompoundObject(new CompoundShape(border), null), 2.5f, 0.2f, null);
		ArrayList<Vector2> points = wall.getPerimeter().getVertices();
		Measure measure = new Measure();
		measure.getLineSegment().setStart(points.get(0).x, points.get(0).y);
		measure.getLineSegment().setEnd(points.get(2).x, points.get(2).y);
		assertEquals(5f, measure.getLineSegment().getLength(), 1e-5f);

		// the measure handed to the window stays as it was when the tool goes on
		Measure taken = measure.copy();
		measure.getLineSegment().setEnd(points.get(1).x, points.get(1).y);
		assertEquals(5f, taken.getLineSegment().getLength(), 1e-5f);
		assertEquals(3f, measure.getLineSegment().getLength(), 1e-5f);
	}

	@Test
	void theAltitudeSorterDrawsOverlappingObjectsFromTheLowestUp() {
		// Centres are 1.75 for the wall cabinet, 1.05 for the column and 0.36 for the base
		// cabinet. The expected order is base cabinet, column, wall cabinet, with the plain Actor,
		// which is not an Object2D, last.
		Object2D wallCabinet = new Object2D(placed(new WorldObject(), 1.4f, 0.7f));
		Object2D column = new Object2D(placed(new WorldObject(), 0f, 2.1f));
		Object2D baseCabinet = new Object2D(placed(new WorldObject(), 0f, 0.72f));
		Actor tool = new Actor();
		Array<Actor> actors = new Array<>(new Actor[] { tool, wallCabinet, column, baseCabinet });

		actors.sort(AltitudeSorter.getSorter());

		assertEquals(baseCabinet, actors.get(0));
		assertEquals(column, actors.get(1));
		assertEquals(wallCabinet, actors.get(2));
		assertEquals(tool, actors.get(3));
	}

	@Test
	void aSelectionFilterKeepsOnlyTheChosenFamily() {
		GroupSelection selection = GroupSelection.getInstance();
		SelectionFilter filter = selection.getSelectionFilter();
		KitchenElement cabinet = new KitchenElement();
		ModeledObject modeled = new ModeledObject();
		selection.clearSelection();
		selection.addObject(cabinet);
		selection.addObject(modeled);

		// Turning the modeled family off must drop the modeled object already selected, and
		// toggling it afterwards must not add it. The bit is switched back on and the selection is
		// cleared in finally, because the singleton outlives this test.
		filter.inactive(SelectionFilter.MODELED_BIT);
		try {
			assertEquals(1, selection.getSelection().size());
			assertTrue(selection.getSelection().contains(cabinet));
			assertFalse(modeled.isSelected());
			selection.toggleSelection(modeled);
			assertFalse(selection.getSelection().contains(modeled));
		} finally {
			filter.active(SelectionFilter.MODELED_BIT);
			selection.clearSelection();
		}
	}

	@Test
	void theDimensionsOfACabinetShowItsWidthAndDepth() {
		KitchenElement cabinet = (KitchenElement) placed(new KitchenElement(), 0f, 0.72f);
		Object2D plan = new Object2D(cabinet);
		// The expected texts 600 and 580 match both the size given here and the 0.6 by 0.58 m
		// dimensions set by placed.
		plan.setSize(600, 580);

		List<String> texts = plan.getQuotations().stream().map(Quotation::getText).collect(Collectors.toList());

		assertTrue(texts.contains("600"), texts.toString());
		assertTrue(texts.contains("580"), texts.toString());
	}

	@Test
	void aCtrlClickAddsACabinetNeverClickedToTheSelection() {
		// The first cabinet is selected directly; the second is wrapped in an Object2D and given a
		// parent Group, and its first listener receives the click.
		WorldObject first = placed(new KitchenElement(), 0f, 0.72f);
		Object2D second = new Object2D(placed(new KitchenElement(), 0f, 0.72f));
		new Group().addActor(second);
		Object2DEventProcessor ctrlClick = (Object2DEventProcessor) second.getListeners().first();
		Input keyboard = Gdx.input;
		GroupSelection.getInstance().clearSelection();
		GroupSelection.getInstance().toggleSelection(first);
		try {
			// Reports only the left Control key as pressed, so the click must add to the selection
			// instead of replacing it. Gdx.input is global and is restored afterwards.
			Gdx.input = new MockInput() {
				@Override
				public boolean isKeyPressed(int key) {
					return key == Keys.CONTROL_LEFT;
				}
			};
			ctrlClick.touchDown(new InputEvent(), 10, 10, 0, Buttons.LEFT);
			ctrlClick.touchUp(new InputEvent(), 10, 10, 0, Buttons.LEFT);

			assertEquals(Set.of(first, second.getWorldObject()), GroupSelection.getInstance().getSelection());
		} finally {
			Gdx.input = keyboard;
			GroupSelection.getInstance().clearSelection();
		}
	}

	@Test
	void theDistanceLinesTakeEachSideOfAThreePointWall() {
		Polygon border = new Polygon(new Vector2(0, 0), new Vector2(3, 0), new Vector2(3, 4));
		Wall wall = new Wall(new CompoundObject(new CompoundShape(border), null), 2.5f, 0.2f, null);

		// The three points give sides of 3 and 5, totalling 7.
		List<Edge> edges = new Object2D(wall).calculateEdges();

		assertEquals(2, edges.size()); // an open wall: no side from its last point back to its first
		float perimeter = 0;
		for (Edge edge : edges) {
			perimeter += edge.getV0().dst(edge.getV1());
		}
		assertEquals(7f, perimeter, 1e-4f);
	}
}
