/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager (no Maven Central artifact).
 * Creates and caches the SWT colours, fonts and images the windows ask for; they live as long as the display.
 * Only the members the project calls.
 */
package org.eclipse.wb.swt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	protected static final Map<String, Image> images = new HashMap<>();
	private static Image missingImage;

	/** The system colour of the given SWT.COLOR_* id. */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	public static Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null || color.isDisposed()) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getCurrent(), new FontData(name, height, style));
			fonts.put(key, font);
		}
		return font;
	}

	/** The image of a file path; a small red square when the file cannot be read. */
	public static Image getImage(String path) {
		Image image = images.get(path);
		if (image == null || image.isDisposed()) {
			try (InputStream in = new FileInputStream(new File(path))) {
				image = new Image(Display.getCurrent(), new ImageData(in));
			} catch (Exception e) {
				return getMissingImage();
			}
			images.put(path, image);
		}
		return image;
	}

	protected static Image getMissingImage() {
		if (missingImage == null || missingImage.isDisposed()) {
			missingImage = new Image(Display.getCurrent(), 10, 10);
			GC gc = new GC(missingImage);
			gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			gc.fillRectangle(0, 0, 10, 10);
			gc.dispose();
		}
		return missingImage;
	}
}
