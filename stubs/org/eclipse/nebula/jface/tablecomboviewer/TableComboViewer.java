/*
 * Stand-in for Nebula's org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer (not on Maven Central).
 * A JFace table viewer over the drop-down table of a TableCombo: the viewer fills the rows from its
 * content and label providers (ITableLabelProvider for several columns), a row picked in the drop-down
 * is the viewer's selection (through the table's own selection events), and the combo shows the selected row. Only the members the project calls.
 */
package org.eclipse.nebula.jface.tablecomboviewer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TableComboViewer extends TableViewer {

	private final TableCombo tableCombo;

	public TableComboViewer(Composite parent, int style) {
		this(new TableCombo(parent, style));
	}

	public TableComboViewer(TableCombo tableCombo) {
		super(tableCombo.getTable());
		this.tableCombo = tableCombo;
	}

	public TableCombo getTableCombo() {
		return tableCombo;
	}

	/** The combo is the viewer's control (its table only shows in the drop-down). */
	@Override
	public Control getControl() {
		// the table while the viewer is being built
		return tableCombo != null ? tableCombo : super.getControl();
	}

	@Override
	protected void setSelectionToWidget(java.util.List list, boolean reveal) {
		super.setSelectionToWidget(list, reveal);
		tableCombo.refreshText(getTable().getSelectionIndex());
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		tableCombo.refreshText(getTable().getSelectionIndex());
	}
}
