package com.gardaria.zaldalix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	public FileUtils() {

	}

	/**
	 * Keeps the data when copying a file (file properties etc.).
	 * @param src Source path
	 * @param destination Destination path
	 */
	public static void copyFile(Path src, Path destination) {
		// Walks pre-order, so each directory is copied (created) before its contents; src itself
		// maps onto destination.
		try (Stream<Path> dirStream = Files.walk(src)) {
			dirStream.forEach(p -> {
				try {
					Path des = destination.resolve(src.relativize(p));
					Files.copy(p, des, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				} catch (IOException ex) {
					// A failed entry is printed and skipped, and the rest of the walk continues.
					ex.printStackTrace();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves a file atomically, replacing an existing destination.
	 * 
	 * @param src Source path
	 * @param dest Destination path
	 */
	public static void moveFile(Path src, Path dest) {
		try {
			// With ATOMIC_MOVE the move fails rather than falling back to copy-and-delete, for
			// example across file systems.
			Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Deletes a file or directory (recursively)
	 * 
	 * @param path Path to check
	 */
	public static void deleteFile(Path path) {
		if (!Files.exists(path)) {
			return;
		}

		// Using try-with-resources to ensure Files.walk isn't left open.
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts every child path before its parent, so directories are already
			// empty when deleted.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a zip file
	 * 
	 * @param srcDir    Directory to zip
	 * @param extensions File extensions to include in the zip
	 * @return Byte array of the zip data
	 * @throws IOException if the directory cannot be read
	 */
	public static byte[] zipFolder(Path srcDir, String... extensions) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			zos.setLevel(Deflater.NO_COMPRESSION);

			// Create predicate once
			Predicate<Path> extensionFilter = path -> {
				// The name is lower-cased, so extensions must be passed in lower case; with no
				// extensions nothing matches and the zip is empty.
				String fileName = path.getFileName().toString().toLowerCase();
				for (String ext : extensions) {
					if (fileName.endsWith(ext)) {
						return true;
					}
				}
				return false;
			};

			Files.walk(srcDir).filter(Files::isRegularFile).filter(extensionFilter).forEach(file -> {
				try {
					String name = srcDir.relativize(file) // store paths relative
							.toString().replace("\\", "/"); // cross platform

					ZipEntry entry = new ZipEntry(name);
					// A fixed timestamp means unchanged files give the same entry bytes.
					entry.setTime(0L); // deterministic
					zos.putNextEntry(entry);
					Files.copy(file, zos);
					zos.closeEntry();
				} catch (IOException e) {
					// Surfaces to the caller as UncheckedIOException, not the declared
					// IOException.
					throw new UncheckedIOException(e);
				}
			});

			zos.finish();
		}

		return baos.toByteArray();
	}

	public static String sha256(File file) throws IOException, NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance("SHA-256");

		try (FileInputStream inputStream = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int bytesRead;

			while ((bytesRead = inputStream.read(buffer)) != -1) {
				digest.update(buffer, 0, bytesRead);
			}
		}

		byte[] hash = digest.digest();

		StringBuilder hex = new StringBuilder(hash.length * 2);

		for (byte b : hash) {
			// %02x formats a negative byte as unsigned: -1 gives "ff", 10 gives "0a"; a 32-byte
			// hash gives 64 characters.
			hex.append(String.format("%02x", b));
		}

		return hex.toString();
	}
}
