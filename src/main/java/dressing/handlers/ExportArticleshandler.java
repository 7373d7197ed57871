/*
 * Command handler that passes the current project to the project service's create method. The call
 * is queued with asyncExec, so it runs later on the UI thread and execute returns before create
 * runs. The @CanExecute check keeps the command disabled while no current project exists.
 */
package dressing.handlers;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExportArticleshandler {

	@Inject
	ESelectionService selectionService;
	@Inject
	IEclipseContext eclipsecontext;
	@Inject
	IProjectService projectService;

	@Execute
	public void execute(Shell shell) {

		Display.getDefault().asyncExec(() -> {
			// Optional.get() throws NoSuchElementException on an empty Optional, and the cast
			// requires the current project to be a ZaldaLixProject.
			projectService.create((ZaldaLixProject) projectService.getCurrentProject().get());
		});

	}

	@CanExecute
	public boolean check() {
		return projectService.getCurrentProject().isPresent();
	}
}
