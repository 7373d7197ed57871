/*
 * Prompts for one value in a JFace dialog with OK and Cancel buttons. The caller passes a starting
 * value and optional labels. createDialogArea builds a labelled text field only when that value is
 * a String or null. Each edit in the field overwrites the stored value, which getValue returns
 * once the dialog has closed.
 */
package com.gardaria.zaldalix.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DynamicUserInputDialog<T> extends Dialog {

	/**
	 * Only the first entry is read, as the caption beside the text field.
	 */
	private String[] labels;
	private T value;

	public DynamicUserInputDialog(Shell shell, T value, String... labels) {
		super(shell);
		this.labels = labels;
		this.value = value;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A null starting value is treated as text, so a dialog built without one still shows the
		// field.
		Class<?> clazz = value != null ? value.getClass() : String.class;

		if (clazz == String.class) {
			createContentForText(container);
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	private void createContentForText(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NONE);
		String labelText = "Value:";
		// With no labels given, the caption stays "Value:".
		if (labels != null && labels.length > 0) {
			labelText = labels[0];
		}
		label.setText(labelText);

		final Text textControl = new Text(composite, SWT.BORDER | SWT.SINGLE);
		textControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// A starting value is shown fully selected, so typing replaces it at once.
		if (value != null) {
			textControl.setText(value.toString());
			textControl.selectAll();
		}

		// The text is stored on every keystroke. getValue therefore returns the last edit even
		// when the dialog is cancelled. The cast is unchecked, so the stored object is always a
		// String.
		textControl.addModifyListener((e) -> {
			@SuppressWarnings("unchecked")
			T newVal = (T) textControl.getText();
			this.value = newVal;
		});
	}

	public T getValue() {
		return value;
	}
}
