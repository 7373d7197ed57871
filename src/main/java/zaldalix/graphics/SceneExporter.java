/*
 * Copies the folder tree under sceneFolder into destination, keeping each entry's relative path.
 * Files.walk visits the source folder itself first and then everything beneath it, so each
 * directory is created before the files inside it are copied, and a file already at the target
 * path is overwritten.
 */
package zaldalix.graphics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** copies an exported scene folder (models, textures, descriptor) to the place the user chose */
public class SceneExporter {

	public void exportScene(String sceneFolder, String destination) {
		Path source = Paths.get(sceneFolder);
		Path target = Paths.get(destination);
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative path is turned into a string before resolving, so the source and
				// target paths do not have to come from the same file system.
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Any I/O failure, from the walk or from a single copy, stops the export and is
			// rethrown unchecked, so some files may already have been copied.
			throw new UncheckedIOException(e);
		}
	}
}
