/*
 * Runs plan changes through ChangeCommandController and checks what undo and redo leave behind. An
 * add command puts an object in a scene, undo restores the scene's object list, and redo puts the
 * object back. A move command returns to its start on undo and to its end on redo. Executing a new
 * command after an undo makes redo apply the new command, not the undone one.
 */
package dressing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.math.Vector3;

import dressing.model.Kitchen;
import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;

/** The scene changes of the plan, undone and redone through ChangeCommandController. */
class UndoCommandsTest {

	/**
	 * A named WorldObject with a fresh random UUID.
	 */
	private static WorldObject object(String name) {
		WorldObject object = new WorldObject();
		object.setName(name);
		object.setUuid(UUID.randomUUID());
		return object;
	}

	@Test
	void undoLeavesTheSceneAsItWasAndRedoPutsTheObjectBack() {
		Kitchen kitchen = new Kitchen();
		Scene scene = new Scene();
		scene.setKitchen(kitchen);
		kitchen.setScene(scene);
		WorldObject existing = object("existing");
		scene.addActor(existing, false);
		// Copied, so this snapshot stays as it is when the scene's own list changes.
		List<WorldObject> before = new ArrayList<>(scene.getSceneObjects());

		WorldObject dropped = object("dropped");
		ChangeCommandController controller = new ChangeCommandController();
		controller.execute(new AddObjectCommand("add dropped", "", dropped, scene, kitchen));
		assertTrue(scene.getSceneObjects().contains(dropped));
		// Executing the command also sets the object's scene, not only the scene's list.
		assertSame(scene, dropped.getScene());

		controller.undo();
		assertEquals(before, scene.getSceneObjects());

		controller.redo();
		assertEquals(2, scene.getSceneObjects().size());
		assertTrue(scene.getSceneObjects().contains(dropped));
		assertTrue(scene.getSceneObjects().contains(existing));
	}

	/** A drag ends, the plan aligns the object in place, then the move command of the drag is executed. */
	@Test
	void aMoveKeepsTheAlignedPositionAndUndoesToTheStart() {
		WorldObject object = object("caisson");
		Vector3 start = new Vector3(1, 0, 1);
		// A copy, so moving the object does not change start, which undo is checked against.
		object.setRealWorldPosition(start.cpy());
		Vector3 dropped = new Vector3(2, 0, 1);
		object.setRealWorldPosition(dropped);
		MoveCommand move = new MoveCommand("move", "move", start, dropped, object);
		// The vector passed as the end is changed after the command was built; the checks below
		// expect execute and redo to land at x 2.05, not 2.
		dropped.add(0.05f, 0, 0); // aligned on the wall after the command was made

		ChangeCommandController controller = new ChangeCommandController();
		controller.execute(move);
		assertTrue(object.getRealWorldPosition().epsilonEquals(2.05f, 0, 1, 1e-6f));
		controller.undo();
		assertEquals(start, object.getRealWorldPosition());
		controller.redo();
		assertTrue(object.getRealWorldPosition().epsilonEquals(2.05f, 0, 1, 1e-6f));
	}

	@Test
	void redoAfterANewCommandDoesNotReplayTheUndoneOne() {
		WorldObject object = object("caisson");
		Vector3 start = new Vector3(1, 0, 1);
		object.setRealWorldPosition(start.cpy());
		ChangeCommandController controller = new ChangeCommandController();
		controller.execute(new MoveCommand("a", "move", start, new Vector3(2, 0, 1), object));
		controller.undo();
		// A new command after an undo; the redo that follows must leave the object at x 3 from
		// this command rather than replay the undone move to x 2.
		controller.execute(new MoveCommand("b", "move", start, new Vector3(3, 0, 1), object));

		controller.redo();
		assertEquals(new Vector3(3, 0, 1), object.getRealWorldPosition());
	}
}
