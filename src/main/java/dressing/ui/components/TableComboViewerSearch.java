/*
 * A TableComboViewer whose text field acts as a search box. Every key release except Enter, Escape
 * and arrow down splits the text into lowercase words. A viewer filter then keeps only the rows
 * whose first column contains every word, and the drop-down stays open. Picking a row while a
 * search is active clears the words and reselects that row.
 */
package dressing.ui.components;

import java.util.Locale;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A table combo whose text searches: the words typed keep in the drop-down only the rows whose
 * first column holds all of them; picking a row clears the search.
 */
public class TableComboViewerSearch extends TableComboViewer {

	/**
	 * Lowercase words; an empty array lets every row through.
	 */
	private String[] searchWords = new String[0];

	public TableComboViewerSearch(Composite parent, int style) {
		super(parent, style);
		// Example: the words "blanc" and "mat" keep "Porte Blanc Mat" but drop "Blanc brillant". A
		// row with no label text is dropped as soon as any word is typed.
		addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				String text = textOf(element).toLowerCase(Locale.ROOT);
				for (String word : searchWords) {
					if (!text.contains(word)) {
						return false;
					}
				}
				return true;
			}
		});
		getTableCombo().getTextControl().addListener(SWT.KeyUp, e -> {
			// Confirming, cancelling or stepping into the list must not refilter the rows.
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.ESC || e.keyCode == SWT.ARROW_DOWN) {
				return;
			}
			search(getTableCombo().getText());
			// Reopens the list and gives focus back to the text, so typing can go on.
			getTableCombo().setDropped(true);
			getTableCombo().getTextControl().setFocus();
		});
		getTableCombo().addListener(SWT.Selection, e -> {
			// The chosen element is read before the search is cleared, then reselected after the
			// refresh shows every row again.
			if (searchWords.length > 0) {
				Object selected = getStructuredSelection().getFirstElement();
				search("");
				if (selected != null) {
					setSelection(new StructuredSelection(selected));
				}
			}
		});
	}

	private void search(String text) {
		String trimmed = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		// Runs of spaces are treated as one separator, so "  blanc   mat " gives the two words
		// "blanc" and "mat".
		searchWords = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
		String typed = getTableCombo().getText();
		// Text and caret are captured before the refresh, which would otherwise replace them with
		// the selection's label.
		int caret = getTableCombo().getTextControl().getCaretPosition();
		refresh();
		// the refresh shows the (lost) selection: the typed words stay
		getTableCombo().getTextControl().setText(typed);
		getTableCombo().getTextControl().setSelection(caret);
	}

	private String textOf(Object element) {
		IBaseLabelProvider provider = getLabelProvider();
		String text = null;
		// A table label provider is asked for column 0; a plain label provider is asked for its
		// text; any other provider yields an empty string.
		if (provider instanceof ITableLabelProvider) {
			text = ((ITableLabelProvider) provider).getColumnText(element, 0);
		} else if (provider instanceof ILabelProvider) {
			text = ((ILabelProvider) provider).getText(element);
		}
		return text == null ? "" : text;
	}
}
