package dressing.ui.util;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts a table's rows on the numbers a column shows, in the table's sort direction
 * (SWT.DOWN: largest first). Texts that are no numbers come last.
 */
public class DoubleViewerComparator extends ViewerComparator {

	private final ColumnLabelProvider labelProvider;

	public DoubleViewerComparator(ColumnLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		Double d1 = toDouble(labelProvider.getText(e1));
		Double d2 = toDouble(labelProvider.getText(e2));
		if (d1 == null || d2 == null) {
			return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
		}
		int result = Double.compare(d1, d2);
		return StringViewerComparator.isDescending(viewer) ? -result : result;
	}

	private static Double toDouble(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
