/*
 * Builds a two-column SWT form of a model's parameters and writes each edit straight back into
 * that model's parameter map.
 */
package com.gardaria.zaldalix.parametric_model.api.ui;

import com.gardaria.zaldalix.parametric_model.api.core.ParametricModel;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** a label and a field for each parameter of a model; a valid number typed in a field is set in the model */
public class ParametricModelUIFactory {

	public void createUI(ParametricModel model, Composite parent) {
		// A null model leaves the parent untouched, including its layout.
		if (model == null)
			return;
		// Replaces the parent's layout but removes no existing children, so a second call adds a
		// second set of rows.
		parent.setLayout(new GridLayout(2, false));
		for (Map.Entry<String, Double> parameter : model.getParameters().entrySet()) {
			Label label = new Label(parent, SWT.NONE);
			label.setText(parameter.getKey());
			Text text = new Text(parent, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setText(String.valueOf(parameter.getValue()));
			text.addModifyListener(e -> {
				try {
					// A comma counts as a decimal point, so "12,5" stores 12.5. Text that does not
					// parse keeps the old value in the map and turns the field red.
					model.getParameters().put(parameter.getKey(), Double.parseDouble(text.getText().replace(',', '.')));
					// A null foreground restores the default colour once the text parses again.
					text.setForeground(null);
				} catch (NumberFormatException ex) {
					text.setForeground(text.getDisplay().getSystemColor(SWT.COLOR_RED));
				}
			});
		}
		// Lays out every descendant so the new rows get their sizes.
		parent.layout(true, true);
	}
}
