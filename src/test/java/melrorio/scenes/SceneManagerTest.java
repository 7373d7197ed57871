/*
 * Saves a kitchen scene with a closed wall, a rotated cabinet with a moved door handle, and a LED
 * to XML, then loads it back and compares each object's attributes. A second test checks that a
 * file cut in half makes loadScene throw IOException instead of returning a partial scene. The
 * cabinet comes from WorldObjectFactory, so after loading it must refer to the same Space3D
 * instance.
 */
package melrorio.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.model.Kitchen;
import dressing.model.Space3D;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.Led;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Polygon;

class SceneManagerTest {

	/**
	 * JUnit injects a new folder for each test and deletes it afterwards, so the two tests'
	 * scene.xml files never meet.
	 */
	@TempDir
	Path folder;

	@Test
	void kitchenSceneWithWallsAndCabinetComesBackFromSceneXml() throws Exception {
		Kitchen kitchen = new Kitchen(null);
		Scene scene = kitchen.getScene();
		Polygon outline = new Polygon(new Vector2(0, 0), new Vector2(4, 0), new Vector2(4, 3));
		outline.setClosed(true); // a drawn outline: its last point joins its first
		CompoundShape path = new CompoundShape(outline);
		Wall wall = new Wall(new CompoundObject(path, null), 2.5f, 0.12f, null);
		scene.addActor(wall, false);
		Space3D space = new Space3D();
		space.setID(UUID.randomUUID());
		space.setLongeurext(600);
		space.setHauteurext(720);
		space.setProfondeurext(560);
		KitchenElement cabinet = WorldObjectFactory.getFactory().createObjectFromDefinition(space);
		cabinet.setRealWorldPosition(new Vector3(1.2f, 0.36f, 0.3f));
		cabinet.setRotation(90);
		scene.addActor(cabinet, false);
		// The handle is moved after the cabinet joins the scene; its x value of -1 must survive
		// the round trip.
		cabinet.getDoorHandle("PORTE").setRelativePosition(-1, 1);
		// The LED follows a two-point open line, from (1,1) to (2,1).
		Led led = new Led(new CompoundObject(new CompoundShape(new Polygon(new Vector2(1, 1), new Vector2(2, 1))), null));
		led.setHeight(0.012f);
		scene.addActor(led, false);
		String file = folder.resolve("scene.xml").toString();

		SceneManager.instance.saveScene(scene, file);
		Scene loaded = SceneManager.instance.loadScene(file);
		kitchen.setScene(loaded);

		// Three objects are expected: the wall, the cabinet and the LED.
		assertEquals(3, loaded.getSceneObjects().size());
		Led ledBack = (Led) loaded.getSceneObjects().stream().filter(o -> o instanceof Led).findFirst().orElseThrow();
		assertEquals(0.012f, ledBack.getHeight());
		assertEquals(led.getRealWorldPosition(), ledBack.getRealWorldPosition());
		Wall wallBack = loaded.getWalls().get(0);
		assertEquals(2.5f, wallBack.getHeight());
		assertEquals(0.12f, wallBack.getThickness());
		assertEquals(wall.getSceneId(), wallBack.getSceneId());
		assertEquals(path.getVertices(), wallBack.getPerimeter().getVertices());
		assertTrue(((Polygon) wallBack.getPerimeter().getNodes().get(0)).isClosed());
		KitchenElement cabinetBack = loaded.getKitchenElements().get(0);
		assertEquals(cabinet.getUuid(), cabinetBack.getUuid());
		assertEquals(cabinet.getRealWorldPosition(), cabinetBack.getRealWorldPosition());
		assertEquals(cabinet.getRealWorldDimension().xyz(), cabinetBack.getRealWorldDimension().xyz());
		assertEquals(90f, cabinetBack.getRotation());
		// The loaded cabinet must hold the very design object given before saving, not a copy
		// rebuilt from the XML.
		assertSame(space, cabinetBack.getDesignObject());
		assertEquals(-1, cabinetBack.getDoorHandle("PORTE").getRelativePosition()[0]);
		// Each loaded object must point back to the loaded scene, not to the one that was saved.
		for (WorldObject object : loaded.getSceneObjects())
			assertSame(loaded, object.getScene());
	}

	@Test
	void halfWrittenSceneXmlIsRefused() throws Exception {
		Scene scene = new Kitchen(null).getScene();
		scene.addActor(new Wall(new CompoundObject(new CompoundShape(new Polygon(new Vector2(0, 0), new Vector2(2, 0))), null),
				2.5f, 0.1f, null), false);
		Path file = folder.resolve("scene.xml");
		SceneManager.instance.saveScene(scene, file.toString());
		byte[] written = Files.readAllBytes(file);
		// Keeps the first half of the bytes, for example 500 of 1000, so the XML ends partway
		// through.
		Files.write(file, Arrays.copyOf(written, written.length / 2));

		assertThrows(IOException.class, () -> SceneManager.instance.loadScene(file.toString()));
	}
}
