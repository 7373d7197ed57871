/*
 * Opens a new material import window each time the command runs; the command is always enabled.
 */
package dressing.handlers;

import dressing.ui.ImportMaterialWindow;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class importMaterialHandler {

	@Execute
	public void execute() {
		new ImportMaterialWindow().open();
	}

	@CanExecute
	public boolean check() {
		return true;
	}
}
