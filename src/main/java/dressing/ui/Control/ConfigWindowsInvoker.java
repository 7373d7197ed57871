/*
 * Listens for the scene's MODIFY_OBJECT and EDIT_OBJECT events and opens a configuration window
 * for the world object they carry. Subscription starts after injection and ends before
 * destruction. handle drops data that is not a WorldObject, then defers to the UI thread. There,
 * EDIT_OBJECT opens the modal facades dialog for kitchen elements, and MODIFY_OBJECT goes to
 * openEditor, which picks an editor by the object's type.
 */
package dressing.ui.Control;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.ui.MechaincDesignEditorWindow;
import dressing.ui.caisson.ListFacadesSettingCmp;
import dressing.ui.util.GeometricObjectConfigWindow;
import dressing.ui.util.LedConfigWindow;
import dressing.ui.util.ModelInstanceEditorWindow;
import dressing.ui.util.MoldConfigWindow;

import melrorio.object3d.GeometryObject;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Led;
import melrorio.object3d.Mold;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Ouvre la fenêtre de configuration d'un objet de la scène quand la vue la demande :
 * MODIFY_OBJECT (double clic, « Modifier ») ouvre l'éditeur de l'objet selon son type,
 * EDIT_OBJECT (« Finition Portes ») la configuration des façades d'un élément de cuisine.
 */
@Creatable
@Singleton
public class ConfigWindowsInvoker implements EventHandler {

	@PostConstruct
	public void init() {
		// Topics are the enum constant names, which is what lets handle turn a topic back into a
		// SceneEvent with valueOf.
		subscribe(SceneEvent.MODIFY_OBJECT.name(), SceneEvent.EDIT_OBJECT.name());
	}

	@PreDestroy
	public void dispose() {
		unsubscribe();
	}

	@Override
	public void handle(Event event) {
		Object target = event.getData();
		// Events whose data is not a scene object open nothing.
		if (!(target instanceof WorldObject))
			return;
		// The topic must be a SceneEvent constant name; valueOf throws IllegalArgumentException
		// for any other string.
		SceneEvent type = SceneEvent.valueOf(event.getTopic());
		// The window opens later on the UI thread, so handle returns at once from whatever thread
		// delivered the event; the active shell is read only when the task runs.
		Display.getDefault().asyncExec(() -> {
			Shell shell = Display.getDefault().getActiveShell();
			// An EDIT_OBJECT whose object is not a kitchen element opens no window.
			if (type == SceneEvent.EDIT_OBJECT) {
				if (target instanceof KitchenElement)
					new FacadesWindow(shell, (KitchenElement) target).open();
			} else {
				openEditor(shell, (WorldObject) target);
			}
		});
	}

	/** opens the configuration window matching the object */
	void openEditor(Shell shell, WorldObject target) {
		// The first matching branch wins, so a Led or a Mold never reaches the later type tests,
		// and a plinth skips the shape editor.
		if (target instanceof Led) {
			new LedConfigWindow(shell, (Led) target).open();
		} else if (target instanceof Mold) {
			new MoldConfigWindow(shell, (Mold) target).open();
		} else if (target instanceof GeometryObject && !(target instanceof PlinthObject)) {
			// a worktop, floor or ceiling drawn as a shape
			new GeometricObjectConfigWindow(shell, (GeometryObject) target).open();
		} else if (target instanceof KitchenElement && ((KitchenElement) target).getMechanicDesign() != null) {
			// Only kitchen elements that carry a mechanic design get the design editor; those
			// without one fall through to the generic instance editor.
			KitchenElement element = (KitchenElement) target;
			MechaincDesignEditorWindow window = new MechaincDesignEditorWindow(shell, element.getMechanicDesign(), false,
					null, null, null, element, false, 3);
			window.open();
		} else {
			// Everything else, plinths and kitchen elements without a design included, gets the
			// generic instance editor, with the same argument 3 that the design editor receives.
			new ModelInstanceEditorWindow(shell, target, 3).open();
		}
	}

	/** the facades settings of a kitchen element, applied on OK */
	private static class FacadesWindow extends Dialog {
		private final KitchenElement element;
		/**
		 * Set in createDialogArea, so it exists before the OK button can be pressed.
		 */
		private ListFacadesSettingCmp settings;

		FacadesWindow(Shell shell, KitchenElement element) {
			super(shell);
			setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
			this.element = element;
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			// A null element name gives a title with nothing after the colon.
			newShell.setText("Finition Portes : " + (element.getName() != null ? element.getName() : ""));
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			settings = new ListFacadesSettingCmp(area, element);
			settings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			return area;
		}

		@Override
		protected void okPressed() {
			// The facade settings reach the element only on OK; Cancel closes without calling
			// applySetting.
			settings.applySetting();
			super.okPressed();
		}

		@Override
		protected Point getInitialSize() {
			// The dialog starts at a fixed 700 by 800 pixels instead of its computed size.
			return new Point(700, 800);
		}
	}
}
