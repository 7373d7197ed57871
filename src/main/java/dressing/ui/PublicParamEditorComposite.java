/*
 * One editing row for a public parameter. The row shows a label, then either a read-only combo of
 * the elements of the parameter's type or a text field for its default value. Each edit puts the
 * row into the shared dirtyParams map owned by the calling window. That window later calls
 * updateValues with the parameter that should receive the value.
 */
package dressing.ui;

import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import param.MechanicPublicParam;
import param.TypeDefElement;

/**
 * Ligne d'édition d'un paramètre public : son libellé puis sa valeur (liste des éléments de son type,
 * ou texte). Un paramètre modifié est noté dans dirtyParams ; updateValues() reporte la valeur saisie.
 */
public class PublicParamEditorComposite extends Composite {

	private final MechanicPublicParam param;
	/**
	 * Shared with the window; each edit puts this row under its parameter, so a parameter edited
	 * twice still has one entry.
	 */
	private final Map<MechanicPublicParam, PublicParamEditorComposite> dirtyParams;
	private ComboViewer cvElement;
	private Text txtValue;

	/**
	 * @param editable the value can be changed (else only shown)
	 * @param showKey the parameter key is shown after its label
	 */
	public PublicParamEditorComposite(Composite parent, int style, MechanicPublicParam param,
			Map<MechanicPublicParam, PublicParamEditorComposite> dirtyParams, boolean editable, boolean showKey) {
		super(parent, style);
		this.param = param;
		this.dirtyParams = dirtyParams;
		setBackground(parent.getBackground());
		// Two equal-width columns: the label and the value widget.
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// Spans every column of a grid parent, so the row takes the whole width of a two-column
		// editor.
		if (parent.getLayout() instanceof GridLayout)
			setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, ((GridLayout) parent.getLayout()).numColumns, 1));

		Label label = new Label(this, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// An empty or null user label falls back to the name; with showKey, a parameter labelled
		// Largeur with key L is shown as "Largeur (L)".
		String text = param.getUserlabel() != null && !param.getUserlabel().isEmpty() ? param.getUserlabel() : param.getName();
		if (showKey)
			text = text + " (" + param.getKey() + ")";
		label.setText(text != null ? text : "");

		// A type with at least one element gets the combo; no type, or a type with no elements,
		// gets the text field.
		if (param.getTypedef() != null && !param.getTypedef().getTypedefelement().isEmpty()) {
			cvElement = new ComboViewer(this, SWT.READ_ONLY);
			cvElement.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			cvElement.setContentProvider(ArrayContentProvider.getInstance());
			cvElement.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof TypeDefElement) {
						TypeDefElement e = (TypeDefElement) element;
						// An element with no name is shown by its key.
						return e.getName() != null && !e.getName().isEmpty() ? e.getName() : e.getKey();
					}
					return super.getText(element);
				}
			});
			cvElement.setInput(param.getTypedef().getTypedefelement());
			if (param.getTypedefelement() != null)
				cvElement.setSelection(new StructuredSelection(param.getTypedefelement()));
			// Added after the initial selection, so opening the editor does not mark the parameter
			// as changed.
			cvElement.addSelectionChangedListener(e -> dirtyParams.put(param, this));
			// Disabling only stops new choices; the current choice stays visible.
			cvElement.getCombo().setEnabled(editable);
		} else {
			txtValue = new Text(this, SWT.BORDER);
			txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtValue.setText(param.getDefaultvalue() != null ? param.getDefaultvalue() : "");
			// Added after the initial text, so only edits by the user mark the parameter.
			txtValue.addModifyListener(e -> dirtyParams.put(param, this));
			txtValue.setEditable(editable);
		}
	}

	/** copies the entered value into the target parameter */
	public void updateValues(MechanicPublicParam target) {
		// With nothing selected in the combo, the target keeps its element; text is trimmed and
		// stored as the default value, and an empty field stores an empty string.
		if (cvElement != null) {
			Object sel = cvElement.getStructuredSelection().getFirstElement();
			if (sel instanceof TypeDefElement)
				target.setTypedefelement((TypeDefElement) sel);
		} else if (txtValue != null) {
			target.setDefaultvalue(txtValue.getText().trim());
		}
	}
}
