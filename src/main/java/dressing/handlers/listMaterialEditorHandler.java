/*
 * Builds and opens the material list window on the handler's shell.
 */
package dressing.handlers;

import dressing.ui.MaterialListWindow;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Shell;

public class listMaterialEditorHandler {
	@Inject
	ESelectionService selectionService;
	@Inject 
	IEventBroker eventBroker;
	@Inject
	IEclipseContext eclipsecontext;

	@Execute
	public void execute(Shell shell) {
		// The window is created before open() shows it.
		MaterialListWindow mechanicDesignWindow = new MaterialListWindow(shell);
		mechanicDesignWindow.create();
		mechanicDesignWindow.open();
	}


	@CanExecute
	public boolean check() {
		// Returning true keeps this command enabled with no project, scene or kitchen open, unlike
		// the handlers that check the project service.
		return true;
	}
}
