/*
 * Opens the covering creator dialog on the handler's shell, seeded with a wood covering built from
 * its default values. The command is enabled only when a current scene exists.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.ui.dialogs.HabillageCreator;

import melrorio.fabs3d.WoodCovering;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.swt.widgets.Shell;

public class CreateHabillage {
	@Inject
	@Service
	private IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		HabillageCreator window = new HabillageCreator(shell, WoodCovering.withDefaultValues());
		window.open();
		
		
	}
	
	
	@CanExecute
	public boolean check() {
		return  projectService.getCurrentScene().isPresent();
	}
}
