/*
 * Checks two FileUtils helpers. zipFolder returns zip bytes holding only files whose extension is
 * one of those given, compared without regard to case as scene.XML shows, named by their
 * slash-separated path relative to the folder. deleteFile removes a folder together with the
 * folders and files under it.
 */
package com.gardaria.zaldalix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@Test
	void zipFolderKeepsOnlyTheAskedExtensionsWithRelativeNames(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("kitchen"));
		Files.writeString(dir.resolve("project.xmi"), "<p/>");
		Files.writeString(dir.resolve("kitchen/scene.XML"), "<s/>");
		Files.writeString(dir.resolve("notes.txt"), "x");
		List<String> names = new ArrayList<>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(FileUtils.zipFolder(dir, ".xmi", ".xml")))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				names.add(e.getName());
		}
		// Sorting makes the check independent of the order in which zipFolder writes its entries.
		names.sort(null);
		assertEquals(List.of("kitchen/scene.XML", "project.xmi"), names);
	}

	@Test
	void deleteFileRemovesAFolderTree(@TempDir Path dir) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("a/b"));
		Files.writeString(folder.resolve("f"), "x");
		FileUtils.deleteFile(dir.resolve("a"));
		assertEquals(false, Files.exists(dir.resolve("a")));
	}
}
