package dressing.config.persistence;

import java.nio.file.Path;

/**
 * Told by {@link FolderWatchService} about the files created, modified or deleted in a watched folder.
 */
public interface FolderChangeListener {

	void fileCreated(Path file);

	void fileModified(Path file);

	void fileDeleted(Path file);
}
