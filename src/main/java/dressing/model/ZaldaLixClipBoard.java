/*
 * Process-wide clipboard held in one static list; both methods lock on the class, setContent
 * replaces all content (a null array leaves it empty), and getContent returns a copy.
 */
package dressing.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Presse-papiers des objets copies dans la scene.
 */
public class ZaldaLixClipBoard {

	private static final List<Object> content = new ArrayList<>();

	public static synchronized void setContent(Object... objects) {
		content.clear();
		if (objects != null) {
			content.addAll(Arrays.asList(objects));
		}
	}

	public static synchronized List<Object> getContent() {
		return new ArrayList<>(content);
	}
}
