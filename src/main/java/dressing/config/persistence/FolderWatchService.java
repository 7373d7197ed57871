/*
 * Watches a folder tree and tells listeners about changed files. init opens a watch service,
 * registers the folder and every sub-folder below it, then starts a daemon thread that takes keys,
 * registers newly created folders and turns each event into a listener call. pause and resume flip
 * a volatile flag read by that thread; stop closes the service, which ends the loop. Listeners may
 * be added before or after init, since the list is read at each event.
 */
package dressing.config.persistence;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Watches a folder and its sub-folders in a daemon thread and tells the listeners about the changed files. While
 * paused (the program writes the files itself) the changes are dropped.
 */
public class FolderWatchService {
	private final Path folder;
	private final List<FolderChangeListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean paused;
	private WatchService watchService;
	private Thread thread;

	public FolderWatchService(String folder) {
		// Absolute and normalized, so the event paths resolved from the watched folders are
		// absolute too.
		this.folder = Paths.get(folder).toAbsolutePath().normalize();
	}

	public void init() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			// Files.walk includes the folder itself, so the root is registered as well; a missing
			// folder makes walk throw, and then no thread starts.
			try (Stream<Path> paths = Files.walk(folder)) {
				for (Path dir : (Iterable<Path>) paths.filter(Files::isDirectory)::iterator) {
					register(dir);
				}
			}
		} catch (IOException e) {
			System.err.println("Folder not watched: " + folder);
			e.printStackTrace();
			return;
		}
		thread = new Thread(this::watch, "FolderWatch " + folder.getFileName());
		thread.setDaemon(true);
		thread.start();
	}

	private void register(Path dir) throws IOException {
		dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
	}

	private void watch() {
		try {
			while (true) {
				// take blocks until a key is signalled; closing the service in stop makes it throw
				// ClosedWatchServiceException, which ends the loop.
				WatchKey key = watchService.take();
				Path dir = (Path) key.watchable();
				for (WatchEvent<?> event : key.pollEvents()) {
					// OVERFLOW means events were lost and carries no file name, so it is skipped.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						continue;
					}
					Path file = dir.resolve((Path) event.context());
					// A new folder is registered even while paused, so changes inside it are seen
					// once watching resumes.
					if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(file)) {
						register(file);
					}
					if (!paused) {
						notifyListeners(event.kind(), file);
					}
				}
				// Without reset the key is not signalled again and this folder's events stop; the
				// returned flag, false once the folder is gone, is ignored.
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// stopped
		} catch (IOException e) {
			// An IOException from registering a new folder ends the thread, so no later events are
			// delivered.
			e.printStackTrace();
		}
	}

	private void notifyListeners(WatchEvent.Kind<?> kind, Path file) {
		for (FolderChangeListener listener : listeners) {
			if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
				listener.fileCreated(file);
			} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
				listener.fileModified(file);
			} else {
				listener.fileDeleted(file);
			}
		}
	}

	public void addListener(FolderChangeListener listener) {
		// The contains check keeps a listener from being called twice for one event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(FolderChangeListener listener) {
		listeners.remove(listener);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void stop() {
		try {
			if (watchService != null) {
				watchService.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (thread != null) {
			thread.interrupt();
		}
	}
}
