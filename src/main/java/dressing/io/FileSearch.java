package dressing.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileSearch {

	private FileSearch() {
	}

	/**
	 * The files of a folder whose names end with one of the extensions.
	 *
	 * @param recursive     search the sub-folders too
	 * @param extensions    the endings looked for (".library"), all files when null or empty
	 * @param caseSensitive compare the endings with their case
	 * @return the absolute paths, sorted; none when the folder does not exist
	 */
	public static String[] getFiles(String folder, boolean recursive, String[] extensions, boolean caseSensitive) {
		List<String> found = new ArrayList<>();
		collect(new File(folder), recursive, extensions, caseSensitive, found);
		found.sort(null);
		return found.toArray(new String[0]);
	}

	private static void collect(File folder, boolean recursive, String[] extensions, boolean caseSensitive,
			List<String> found) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					collect(file, true, extensions, caseSensitive, found);
				}
			} else if (matches(file.getName(), extensions, caseSensitive)) {
				found.add(file.getAbsolutePath());
			}
		}
	}

	private static boolean matches(String name, String[] extensions, boolean caseSensitive) {
		if (extensions == null || extensions.length == 0) {
			return true;
		}
		String n = caseSensitive ? name : name.toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			if (n.endsWith(caseSensitive ? extension : extension.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}
}
