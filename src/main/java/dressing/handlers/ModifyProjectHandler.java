/*
 * Command handler that opens a ProjectEditorWindow for the project selected in the project
 * explorer part. It is enabled only while that selection is a ZaldaLixProject.
 */
package dressing.handlers;

import dressing.model.ZaldaLixProject;
import dressing.ui.project.ProjectEditorWindow;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Shell;

public class ModifyProjectHandler {

	@Inject
	private ESelectionService selectionService;

	@Execute
	public void execute(Shell shell) {
		Object selection = selectionService.getSelection("dressing.part.projectexplorer");
		// instanceof is false for null, so an empty selection opens nothing.
		if (selection instanceof ZaldaLixProject) {
			ProjectEditorWindow window = new ProjectEditorWindow(shell, (ZaldaLixProject) selection);
			window.create();
			window.open();
		}

	}

	@CanExecute
	public boolean check() {
		return selectionService.getSelection("dressing.part.projectexplorer") instanceof ZaldaLixProject;
	}
}
