/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.tablecombo.TableCombo (not on Maven Central).
 * A combo whose drop-down is a table: a text field and an arrow button; the arrow (or a click in the
 * text when read only) opens a popup holding the table, and a click on a row selects it, shows its text
 * and sends SWT.Selection to the combo's listeners; a click elsewhere closes it. Only the members the project calls.
 */
package org.eclipse.nebula.widgets.tablecombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class TableCombo extends Composite {

	private final Label imageLabel;
	private final Text text;
	private final Button arrow;
	private final Shell popup;
	private final Table table;
	private boolean updateSelectionOnEnter;
	/** Closes the drop-down on a click anywhere but in it or on the combo. */
	private final Listener outsideClick;
	private final int visibleItemCount = 10;

	public TableCombo(Composite parent, int style) {
		super(parent, style & ~SWT.READ_ONLY);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		imageLabel = new Label(this, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The text is always created read-only and the READ_ONLY style is dropped, so only
		// setEditable makes it editable; in Nebula's TableCombo, the text is editable unless
		// SWT.READ_ONLY is passed.
		text.setEditable(false);
		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		arrow.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));

		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		outsideClick = e -> {
			if (e.widget instanceof Control c && !c.isDisposed()
					&& (c.getShell() == popup || c == text || c == arrow)) {
				return;
			}
			setDropped(false);
		};

		arrow.addListener(SWT.Selection, e -> setDropped(!isDropped()));
		text.addListener(SWT.MouseDown, e -> {
			if (!text.getEditable()) {
				setDropped(!isDropped());
			}
		});
		text.addListener(SWT.DefaultSelection, e -> {
			if (updateSelectionOnEnter) {
				int index = indexStartingWith(text.getText());
				if (index >= 0) {
					selectRow(index);
				}
			}
		});
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ARROW_DOWN) {
				setDropped(true);
				table.setFocus();
			} else if (e.keyCode == SWT.ESC) {
				setDropped(false);
			}
		});
		table.addListener(SWT.MouseUp, e -> {
			int index = table.getSelectionIndex();
			if (index >= 0) {
				selectRow(index);
			}
		});
		table.addListener(SWT.DefaultSelection, e -> {
			int index = table.getSelectionIndex();
			if (index >= 0) {
				selectRow(index);
			}
		});
		addListener(SWT.Dispose, e -> {
			getDisplay().removeFilter(SWT.MouseDown, outsideClick);
			if (!popup.isDisposed()) {
				popup.dispose();
			}
		});
	}

	/** Row picked by the user: shows it, hides the popup and tells the combo's listeners. */
	private void selectRow(int index) {
		table.setSelection(index);
		refreshText(index);
		setDropped(false);
		Event event = new Event();
		event.item = table.getItem(index);
		notifyListeners(SWT.Selection, event);
	}

	private int indexStartingWith(String prefix) {
		String p = prefix.trim().toLowerCase();
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().toLowerCase().startsWith(p)) {
				return i;
			}
		}
		return -1;
	}

	/** Shows the text and image of the given row (none when index < 0). */
	public void refreshText(int index) {
		if (index >= 0 && index < table.getItemCount()) {
			TableItem item = table.getItem(index);
			text.setText(item.getText());
			imageLabel.setImage(item.getImage());
		} else {
			text.setText("");
			imageLabel.setImage(null);
		}
		layout(true);
	}

	public boolean isDropped() {
		return popup.isVisible();
	}

	public void setDropped(boolean drop) {
		if (drop == isDropped()) {
			return;
		}
		if (!drop) {
			popup.setVisible(false);
			getDisplay().removeFilter(SWT.MouseDown, outsideClick);
			return;
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		int rows = Math.max(1, Math.min(visibleItemCount, table.getItemCount()));
		Point size = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int height = table.getHeaderHeight() + rows * table.getItemHeight() + table.getBorderWidth() * 2 + 4;
		Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
		popup.setBounds(bounds.x, bounds.y + bounds.height, Math.max(bounds.width, Math.min(size.x, 800)), height);
		popup.setVisible(true);
		getDisplay().addFilter(SWT.MouseDown, outsideClick);
		int selected = table.getSelectionIndex();
		if (selected >= 0) {
			table.showSelection();
		}
	}

	public Table getTable() {
		return table;
	}

	public Text getTextControl() {
		return text;
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	public void setUpdateSelectionOnEnter(boolean updateSelectionOnEnter) {
		this.updateSelectionOnEnter = updateSelectionOnEnter;
	}

	/** One column per header text. */
	public void defineColumns(String[] headers) {
		for (TableColumn column : table.getColumns()) {
			column.dispose();
		}
		for (String header : headers) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(header);
		}
	}

	/** The given number of untitled columns. */
	public void defineColumns(int count) {
		String[] headers = new String[count];
		java.util.Arrays.fill(headers, "");
		defineColumns(headers);
	}

	public void setShowTableHeader(boolean show) {
		table.setHeaderVisible(show);
	}

	/** Index of the row whose first column reads the given text, or -1. */
	public int indexOf(String string) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().equals(string)) {
				return i;
			}
		}
		return -1;
	}

	public void select(int index) {
		if (index < 0 || index >= table.getItemCount()) {
			table.deselectAll();
			refreshText(-1);
			return;
		}
		table.setSelection(index);
		refreshText(index);
	}

	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}

	public String getText() {
		return text.getText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		arrow.setEnabled(enabled);
		if (!enabled) {
			setDropped(false);
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}
}
