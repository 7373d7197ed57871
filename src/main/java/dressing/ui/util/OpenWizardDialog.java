/*
 * Lets WizardDialog build its standard buttons, then relabels Back, Next, Finish and Cancel by
 * their ids.
 */
package dressing.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** The wizard dialog of the project and form wizards, with French button labels. */
public class OpenWizardDialog extends WizardDialog {

	public OpenWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons exist only after super has created them, so the relabelling must follow it;
		// setLabel skips any id the dialog did not create.
		super.createButtonsForButtonBar(parent);
		setLabel(IDialogConstants.BACK_ID, "< Précédent");
		setLabel(IDialogConstants.NEXT_ID, "Suivant >");
		setLabel(IDialogConstants.FINISH_ID, "Terminer");
		setLabel(IDialogConstants.CANCEL_ID, "Annuler");
	}

	private void setLabel(int id, String label) {
		Button button = getButton(id);
		if (button != null) {
			button.setText(label);
		}
	}
}
