/*
 * Checks that an initialised ShortcutRegistery maps Z with left Shift and left Control to the REDO
 * event, and that Z with left Shift alone finds no event.
 */
package com.gardaria.zaldalix.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input.Keys;

import melrorio.scenes.SceneEvent;

import org.junit.jupiter.api.Test;

class ShortcutRegisteryTest {

	@Test
	void findsTheEventOfAKeyCombinationWhateverTheOrderOfItsKeys() {
		ShortcutRegistery registery = new ShortcutRegistery();
		registery.init();

		assertEquals(SceneEvent.REDO.name(),
				registery.findEventFor(new KeyCombination(Keys.Z, Keys.SHIFT_LEFT, Keys.CONTROL_LEFT)).get().getTopic());
		// A combination holding only part of REDO's keys is no match, so the Optional comes back
		// empty.
		assertTrue(registery.findEventFor(new KeyCombination(Keys.Z, Keys.SHIFT_LEFT)).isEmpty());
	}
}
