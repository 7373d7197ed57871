package dressing.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The Valider button of an editor window with a required name, written as the first commit's editor
 * windows write theirs (check() sets errorExist/errorMessage, terminer() saves then finish()).
 */
class EditorWindowTest {

	static class NameEditorWindow extends EditorWindow {
		Text txtName;
		String saved;

		NameEditorWindow(Shell parentShell) {
			super(parentShell, 1);
			setTitle("Editeur");
			setBlockOnOpen(false);
		}

		@Override
		protected Composite createClientArea(Composite parent) {
			Composite root = new Composite(parent, SWT.NONE);
			root.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
			new Label(root, SWT.NONE).setText("Nom");
			txtName = new Text(root, SWT.BORDER);
			shell.setText("Editeur de test");
			return root;
		}

		@Override
		public boolean check() {
			errorExist = false;
			errorMessage = "";
			if (txtName.getText().trim().isEmpty()) {
				errorExist = true;
				errorMessage = "Le nom est obligatoire";
			}
			return !errorExist;
		}

		@Override
		public boolean terminer() {
			if (!super.terminer())
				return false;
			saved = txtName.getText();
			finish();
			return true;
		}

		@Override
		protected void cancel() {
		}
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null
					|| text.equals(child instanceof Label l ? l.getText() : ((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite c) {
				T found = find(c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void refusesAnEmptyNameAndShowsWhy() {
		Shell parent = new Shell(Display.getDefault());
		try {
			NameEditorWindow window = new NameEditorWindow(parent);
			window.open();
			Shell shell = window.getShell();
			Button valider = find(shell, Button.class, "Valider");
			assertNotNull(valider);

			valider.notifyListeners(SWT.Selection, null);
			assertFalse(shell.isDisposed());
			assertNotNull(find(shell, Label.class, "Le nom est obligatoire"));
			assertEquals(null, window.saved);

			window.txtName.setText("Caisson bas");
			valider.notifyListeners(SWT.Selection, null);
			assertTrue(shell.isDisposed());
			assertEquals(Window.OK, window.getReturnCode());
			assertEquals("Caisson bas", window.saved);
		} finally {
			parent.dispose();
		}
	}
}
