/*
 * Opens the restore wizard in a dialog over the given shell, the wizard being built by the Eclipse
 * context so that its injected fields are filled. The command is enabled only while the project
 * service has a current project.
 */
package dressing.handlers;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.ui.project.RestoreProjectWizard;
import dressing.ui.util.OpenWizardDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.swt.widgets.Shell;

public class RestoreProjectHandler {
	@Inject
	IEclipseContext eclipsecontext;

	@Inject
	@Service
	private IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		RestoreProjectWizard wizard = ContextInjectionFactory.make(RestoreProjectWizard.class, eclipsecontext);
		OpenWizardDialog dialog = new OpenWizardDialog(shell, wizard);
		dialog.create();
		dialog.open();
	}

	@CanExecute
	public boolean check() {
		// getCurrentProject gives an Optional; a closed project gives an empty one, which disables
		// the command.
		return projectService.getCurrentProject().isPresent();
	}
}
