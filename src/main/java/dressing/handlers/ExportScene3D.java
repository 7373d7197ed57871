/*
 * Command handler that, only while a Room3DScreen is showing, posts the room controller's enhanced
 * render to the worker dispatcher rather than running it on the calling thread.
 */
package dressing.handlers;

import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import melrorio.scenes.Scene;
import melrorio.screens.room3d.Room3DController;
import melrorio.screens.room3d.Room3DScreen;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class ExportScene3D {
	@Inject
	private IWorkerDispatcher workerDispatcher;

	@Execute
	public void execute(Shell shell) {
		if (Scene.game.getScreen() instanceof Room3DScreen) {
			System.out.println("exporting scene 3d");
			workerDispatcher.postRunnable(() -> {
				Room3DController.getInstance().enhancedRender();
			});
		}

	}

	@CanExecute
	public boolean check() {
		// Enabled unconditionally; execute itself does nothing when another screen is active.
		return true;
	}
}
