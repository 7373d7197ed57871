/*
 * Checks that clicking a stock table's column header sorts its rows by that column, and that
 * clicking it again reverses the order. One column is built through TableViewerPanel.createColumn
 * and the other through ListEditorWindow.createColumn, each with a comparator that wraps the
 * column's label provider. The row order is then read back as article codes.
 */
package dressing.ui.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.Test;

import dressing.ui.stock.providers.ArticleCodeLabelProvider;
import dressing.ui.stock.providers.ArticlePriceLabelProvider;
import param.Accessoire;
import param.ParamFactory;

/** Clicking a column header of a stock table sorts its rows, and clicking again sorts them the other way. */
class ViewerComparatorsTest {

	private static Accessoire article(String code, double price) {
		Accessoire a = ParamFactory.eINSTANCE.createAccessoire();
		a.setCode(code);
		a.setPrix(price);
		return a;
	}

	/**
	 * getElementAt returns rows in the viewer's sorted order, not the order of the input list.
	 */
	private static String[] codes(TableViewer viewer) {
		String[] codes = new String[viewer.getTable().getItemCount()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ((Accessoire) viewer.getElementAt(i)).getCode();
		}
		return codes;
	}

	@Test
	void headersSortBothWays() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TableViewer viewer = new TableViewer(shell, SWT.FULL_SELECTION);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			ArticleCodeLabelProvider code = new ArticleCodeLabelProvider();
			ArticlePriceLabelProvider price = new ArticlePriceLabelProvider();
			TableColumn codeColumn = TableViewerPanel.createColumn(viewer, "Code", true, null, SWT.NONE, code,
					new StringViewerComparator(code)).getColumn();
			TableColumn priceColumn = ListEditorWindow.createColumn(viewer, "Prix", true, null, SWT.NONE, price,
					new DoubleViewerComparator(price)).getColumn();
			// Input order is b at 9.5, Ä at 100 and c at 10.
			viewer.setInput(List.of(article("b", 9.5), article("Ä", 100), article("c", 10)));

			// The first click gives 100, 10, 9.5, so Ä, c, b. Comparing the printed prices as text
			// would put "9.5" above "10", so this order needs a numeric comparison.
			priceColumn.notifyListeners(SWT.Selection, null);
			assertArrayEquals(new String[] { "Ä", "c", "b" }, codes(viewer));
			priceColumn.notifyListeners(SWT.Selection, null);
			assertArrayEquals(new String[] { "b", "c", "Ä" }, codes(viewer));

			// The expected order c, b, Ä places Ä below b. Plain code-point order would not give
			// this, because Ä is above c.
			codeColumn.notifyListeners(SWT.Selection, null);
			assertArrayEquals(new String[] { "c", "b", "Ä" }, codes(viewer));
			codeColumn.notifyListeners(SWT.Selection, null);
			assertArrayEquals(new String[] { "Ä", "b", "c" }, codes(viewer));
		} finally {
			shell.dispose();
		}
	}
}
