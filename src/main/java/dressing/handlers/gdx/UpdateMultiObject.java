/*
 * Opens a bulk edit window for the current kitchen, aimed at the kitchen elements in the shared
 * group selection. The window opens only when the selection is non-null and non-empty. It is
 * created, given its targets and titled before it is shown.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.ui.Control.MultiObjectActionWidow;

import melrorio.Commun.GroupSelection;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObject;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Display;

public class UpdateMultiObject {
	@Inject
	private IProjectService projectService;

	@Execute
	public void execute() {
		// The kitchen's get() depends on canExecute() having found a current kitchen.
		MultiObjectActionWidow window  =
				new MultiObjectActionWidow(Display.getDefault().getActiveShell(),projectService.getCurrentKitchen().get());
		HashSet<WorldObject> selection = GroupSelection.getInstance().getSelection();
		if (selection != null && selection.size() > 0) {
			ArrayList<KitchenElement> targets = new ArrayList<>();
			// Selected objects that are not kitchen elements are dropped, so targets can be empty
			// even when the selection is not.
			for (Object object : selection) {
				if (object instanceof KitchenElement) {
					targets.add((KitchenElement) object);
				}
			}
			// The window is created before targets and title are set, and opened only after both.
			window.create();
			window.setTargets(targets);
			window.getShell().setText("Modifier les Objets S\u00e9lectionn\u00e9s");
			window.open();

		}
	}

	@CanExecute
	public boolean canExecute() {
		return  projectService.getCurrentKitchen().isPresent();
	}

}
