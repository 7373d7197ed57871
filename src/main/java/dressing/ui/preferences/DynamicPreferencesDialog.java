/*
 * Builds a tabbed dialog from a label map and the ReportingPreferences singleton. groupKeys fixes
 * the tabs and their order, and createDialogArea picks a widget per key from its label and records
 * the value shown as a string in fields and initialValues. okPressed reads each widget back in the
 * same string format, compares it with that record, and writes and saves only the differences. A
 * value that is not a number, or a failed save, keeps the dialog open.
 */
package dressing.ui.preferences;

import java.io.IOException;
import dressing.config.ReportingPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Préférences construites à partir d'une table de libellés : une clé sans point est un onglet
 * ("report"), une clé "onglet.nom" une préférence de cet onglet. Une préférence dont le libellé
 * parle de mm est un nombre, celle de remplacement (clé→valeur) un texte, les autres des cases à
 * cocher. Seules les valeurs modifiées sont écrites dans les préférences, enregistrées à la validation.
 */
public class DynamicPreferencesDialog extends Dialog {

	/** boolean preferences whose callers read them with false as default */
	private static final Set<String> FALSE_BY_DEFAULT = Set.of("superoupe.SenseFilInverse", "superoupe.VueRainureLine",
			"report.SenseFilInverse", "DXF.VueRainureLine", "Gcode.addPieceName", "report.isUseSalePrice");

	private final Map<String, String> labels;
	/**
	 * Insertion-ordered map from key to widget; filled in createDialogArea and read in okPressed,
	 * which therefore needs the dialog area to have been created.
	 */
	private final Map<String, Control> fields = new LinkedHashMap<>();
	/**
	 * Values as first shown, in the exact format okPressed produces, so an untouched field
	 * compares equal and is not written.
	 */
	private final Map<String, String> initialValues = new LinkedHashMap<>();

	public DynamicPreferencesDialog(Shell parentShell, Map<String, String> labels) {
		super(parentShell);
		// APPLICATION_MODAL blocks input to the rest of the application while the dialog is open.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.labels = labels;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Préférences");
	}

	/** groups the preference keys by tab (the part before the first dot), sorted */
	static Map<String, List<String>> groupKeys(Map<String, String> labels) {
		// The TreeMap orders tabs alphabetically, and iterating a sorted copy of the labels orders
		// the keys within each tab.
		Map<String, List<String>> groups = new TreeMap<>();
		for (String key : new TreeMap<>(labels).keySet()) {
			int dot = key.indexOf('.');
			// dot > 0 skips keys with no dot, which are tab titles, and keys starting with a dot;
			// for "report.isUseSalePrice" the tab is "report".
			if (dot > 0)
				groups.computeIfAbsent(key.substring(0, dot), k -> new ArrayList<>()).add(key);
		}
		return groups;
	}

	static boolean isNumber(String key, String label) {
		// "mm" anywhere in the label makes the preference numeric; a null label is neither a
		// number nor a text.
		return label != null && label.contains("mm");
	}

	static boolean isText(String key, String label) {
		return label != null && label.contains("→");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		TabFolder tabs = new TabFolder(area, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ReportingPreferences prefs = ReportingPreferences.getInstance();

		for (Map.Entry<String, List<String>> group : groupKeys(labels).entrySet()) {
			TabItem item = new TabItem(tabs, SWT.NONE);
			// The tab title is the label stored under the bare tab key, or the key itself when no
			// such label exists.
			item.setText(labels.getOrDefault(group.getKey(), group.getKey()));
			Composite page = new Composite(tabs, SWT.NONE);
			page.setLayout(new GridLayout(2, false));
			item.setControl(page);

			for (String key : group.getValue()) {
				String label = labels.get(key);
				Control field;
				String value;
				if (isNumber(key, label) || isText(key, label)) {
					new Label(page, SWT.NONE).setText(label);
					Text text = new Text(page, SWT.BORDER);
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					// Numbers go through String.valueOf of a double, so 5 shows as "5.0", the same
					// form okPressed produces after parsing.
					value = isNumber(key, label) ? String.valueOf(prefs.getProperty(key, 0.0)) : prefs.getProperty(key, "");
					text.setText(value);
					field = text;
				} else {
					Button check = new Button(page, SWT.CHECK);
					check.setText(label);
					// The check box spans both grid columns because it carries its own text
					// instead of a separate label.
					check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					// For an unset key the box starts checked unless the key is listed in
					// FALSE_BY_DEFAULT.
					value = String.valueOf(prefs.getProperty(key, !FALSE_BY_DEFAULT.contains(key)));
					check.setSelection(Boolean.parseBoolean(value));
					field = check;
				}
				fields.put(key, field);
				initialValues.put(key, value);
			}
		}
		return area;
	}

	private static String valueOf(Control field) {
		if (field instanceof Button)
			return String.valueOf(((Button) field).getSelection());
		// Text is trimmed, so added surrounding spaces alone do not count as a change.
		return ((Text) field).getText().trim();
	}

	@Override
	protected void okPressed() {
		Map<String, String> changed = new LinkedHashMap<>();
		for (Map.Entry<String, Control> e : fields.entrySet()) {
			String value = valueOf(e.getValue());
			if (isNumber(e.getKey(), labels.get(e.getKey()))) {
				try {
					// A comma is accepted as decimal mark: "12,5" becomes "12.5", and "12" becomes
					// "12.0", which equals an initial "12.0" and is not saved.
					value = String.valueOf(Double.parseDouble(value.replace(',', '.')));
				} catch (NumberFormatException ex) {
					MessageDialog.openError(getShell(), "Valeur invalide", labels.get(e.getKey()) + " doit être un nombre");
					// Returning before super.okPressed keeps the dialog open, and nothing has been
					// written yet because changes are applied only after the loop.
					return;
				}
			}
			if (!value.equals(initialValues.get(e.getKey())))
				changed.put(e.getKey(), value);
		}
		if (!changed.isEmpty()) {
			ReportingPreferences prefs = ReportingPreferences.getInstance();
			// Values go into the shared properties object before saving; if the save throws they
			// remain set in memory while the dialog stays open.
			changed.forEach((key, value) -> prefs.getProperties().setProperty(key, value));
			try {
				prefs.saveProperties();
			} catch (IOException ex) {
				MessageDialog.openError(getShell(), "Préférences", "Préférences non enregistrées : " + ex.getMessage());
				return;
			}
		}
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels; the shell can still be resized.
		return new Point(700, 600);
	}
}
