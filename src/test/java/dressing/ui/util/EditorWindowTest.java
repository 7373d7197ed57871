/*
 * Tests the Valider button of UrlEditorWindow on a URL with no address. The window stays open,
 * shows an error label and leaves the path null. After the second text field is filled, Valider
 * closes the window with OK and writes the typed path to the URL. A second test shows the
 * MeasureLineWidow singleton for a segment of length 0.5, types 800 and presses Appliquer. It
 * expects the action to see a segment of length 0.8.
 */
package dressing.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import dressing.ui.editorWindows.UrlEditorWindow;
import melrorio.Commun.Measure;
import param.ParamFactory;
import param.URL;

/** The Valider button of an editor window (the article's URL editor) with its required field left empty. */
class EditorWindowTest {

	/**
	 * When text is null, any control of the type matches. Otherwise a match that is not a Label is
	 * read as a Button, and the control is returned already cast to the requested type.
	 */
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
	void refusesAnEmptyRequiredFieldAndShowsWhy() {
		Shell parent = new Shell(Display.getDefault());
		try {
			URL url = ParamFactory.eINSTANCE.createURL();
			UrlEditorWindow window = new UrlEditorWindow(parent, 1, url);
			window.setBlockOnOpen(false);
			window.open();
			Shell shell = window.getShell();
			Button valider = find(shell, Button.class, "Valider");

			valider.notifyListeners(SWT.Selection, null);
			assertFalse(shell.isDisposed());
			assertNotNull(find(shell, Label.class, "L'adresse est obligatoire"));
			assertNull(url.getPath());

			// Collects the Text fields that share a parent with the Adresse label, in order; the
			// test uses the second one as the address.
			Text[] fields = { null, null };
			int i = 0;
			for (Control c : ((Composite) find(shell, Label.class, "Adresse").getParent()).getChildren())
				if (c instanceof Text t)
					fields[i++] = t;
			fields[1].setText("https://example.org/notice.pdf");
			valider.notifyListeners(SWT.Selection, null);
			// Valider accepted the address and closed the window.
			assertTrue(shell.isDisposed());
			assertEquals(Window.OK, window.getReturnCode());
			assertEquals("https://example.org/notice.pdf", url.getPath());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void measureWindowAppliesTheTypedDistance() {
		Measure measure = new Measure();
		// The segment runs from its default start to (0.5, 0), so the spinner starts at 500.
		measure.getLineSegment().setEnd(0.5f, 0f);
		// A one-element array lets the anonymous action record the length it sees when it runs.
		float[] applied = new float[1];
		MeasureLineWidow window = MeasureLineWidow.getInstance();
		window.setMeasure(measure, true);
		window.setRunAction(new Action() {
			@Override
			public void run() {
				applied[0] = measure.getLineSegment().getLength();
			}
		});
		window.show();
		// The window does not expose its shell, so the test finds it among the display's shells by
		// its title, Mesure.
		Shell shell = java.util.Arrays.stream(Display.getDefault().getShells()).filter(s -> "Mesure".equals(s.getText()))
				.findFirst().get();
		try {
			// 800 mm becomes 800 / 1000 = 0.8 along the segment's direction.
			find(shell, Spinner.class, null).setSelection(800);
			find(shell, Button.class, "Appliquer").notifyListeners(SWT.Selection, null);
			assertEquals(0.8f, applied[0], 1e-5f);
		} finally {
			// show recreates a disposed shell, so disposing it here does not prevent the singleton
			// from being shown again.
			shell.dispose();
		}
	}
}
