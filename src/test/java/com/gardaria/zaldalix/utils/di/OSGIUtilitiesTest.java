package com.gardaria.zaldalix.utils.di;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gardaria.zaldalix.input.ShortcutRegistery;

import org.junit.jupiter.api.Test;

class OSGIUtilitiesTest {
	private ShortcutRegistery shortcutRegistery;
	private static ShortcutRegistery staticService;

	@Test
	void injetcServiceFailsCleanlyWithoutAFramework() {
		assertFalse(OSGIUtilities.getInstance().injetcService(this, "shortcutRegistery"));
		assertNull(shortcutRegistery);
		assertFalse(OSGIUtilities.getInstance().injetcService(OSGIUtilitiesTest.class, "staticService"));
		assertNull(staticService);
		assertFalse(OSGIUtilities.getInstance().injetcService(this, "noSuchField"));
	}
}
