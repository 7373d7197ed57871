/*
 * Opens, on the active shell, a wizard dialog for the scene preferences held by the user
 * preference; the command is always enabled.
 */
package dressing.handlers;

import dressing.config.UserPreference;
import dressing.ui.engine3d.sceneconfig.SceneConfigWizard;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class scenePreferenceWizardHandler {

	@Execute
	public void execute(Shell shell) {
		WizardDialog dialog = new WizardDialog(shell, new SceneConfigWizard(UserPreference.getPreference().getScenePreferences()));
		dialog.open();
	}

	@CanExecute
	public boolean check() {
		return true;
	}
}
