/*
 * Checks that the factory turns a Space3D design into a KitchenElement that keeps the same design
 * object and UUID and carries its millimetre sizes as metres. It also checks that a WorldObject
 * clone does not share its position vector, and that the is_light_src property makes an object a
 * light source.
 */
package melrorio.object3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dressing.model.Space3D;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.math.Vector3;

class WorldObjectFactoryTest {

	/** a cabinet of the given size (mm) */
	static Space3D cabinet(double width, double height, double depth) {
		Space3D space = new Space3D();
		space.setID(UUID.randomUUID());
		space.setName("Bas " + (int) width);
		space.setLongeurext(width);
		space.setHauteurext(height);
		space.setProfondeurext(depth);
		return space;
	}

	@Test
	void cabinetElementTakesItsDesignsSizeInMetres() {
		Space3D space = cabinet(600, 720, 560);

		KitchenElement element = WorldObjectFactory.getFactory().createObjectFromDefinition(space);

		assertSame(space, element.getDesignObject());
		assertEquals(space.getID(), element.getUuid());
		// 600, 720 and 560 mm become 0.6, 0.72 and 0.56 m. A y position of 0.36 is half the 0.72
		// height, so the element's centre sits half its height above zero.
		assertEquals(0.6f, element.getRealWorldDimension().x, 1e-6f);
		assertEquals(0.72f, element.getRealWorldDimension().y, 1e-6f);
		assertEquals(0.56f, element.getRealWorldDimension().z, 1e-6f);
		assertEquals(0.36f, element.getRealWorldPosition().y, 1e-6f);
	}

	@Test
	void aCloneMovesOnItsOwnAndALightReadFromAFileStaysALight() {
		WorldObject original = new WorldObject();
		original.setRealWorldPosition(new Vector3(1, 0, 1));
		// Moving the clone's position by 1 in x must leave the original at x = 1, so the clone
		// holds its own vector.
		original.clone().getRealWorldPosition().add(1, 0, 0);
		assertEquals(1, original.getRealWorldPosition().x, 1e-6f);

		// The property is set as the string "true", the form it would take when read from a file.
		original.getProperties().setProperty("is_light_src", "true");
		assertTrue(original.isLightSource());
	}
}
