/*
 * A bordered panel that shows a List of objects in a virtual SWT table through a JFace viewer with
 * a lazy content provider, so each row is filled only when the table asks for its index. Callers
 * hand the list to refresh(List) or setInput, which store it in the provider and set the row count
 * the virtual table displays. Columns come from the static createColumn, whose header click
 * toggles the sort direction and, under a lazy provider, swaps in a sorted copy of the list. Each
 * resize of the panel recomputes the column widths.
 */
package dressing.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A classic table presentation of a list of objects.
 */
public class TableViewerPanel extends Composite {

	protected final TableViewer tableViewer;
	protected final Table table;

	public TableViewerPanel(Composite parent, int style) {
		// The panel itself always gets SWT.BORDER; the caller's style goes to the table instead,
		// with SWT.VIRTUAL added so that rows are requested one index at a time.
		super(parent, SWT.BORDER);

		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		tableViewer = new TableViewer(this, style | SWT.VIRTUAL);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// сontent provider
		tableViewer.setContentProvider(createContentProvider());

		// Column widths depend on the panel's client area, so they are recomputed on every resize.
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				resizeColumns();
			}
		});

	}

	/**
	 * Protected so a subclass can supply another provider; the default one expects a List as
	 * input.
	 */
	protected IContentProvider createContentProvider() {
		return new ILazyContentProvider() {
			private List<Object> elements = Collections.emptyList();

			@Override
			public void updateElement(int index) {
				// Indices outside the list are ignored, e.g. the table asking for index 5 while
				// the list holds only 3 elements.
				if (index >= 0 && index < elements.size())
					tableViewer.replace(elements.get(index), index);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Any input that is not a List, null included, becomes an empty list, so
				// updateElement then fills nothing.
				elements = (newInput instanceof List) ? (List<Object>) newInput : Collections.emptyList();
			}

			@Override
			public void dispose() {
			}
		};
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public void refresh(List<Object> input) {
		// Painting is suspended for the whole update and restored in finally even if a step
		// throws; input must be non-null because its size is read.
		table.setRedraw(false);
		try {
			tableViewer.setInput(input);
			// The lazy provider never reports a size, so this count alone decides how many rows
			// the virtual table shows.
			tableViewer.setItemCount(input.size());
			tableViewer.refresh();
		} finally {
			table.setRedraw(true);
		}
	}

	public void refresh() {
		tableViewer.refresh();
	}

	public void setInput(Object input) {
		tableViewer.setInput(input);
		// Input that is not a List leaves the previous row count unchanged.
		if (input instanceof List)
			tableViewer.setItemCount(((List<?>) input).size());
		tableViewer.refresh();
	}

	public IStructuredSelection getStructuredSelection() {
		return tableViewer.getStructuredSelection();
	}

	public static TableViewerColumn createColumn(final TableViewer viewer, String title, boolean moveable, Image image, final int alignment,
			ColumnLabelProvider labelProvider, final ViewerComparator columnSorter) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		viewerColumn.setLabelProvider(labelProvider);

		final TableColumn column = viewerColumn.getColumn();
		column.setAlignment(alignment);
		column.setMoveable(moveable);
		column.setText(title);
		column.setImage(image);
		column.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				Table t = viewer.getTable();
				// Clicking the current sort column while it is descending switches it to
				// ascending; any other click, including the first click on a new column, sorts
				// descending.
				int direction = t.getSortColumn() == column && t.getSortDirection() == SWT.DOWN ? SWT.UP : SWT.DOWN;
				t.setSortDirection(direction);
				t.setSortColumn(column);
				viewer.setComparator(columnSorter);
				// With a lazy provider the displayed order is the list's own order, so the input
				// is replaced by a sorted copy and the caller's list keeps its order.
				if (columnSorter != null && viewer.getContentProvider() instanceof ILazyContentProvider
						&& viewer.getInput() instanceof List) {
					List<Object> sorted = new ArrayList<>((List<?>) viewer.getInput());
					sorted.sort((a, b) -> columnSorter.compare(viewer, a, b));
					viewer.setInput(sorted);
				}
				viewer.refresh();
				t.setRedraw(true);

			}
		});

		return viewerColumn;
	}

	public void resizeColumns() {

		// Nothing to size, and columns[0] would not exist.
		if (table.isDisposed() || table.getColumnCount() == 0)
			return;

		// the tab occupies all the surface.
		Rectangle area = getClientArea();
		// Example: a 920-pixel client area with a 1-pixel border and a visible 17-pixel scrollbar
		// leaves 900.
		int availableCx = area.width - 2 * table.getBorderWidth(); // скорректировано с бордюром
		if (table.getVerticalBar() != null && table.getVerticalBar().isVisible()) { // скорректировано с полосой прокрутки
			availableCx -= table.getVerticalBar().getSize().x;
		}

		table.setSize(area.width, area.height);

		// The first column is fixed at 300 pixels and the rest share what remains equally: with
		// 900 available and 4 columns, each of the other three gets (900-300)/3 = 200, and integer
		// division leaves any remainder unused.
		table.getColumns()[0].setWidth(300);
		if (table.getColumnCount() > 1) {
			int spaceBy = (availableCx - 300) / (table.getColumnCount() - 1);
			for (int i = 1; i < table.getColumnCount(); i++) {
				table.getColumns()[i].setWidth(spaceBy);
			}
		}
	}

}
