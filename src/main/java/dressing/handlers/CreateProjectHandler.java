/*
 * Opens the project-creation wizard in a dialog over the given shell, the wizard being built by
 * the Eclipse context so that its injected fields are filled. The command is always enabled.
 */
package dressing.handlers;

import dressing.ui.project.CreateProjectWizard;
import dressing.ui.util.OpenWizardDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class CreateProjectHandler {
	@Inject
	IEclipseContext eclipsecontext;

	@Execute
	public void execute(Shell shell) {
		CreateProjectWizard wizard = ContextInjectionFactory.make(CreateProjectWizard.class, eclipsecontext);
		OpenWizardDialog dialog = new OpenWizardDialog(shell, wizard);
		// create builds the dialog's controls before open shows it.
		dialog.create();
		dialog.open();
	}

	@CanExecute
	public boolean check() {
		return true;
	}
}
