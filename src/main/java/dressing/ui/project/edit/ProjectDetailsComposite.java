/*
 * Builds a two-column SWT form over a ProjectModification draft: a read-only project name, then
 * labelled text boxes whose edits are written straight back into the draft. Each editable box
 * pushes its current text to the matching draft setter on every change, so the draft tracks what
 * is typed. Null draft values are shown as empty text.
 */
package dressing.ui.project.edit;

import dressing.controller.ProjectModification;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProjectDetailsComposite  extends Composite {

	public ProjectDetailsComposite(Composite parent, ProjectModification draft) {
        super(parent, SWT.NONE);

        setLayout(new GridLayout(2, false));

        new Label(this, SWT.NONE).setText("Nom de projet:");
        // The name box is read-only and has no listener, so this form never changes the project
        // name.
        Text name = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        name.setText(text(draft.getProjectName()));

        field("Client:", draft.getClient(), draft::setClient);
        field("Téléphone:", draft.getClientNumber(), draft::setClientNumber);
        field("Commercial:", draft.getCommercial(), draft::setCommercial);
        field("Mobile Commercial:", draft.getCommercialPhone(),
                     draft::setCommercialPhone);
      
        field("Site:", draft.getSite(), draft::setSite);
        field("Chantier", draft.getChantier(), draft::setChantier);
        field("Étage", draft.getEtage(), draft::setEtage);
        field("Appartement", draft.getAppartement(), draft::setAppartement);
    }

    /**
     * Adds a label and its text box as two cells, filling one row of the two-column grid, so the
     * order of calls sets the order of rows.
     */
    private void field(String label, String initial, Consumer<String> setter) {
        new Label(this, SWT.NONE).setText(label);
        Text control = new Text(this, SWT.BORDER);
        control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        control.setText(text(initial));
        // The listener is attached after the initial setText, so filling the box does not call the
        // setter; a null initial value is not turned into "" in the draft unless the user edits
        // it.
        control.addModifyListener((ModifyEvent event) -> setter.accept(control.getText()));
    }

    /**
     * SWT Text.setText rejects null, so null draft values become "" before display.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
