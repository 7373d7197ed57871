/*
 * Turns key presses into shortcut events. On every key-down it finds which registered key
 * combination is fully held, looks up that combination's event in the injected registry and
 * delivers it through the shared event driver. Only key-down is handled; every other input
 * callback returns false so the input passes on to other processors.
 */
package com.gardaria.zaldalix.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;

import dressing.events.Event;
import dressing.events.EventDriver;

import java.util.Optional;
import java.util.Vector;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = KeyboardShortcutHandler.class, immediate = false)
public class KeyboardShortcutHandler implements InputProcessor {
	
	@Reference
	private ShortcutRegistery shortcutRegistery;

	/**
	 * Tests each registered combination against the keys currently held and, when several match,
	 * returns the one with the most keys. Holding CONTROL_LEFT, SHIFT_LEFT and Z matches both undo
	 * and redo, and the three-key redo wins. Returns null when nothing matches.
	 */
	public KeyCombination findCurrentCombination() {
		    final Vector<KeyCombination> matching = new Vector<>();
			for (KeyCombination keyComb : shortcutRegistery.getKeyCombination()) {
				boolean match = true;
				for (int key : keyComb.getKeys()) {
					if (!Gdx.input.isKeyPressed(key)) {
						match = false;
						break;
					}
				}
				if (match) {
					matching.add(keyComb);
				}
			}
			if (matching.isEmpty()) {
				return null;
			}
			matching.sort((kc1 , kc2) -> kc1.getKeys().length - kc2.getKeys().length);
			return matching.lastElement();
	}

	@Override
	public boolean keyDown(int keycode) {
		// The keycode is ignored; the whole held-key state is read again.
		KeyCombination combination = findCurrentCombination();
		if (combination == null) {
			return false;
		}
		final Optional<Event> event = shortcutRegistery.findEventFor(combination);
		EventDriver.getDriver().deliverEvent(event.get());
		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

}
