package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.GestionLabelProvider;
import dressing.ui.util.ListEditorWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only combo of library items with buttons to open their list window, add one and modify the
 * selected one; the combo's items are reloaded after each of them.
 */
public abstract class ElementComboSelect extends Composite {

	private final ComboViewer comboViewer;
	private final Button btnList;
	private final Button btnAdd;
	private final Button btnModify;

	/** the items are a list */
	public IContentProvider getContentProvider() {
		return ArrayContentProvider.getInstance();
	}

	/** the library items are shown by their name */
	public IBaseLabelProvider getLabelProvider() {
		return GestionLabelProvider.getInstance();
	}

	public abstract Object getinput();

	public abstract void addElement();

	public abstract void Modify();

	public abstract ListEditorWindow getListEditorWindow();

	public ElementComboSelect(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		comboViewer = new ComboViewer(this, SWT.READ_ONLY);
		comboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboViewer.setContentProvider(getContentProvider());
		comboViewer.setLabelProvider(getLabelProvider());
		comboViewer.setInput(getinput());

		btnList = createButton("...", "Liste");
		btnList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ListEditorWindow window = getListEditorWindow();
				if (window != null) {
					window.create();
					window.open();
					refresh();
				}
			}
		});
		btnAdd = createButton("+", "Ajouter");
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addElement();
				refresh();
			}
		});
		btnModify = createButton("\u270E", "Modifier");
		btnModify.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Modify();
				refresh();
			}
		});
	}

	private Button createButton(String text, String tooltip) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		button.setToolTipText(tooltip);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		return button;
	}

	/** leaves out the list button of a combo that has no list window to open */
	protected void hideListButton() {
		btnList.setVisible(false);
		((GridData) btnList.getLayoutData()).exclude = true;
	}

	/** Reloads the items and keeps the selection when it is still there. */
	public void refresh() {
		Object selected = comboViewer.getStructuredSelection().getFirstElement();
		comboViewer.setInput(getinput());
		if (selected != null) {
			comboViewer.setSelection(new StructuredSelection(selected));
		}
	}

	/** A name asked in a small dialog, or null when cancelled or empty. */
	protected String askName(String title, String initial) {
		InputDialog dialog = new InputDialog(getShell(), title, "Nom", initial,
				text -> text == null || text.trim().isEmpty() ? "Le nom est obligatoire" : null);
		if (dialog.open() != Window.OK) {
			return null;
		}
		return dialog.getValue().trim();
	}

	/** the items after a placeholder entry standing for "no selection" */
	protected static List<Object> withNoSelection(Collection<?> items) {
		List<Object> input = new ArrayList<>();
		input.add(new Object());
		input.addAll(items);
		return input;
	}

	protected void saveGestion() {
		ResourceManagers.getIntance().saveGestion();
	}

	protected Object getSelected() {
		return comboViewer.getStructuredSelection().getFirstElement();
	}

	public ComboViewer getComboViewer() {
		return comboViewer;
	}

	public Button getBtnAdd() {
		return btnAdd;
	}

	public Button getBtnModify() {
		return btnModify;
	}
}
