/*
 * Opens the scene configuration editor loaded with the current scene's preferences. The command is
 * enabled only while a current scene exists.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.ui.engine3d.sceneconfig.SceneConfigurationEditorWindow;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.swt.widgets.Shell;

public class SetScenePreferences {
	@Inject
	@Service
	private IProjectService projectService;

	@Execute
	public void execute(Shell shell) {
		SceneConfigurationEditorWindow window = new SceneConfigurationEditorWindow(shell, 2);
		// get() relies on check() having found a current scene. With an empty Optional it would
		// throw NoSuchElementException.
		window.setPreferences(projectService.getCurrentScene().get().getPreferences());
		window.open();
	}
	
	
	@CanExecute
	public boolean check() {
		return  projectService.getCurrentScene().isPresent();
	}
}
