/*
 * One shared instance serves both drop-downs and tables, with getText and getImage delegating to
 * column 0. Texture labels go through readFileLabelProperty, which checks an in-memory map, then
 * the file's user attribute, then the folder's labels file, and caches the answer, misses
 * included. setFileLabelProperty updates the map and writes to the attribute or, failing that, to
 * the labels file.
 */
package dressing.ui.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import com.badlogic.gdx.math.Vector3;

import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;
import melrorio.shaders.PbrMaterial;
import param.Material;

/**
 * One small image and a name per item of the texture and material drop-downs: textures
 * (SceneTexture), scene materials (PbrMaterial: their albedo map, or a swatch of their colour) and
 * library materials (with their thickness and maker in the next columns, see
 * StaticUiObjects.getMaterialColumns()). A texture shows the label kept with its image file
 * (setFileLabelProperty) rather than the file name.
 */
public class SingleImageItemLabelProvider extends LabelProvider implements ITableLabelProvider {

	private static final String LABEL_ATTRIBUTE = "zaldalix.label";
	private static final String LABELS_FILE = ".labels.properties";
	private static SingleImageItemLabelProvider instance;
	/**
	 * Keyed by absolute normalized path; null entries mark files known to have no label, so the
	 * disk is read once per file until setFileLabelProperty replaces the entry.
	 */
	private final Map<Path, String> labels = new HashMap<>();
	/**
	 * One 32x32 image per colour, drawn on first request and redrawn only if it was disposed.
	 */
	private final Map<RGB, Image> swatches = new HashMap<>();

	public static synchronized SingleImageItemLabelProvider getInstance() {
		if (instance == null) {
			instance = new SingleImageItemLabelProvider();
		}
		return instance;
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	@Override
	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Library materials fill three columns: name, thickness and maker name; other elements
		// have text only in column 0.
		if (element instanceof Material material) {
			switch (columnIndex) {
			case 0:
				return material.getName();
			case 1:
				return String.valueOf(material.getEpaisseur());
			case 2:
				return material.getFabricant() != null ? material.getFabricant().getName() : "";
			default:
				return "";
			}
		}
		if (columnIndex != 0 || element == null) {
			return "";
		}
		if (element instanceof SceneTexture texture) {
			// A texture without a path, or whose file has no label or an empty one, shows its own
			// name.
			String label = texture.getPath() != null ? readFileLabelProperty(Path.of(texture.getPath())) : null;
			return label != null && !label.isEmpty() ? label : texture.getName();
		}
		if (element instanceof PbrMaterial material) {
			return material.getName();
		}
		return element.toString();
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0) {
			return null;
		}
		if (element instanceof SceneTexture texture) {
			return texture.getPath() != null && !texture.getPath().isEmpty() ? texture.getLabelImage() : null;
		}
		if (element instanceof PbrMaterial material) {
			// A usable albedo map wins over the colour, loaded at the swatch size of 32x32.
			if (ImageLoaderCache.isValidImagePath(material.getAlbedoMapPath())) {
				return ImageLoaderCache.getInstance().loadImage(material.getAlbedoMapPath(), 32, 32);
			}
			Vector3 albedo = material.getAlbedo();
			// Albedo components run from 0 to 1; clamp scales them to 0..255 and bounds the
			// result, e.g. 0.5 gives 128 and 1.2 gives 255.
			return albedo == null ? null : getSwatch(new RGB(clamp(albedo.x), clamp(albedo.y), clamp(albedo.z)));
		}
		if (element instanceof Material material) {
			SceneTexture texture = ModelProvider.getMaterialSceneTexture(material);
			return texture != null ? texture.getLabelImage() : null;
		}
		return null;
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v * 255)));
	}

	private Image getSwatch(RGB rgb) {
		Image swatch = swatches.get(rgb);
		if (swatch == null || swatch.isDisposed()) {
			Display display = Display.getCurrent();
			swatch = new Image(display, 32, 32);
			GC gc = new GC(swatch);
			org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color(display, rgb);
			gc.setBackground(color);
			gc.fillRectangle(0, 0, 32, 32);
			gc.dispose();
			// The colour is needed only while filling, so it is released at once; the image stays
			// in the map.
			color.dispose();
			swatches.put(rgb, swatch);
		}
		return swatch;
	}

	/**
	 * The label kept with an image file: a user attribute of the file where the file system has them,
	 * else an entry of the folder's .labels.properties. Null when none.
	 */
	public String readFileLabelProperty(Path file) {
		// Normalizing makes relative and dotted forms of the same file share one cache entry.
		Path key = file.toAbsolutePath().normalize();
		if (labels.containsKey(key)) {
			return labels.get(key);
		}
		String label = null;
		try {
			UserDefinedFileAttributeView view = Files.getFileAttributeView(key, UserDefinedFileAttributeView.class);
			if (view != null && view.list().contains(LABEL_ATTRIBUTE)) {
				ByteBuffer buffer = ByteBuffer.allocate(view.size(LABEL_ATTRIBUTE));
				view.read(LABEL_ATTRIBUTE, buffer);
				// Decoded as UTF-8, the encoding setFileLabelProperty writes.
				label = new String(buffer.array(), StandardCharsets.UTF_8);
			}
		} catch (IOException | UnsupportedOperationException e) {
			// no user attributes here: the folder's labels file answers
		}
		if (label == null) {
			// Files in a folder share one labels file, keyed by bare file name.
			label = readLabels(key.getParent()).getProperty(key.getFileName().toString());
		}
		labels.put(key, label);
		return label;
	}

	public void setFileLabelProperty(Path file, String label) {
		Path key = file.toAbsolutePath().normalize();
		// The cache changes first, so the new label shows even if writing fails; a null label is
		// cleared only in memory.
		labels.put(key, label);
		if (label == null) {
			return;
		}
		try {
			UserDefinedFileAttributeView view = Files.getFileAttributeView(key, UserDefinedFileAttributeView.class);
			if (view != null) {
				view.write(LABEL_ATTRIBUTE, ByteBuffer.wrap(label.getBytes(StandardCharsets.UTF_8)));
				return;
			}
		} catch (IOException | UnsupportedOperationException e) {
			// fall back to the folder's labels file
		}
		// The whole folder file is reread and rewritten, so other files' labels survive.
		Properties properties = readLabels(key.getParent());
		properties.setProperty(key.getFileName().toString(), label);
		try (var out = Files.newOutputStream(key.getParent().resolve(LABELS_FILE))) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Properties readLabels(Path folder) {
		Properties properties = new Properties();
		// A missing folder or labels file gives empty properties, so the lookup finds nothing.
		Path file = folder == null ? null : folder.resolve(LABELS_FILE);
		if (file != null && Files.isRegularFile(file)) {
			try (var in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
