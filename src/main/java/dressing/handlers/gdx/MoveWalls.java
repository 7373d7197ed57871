/*
 * Switches the shared tool controller into the mode that allows moving walls. The command
 * parameter is not read, and the command is enabled only while a current kitchen exists.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.controller.tools.ToolController;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class MoveWalls {
	@Inject
	private IProjectService projectService;

	@Execute
	public void execute(ParameterizedCommand command) {
		ToolController.getInstance().setALLOW_WALL_MOVE();
	}

	@CanExecute
	public boolean check() {
		return projectService.getCurrentKitchen().isPresent() ;
	}

}
