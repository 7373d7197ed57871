/*
 * Maps key combinations to the events they fire, filled with undo, redo, copy and paste defaults
 * when the component activates and open to further entries.
 */
package com.gardaria.zaldalix.input;

import com.badlogic.gdx.Input.Keys;

import dressing.events.Event;

import melrorio.scenes.SceneEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(service = ShortcutRegistery.class, immediate = false)
public class ShortcutRegistery {
	
	/**
	 * Lookups depend on KeyCombination's equals and hashCode; registering an equal combination
	 * again replaces its event.
	 */
	private final Map<KeyCombination, Event> registery = new HashMap<>();
	
	@Activate
	public void init() {
		// Each default event carries the scene event name and a null payload.
		registery.put(new KeyCombination(Keys.CONTROL_LEFT, Keys.Z), new Event(SceneEvent.UNDO.name(), null));
		registery.put(new KeyCombination(Keys.CONTROL_LEFT, Keys.SHIFT_LEFT, Keys.Z), new Event(SceneEvent.REDO.name(), null));
		registery.put(new KeyCombination(Keys.CONTROL_LEFT, Keys.C), new Event(SceneEvent.COPY_SELECTION.name(), null));
		registery.put(new KeyCombination(Keys.CONTROL_LEFT, Keys.V), new Event(SceneEvent.PASTE.name(), null));
	}
	
	public void register(KeyCombination keyCombination, Event event) {
		registery.put(keyCombination, event);
	}
	
	public Optional<Event> findEventFor(KeyCombination combination) {
		return Optional.ofNullable(registery.get(combination));
	}

	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set<KeyCombination> getKeyCombination() {
		return registery.keySet();
	}

}
