/*
 * Hands the 3D scene export to the worker dispatcher as a runnable, so it runs through that
 * dispatcher rather than inside the command call. The command is always enabled.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import melrorio.screens.room3d.Room3DController;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class ExportSceneHandler {
	@Inject
	private IWorkerDispatcher workerDispatcher;

	@Execute
	public void execute(Shell shell) {
		workerDispatcher.postRunnable(()->Room3DController.getInstance().exportScene());
	}
	
	@CanExecute
	public boolean check() {
		return  true;
	}
	
}
