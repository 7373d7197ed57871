/*
 * Wraps the given scene preferences in a one-page JFace wizard whose page receives the preferences
 * object. Finishing saves the global user preferences and shows an error dialog if the save fails.
 */
package dressing.ui.engine3d.sceneconfig;

import dressing.config.UserPreference;
import dressing.ui.project.HandleConfigWizardPage;

import melrorio.scenes.ScenePreferences;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SceneConfigWizard extends Wizard{
	HandleConfigWizardPage wizardPage ;
	ScenePreferences preferences ;

	public SceneConfigWizard(ScenePreferences preferences) {
		setWindowTitle("Préference de scéne");
		this.preferences = preferences;
	}
	
	public void addPages() {
		wizardPage = new HandleConfigWizardPage("", preferences);
		wizardPage.setPreferences(preferences);
		addPage(wizardPage);
	}

	public boolean performFinish() {
		try {
			UserPreference.getPreference().save();
		} catch (XMLStreamException | IOException e) {
			e.printStackTrace();
			Shell shell = Display.getCurrent().getActiveShell();
			MessageDialog.openError(shell, "Erreur", "Erreur lors de sauveguarde "+e.getMessage());
		}
		// Returned even after a failed save, so the wizard closes once the error dialog is
		// dismissed.
		return true;
	}

}
