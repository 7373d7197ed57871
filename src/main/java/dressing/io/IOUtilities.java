package dressing.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.json.simple.parser.JSONParser;

public class IOUtilities {

	private IOUtilities() {
	}

	/** deletes a folder with all it holds */
	public static boolean deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFolder(file);
			}
		}
		return folder.delete();
	}

	public static void copyFileUsingChannel(File source, File destination) throws IOException {
		File parent = destination.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (FileChannel in = new FileInputStream(source).getChannel();
				FileChannel out = new FileOutputStream(destination).getChannel()) {
			long size = in.size();
			long position = 0;
			while (position < size) {
				position += out.transferFrom(in, position, size - position);
			}
		}
	}

	/** the SHA-256 of the bytes, in hexadecimal */
	public static String hashBytes(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Extracts a zip file into a folder.
	 *
	 * @return the path of the first folder the archive holds (the project it carries), else the destination
	 */
	public static String UnzipFile(String zipFile, String destination) throws IOException {
		Path root = Path.of(destination).toAbsolutePath().normalize();
		Files.createDirectories(root);
		String first = null;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) {
					throw new IOException("Zip entry outside of the destination: " + entry.getName());
				}
				if (first == null && root.relativize(target).getNameCount() > 0) {
					Path top = root.resolve(root.relativize(target).getName(0));
					if (entry.isDirectory() || root.relativize(target).getNameCount() > 1) {
						first = top.toString();
					}
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (OutputStream out = Files.newOutputStream(target)) {
						zip.transferTo(out);
					}
				}
			}
		}
		return first != null ? first : root.toString();
	}

	public static JSONParser getJsonParser() {
		return new JSONParser();
	}

	/**
	 * Writes a copy of the image scaled to width x height into cachePath (PNG), unless it is there already.
	 *
	 * @return false when the source cannot be read
	 */
	public static boolean createCachedImage(String sourcePath, String cachePath, int width, int height) {
		File cache = new File(cachePath);
		if (cache.isFile()) {
			return true;
		}
		try (InputStream in = new FileInputStream(sourcePath)) {
			ImageData data = new ImageData(in).scaledTo(width, height);
			cache.getAbsoluteFile().getParentFile().mkdirs();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { data };
			loader.save(cachePath, SWT.IMAGE_PNG);
			return true;
		} catch (Exception e) {
			System.err.println("Image not readable: " + sourcePath + " (" + e.getMessage() + ")");
			return false;
		}
	}

	/**
	 * The image of sourcePath scaled to width x height, read from its copy at cachePath, which is made first if
	 * missing.
	 *
	 * @return null when the source cannot be read
	 */
	public static Image loadOrCreateImage(String sourcePath, String cachePath, int width, int height) {
		if (sourcePath == null || !createCachedImage(sourcePath, cachePath, width, height)) {
			return null;
		}
		return new Image(Display.getDefault(), cachePath);
	}
}
