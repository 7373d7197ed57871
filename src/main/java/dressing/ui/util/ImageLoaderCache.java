package dressing.ui.util;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Loads images scaled to a size. A cached image belongs to the cache (callers must not dispose it);
 * loadImage(..., false) gives a new image that the caller disposes.
 */
public class ImageLoaderCache {

	private static final String[] EXTENSIONS = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".ico", ".tif", ".tiff" };
	private static ImageLoaderCache instance;
	/**
	 * Key is path|WxH, so one file at several sizes has several entries. Entries are never
	 * removed; a disposed one is replaced on the next load.
	 */
	private final Map<String, Image> cache = new HashMap<>();

	/**
	 * Created lazily on the first call.
	 */
	public static synchronized ImageLoaderCache getInstance() {
		if (instance == null) {
			instance = new ImageLoaderCache();
		}
		return instance;
	}

	/** A file that exists and has an image extension. */
	public static boolean isValidImagePath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		File file = new File(path);
		// Directories are rejected; the extension test ignores case.
		return file.isFile() && hasImageExtension(file.getName());
	}

	/** An http(s) address that ends with an image extension. */
	public static boolean isValidImageUrl(String path) {
		if (path == null) {
			return false;
		}
		try {
			// Surrounding spaces are ignored; an unparsable string gives false.
			URI uri = new URI(path.trim());
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getPath() != null
					&& hasImageExtension(uri.getPath());
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean hasImageExtension(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : EXTENSIONS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/** The last segment of a path or address, without its query. */
	public static String getImageNameFromURL(String path) {
		if (path == null) {
			return null;
		}
		// Backslashes are turned into slashes and the query is dropped: "C:\imgs\a.png?v=2" gives
		// "a.png". Without any slash the whole string is returned.
		String p = path.replace('\\', '/');
		int q = p.indexOf('?');
		if (q >= 0) {
			p = p.substring(0, q);
		}
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** A new image read from a file or an http(s) address, or null. The caller disposes it. */
	public static Image createImageFromPathOrUrl(String path) {
		try {
			if (isValidImagePath(path)) {
				// Local files are tried before http(s) addresses.
				return new Image(Display.getDefault(), path);
			}
			if (isValidImageUrl(path)) {
				try (InputStream in = new URL(path.trim()).openStream()) {
					return new Image(Display.getDefault(), new ImageData(in));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Cached image of the file at the given size. */
	public Image loadImage(String path, int width, int height) {
		return loadImage(path, width, height, true);
	}

	public Image loadImage(String path, int width, int height, boolean cache) {
		return loadImage(path, width, height, cache, false);
	}

	/**
	 * @param cache               keep the image in the cache (and give the cached one)
	 * @param isResizedSameFolder keep the scaled image as a file beside the original
	 *                            (name_WxH.png) and read it from there next time
	 */
	public Image loadImage(String path, int width, int height, boolean cache, boolean isResizedSameFolder) {
		// Only local files; addresses always give null here.
		if (!isValidImagePath(path)) {
			return null;
		}
		// For example "a.png|64x48".
		String key = path + '|' + width + 'x' + height;
		if (cache) {
			Image cached = this.cache.get(key);
			if (cached != null && !cached.isDisposed()) {
				return cached;
			}
		}
		Image image = null;
		File resizedFile = isResizedSameFolder ? resizedFile(path, width, height) : null;
		try {
			// A resized file is reused only if it is not older than the original; otherwise it is
			// redrawn and rewritten.
			if (resizedFile != null && resizedFile.isFile() && resizedFile.lastModified() >= new File(path).lastModified()) {
				image = new Image(Display.getDefault(), resizedFile.getAbsolutePath());
			} else {
				// resizeImage disposes the full-size image unless the size already matches.
				image = resizeImage(new Image(Display.getDefault(), path), width, height);
				if (resizedFile != null) {
					// Failing to write the resized file is printed, but the image is still
					// returned.
					try {
						saveImageToFile(image, resizedFile.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// With cache false the caller owns the image and must dispose it.
		if (cache) {
			this.cache.put(key, image);
		}
		return image;
	}

	private static File resizedFile(String path, int width, int height) {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		// Always .png, so saveImageToFile writes PNG: photo.jpg at 64x48 becomes photo_64x48.png
		// in the same folder.
		return new File(file.getParentFile(), base + "_" + width + "x" + height + ".png");
	}

	/** A new image of the given size drawn from the source, which is disposed. */
	public Image resizeImage(Image source, int width, int height) {
		ImageData data = source.getImageData();
		// Returns the source itself, not disposed, when the size already matches.
		if (data.width == width && data.height == height) {
			return source;
		}
		Image scaled = new Image(source.getDevice(), width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		// Stretches to the target size; the aspect ratio is not kept.
		gc.drawImage(source, 0, 0, data.width, data.height, 0, 0, width, height);
		gc.dispose();
		source.dispose();
		return scaled;
	}

	/** Writes the image to the file, in the format of its extension (png when unknown). */
	public void saveImageToFile(Image image, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		String lower = path.toLowerCase(Locale.ROOT);
		// Extensions without a match here, such as .tif or .ico, are written as PNG.
		int format = SWT.IMAGE_PNG;
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			format = SWT.IMAGE_JPEG;
		} else if (lower.endsWith(".bmp")) {
			format = SWT.IMAGE_BMP;
		} else if (lower.endsWith(".gif")) {
			format = SWT.IMAGE_GIF;
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(path, format);
	}
}
