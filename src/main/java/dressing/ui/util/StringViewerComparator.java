/*
 * Sorts table rows by comparing the texts that one column's label provider gives each row, using a
 * French collator. At secondary strength, rows that differ only in case sort as equal, while
 * accents still count. The result is reversed when the viewer is a table whose sort direction is
 * SWT.DOWN.
 */
package dressing.ui.util;

import java.text.Collator;
import java.util.Locale;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/** Sorts a table's rows on the texts a column shows (accents and case aside), in the table's sort direction. */
public class StringViewerComparator extends ViewerComparator {

	private final ColumnLabelProvider labelProvider;
	private final Collator collator = Collator.getInstance(Locale.FRENCH);

	public StringViewerComparator(ColumnLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		// Secondary strength tells apart base letters and accents but not case, so "Chene" and
		// "chene" compare equal while "Chêne" and "Chene" do not.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		String s1 = labelProvider.getText(e1);
		String s2 = labelProvider.getText(e2);
		// A null label counts as an empty string, so rows without text sort first in ascending
		// order.
		int result = collator.compare(s1 == null ? "" : s1, s2 == null ? "" : s2);
		return isDescending(viewer) ? -result : result;
	}

	static boolean isDescending(Viewer viewer) {
		// Only a TableViewer can be descending; any other viewer always gets the ascending order.
		return viewer instanceof TableViewer && ((TableViewer) viewer).getTable().getSortDirection() == SWT.DOWN;
	}
}
