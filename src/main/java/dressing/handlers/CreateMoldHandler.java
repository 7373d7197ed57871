/*
 * Eclipse e4 command handler that ends the polygon being drawn in the plan. It passes the
 * polygon's vertices and the drawer's transform, read before drawing ends, to a mold creation
 * dialog. The command is enabled only while the polygon drawer has a parent.
 */
package dressing.handlers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.gardaria.zaldalix.ui.dialogs.MoldCreationWindow;

import geometry.Polygon;
import geometry.PolygonDrawer;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class CreateMoldHandler {

	public CreateMoldHandler() {
	}	
	
	@Execute
	public void execute(Shell shell) {
		Matrix4 transform = PolygonDrawer.getInstance().getTransform();
		Polygon poly = PolygonDrawer.getInstance().endDrawing();
		// the plan draws the drawer in its render thread: it quits there
		Gdx.app.postRunnable(PolygonDrawer.getInstance()::quit);
		
		MoldCreationWindow moldCreationWindow = new MoldCreationWindow(shell, poly.getVertices(), transform);
		moldCreationWindow.open();
		
	}
	
	@CanExecute
	public boolean check() {
		if(PolygonDrawer.getInstance().getParent() != null)
			return true;
		return false;
	}
}
