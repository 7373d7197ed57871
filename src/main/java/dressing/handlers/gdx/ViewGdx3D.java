/*
 * Switches the game to the shared 3D room screen, enabled only when a current kitchen exists. The
 * switch is posted with Gdx.app.postRunnable, so it runs on the libGDX application thread rather
 * than on the thread that runs the handler.
 */
package dressing.handlers.gdx;

import com.badlogic.gdx.Gdx;
import com.gardaria.zaldalix.services.IProjectService;

import melrorio.scenes.Scene;
import melrorio.screens.room3d.Room3DScreen;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class ViewGdx3D {
	@Inject
	IEclipseContext  eclipsecontext;
	@Inject
	IProjectService projectService;

	@Execute
	public void execute() {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Scene.game.setScreen(Room3DScreen.getInstance());
			}
		});
	}


	@CanExecute
	public boolean check() {
		return projectService.getCurrentKitchen().isPresent() ;
	}
}
