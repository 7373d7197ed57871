/*
 * Writes a pixmap to a PNG file at the given path, with the default compression level and its rows
 * flipped vertically.
 */
package melrorio.Commun;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.io.File;

/** writes rendered images */
public class ScreenshotFactory {

	public static void savePixmapAsPng(Pixmap pixmap, String path) {
		PixmapIO.writePNG(new FileHandle(new File(path)), pixmap, -1, true);
	}
}
