/*
 * Opens the option group editor without blocking, on a group that has no name, and fires a
 * selection on its Valider button. It then checks that the window is still open and shows the
 * required-name label. find walks the shell's widget tree to locate both controls by their text.
 */
package dressing.ui.editorWindows;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import param.MechanicDesign;
import param.OptionGroup;
import param.ParamFactory;

/** The option group editor (EditorWindow) refuses Valider while the group has no name, and says why. */
class DesignOptionParamGroupEditorWindowTest {

	/**
	 * Depth-first search that returns the first control of the given type whose text matches, or
	 * null when none does. The Label or Button cast runs only after the type check has passed, so
	 * type must be Label or Button.
	 */
	private static Control find(Composite parent, Class<?> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && text.equals(child instanceof Label l ? l.getText() : ((Button) child).getText()))
				return child;
			if (child instanceof Composite c) {
				Control found = find(c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void refusesAnEmptyName() {
		// the workbench runs the windows inside the display's default data binding realm
		org.eclipse.core.databinding.observable.Realm.runWithDefault(
				org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(Display.getDefault()), this::openWithEmptyName);
	}

	private void openWithEmptyName() {
		// Every widget is made under this shell, so disposing it in finally also closes the
		// window, even when a check fails.
		Shell parent = new Shell(Display.getDefault());
		try {
			MechanicDesign design = ParamFactory.eINSTANCE.createMechanicDesign();
			design.setAccessoires(ParamFactory.eINSTANCE.createAccessoireInstanceGroup());
			// The group sits in a design whose accessory group is set, and its name is left unset.
			OptionGroup group = ParamFactory.eINSTANCE.createOptionGroup();
			design.getOptionsParams().add(group);
			DesignOptionParamGroupEditorWindow window = new DesignOptionParamGroupEditorWindow(parent, 3, group);
			// Without this, open would wait until the window closes and the checks would never
			// run.
			window.setBlockOnOpen(false);
			window.open();
			Shell shell = window.getShell();
			((Button) find(shell, Button.class, "Valider")).notifyListeners(SWT.Selection, null);
			// The shell is still alive, so the refused click did not close the window.
			assertFalse(shell.isDisposed());
			assertNotNull(find(shell, Label.class, "Le nom est obligatoire"));
		} finally {
			parent.dispose();
		}
	}
}
