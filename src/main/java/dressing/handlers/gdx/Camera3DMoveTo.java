/*
 * Handles a camera command whose direction parameter either broadcasts a camera reset event or
 * nudges the camera of the active 3D room screen by a fixed 0.1 step along one axis. The command
 * is enabled only while a project is open.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.events.EventDriver;

import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room3d.Room3DController;
import melrorio.screens.room3d.Room3DScreen;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;

public class Camera3DMoveTo {
	@Inject
	@Service
	private IProjectService projectService;
	
	@Execute
	public void execute(ParameterizedCommand  command) {
		
		// Without the direction parameter the command does nothing.
		if (command.getParameterMap().get("dressing.commandparameter.camera.move.to.direction") != null) {
			String persp = (String) command.getParameterMap().get("dressing.commandparameter.camera.move.to.direction");
			
			// The reset goes out through the event driver with no payload, so it skips the 3D
			// screen and controller checks below.
			if (persp.equals("adjust")) {
				EventDriver.getDriver().deliverEvent(SceneEvent.RESET_CAMERA, null);
				return;
			} else {
				// Move directions are ignored while any other screen is active.
				if (Scene.game.getScreen() instanceof Room3DScreen) {
					Room3DController controller = ((Room3DScreen) Scene.game.getScreen()).getController();
					
					// Returns silently until a controller and its camera exist.
					if (controller == null || controller.getCameraController().getCamera() == null) {
						return;
					}
					// Forward, up and right pass +0.1 and their opposites pass -0.1. For example,
					// "left" calls moveLaterally(-0.1f). Any other value reaches default and moves
					// nothing.
					switch (persp) {
					case "forward":
						controller.getCameraController().moveForward(0.1f);
						break;
					case "back":
						controller.getCameraController().moveForward(-0.1f);
						break;
					case "up":
						controller.getCameraController().moveVertically(0.1f);
						break;
					case "down":
						controller.getCameraController().moveVertically(-0.1f);
						break;
					case "left":
						controller.getCameraController().moveLaterally(-0.1f);
						break;
					case "right":
						controller.getCameraController().moveLaterally(0.1f);
						break;
					
					default:
						break;
					}
				}
			}
		}
	}
	
	@CanExecute
	public boolean check() {
		return projectService.getCurrentProject().isPresent() ;
	}
}
