/*
 * Shows a single reusable SWT window for one measured distance in millimetres. Callers first pass
 * the measure and its editability to setMeasure and the tool's action to setRunAction, then call
 * show. show builds the shell on first use, or again after it has been disposed, and loads the
 * spinner with the segment length times 1000. Appliquer moves the segment's end so that its length
 * matches the typed value divided by 1000, runs the action and hides the shell. Fermer and the
 * close box only hide the shell, so its widgets and fields are kept for the next show.
 */
package dressing.ui.util;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import com.badlogic.gdx.math.Vector2;

import melrorio.Commun.Measure;
import melrorio.shapes.LineSegment;

/**
 * The small window of a distance taken on the plan (in mm): Appliquer sets an editable measure to the typed
 * distance and runs the action given by the tool that took it (e.g. moving the selection), Fermer closes it.
 * One window, shown again for each measure.
 */
public class MeasureLineWidow {

	/**
	 * The one instance that getInstance creates on its first call; getInstance is synchronized so
	 * two threads cannot create two windows.
	 */
	private static MeasureLineWidow instance;
	private Shell shell;
	private Spinner spnDistance;
	private Measure measure;
	private boolean editable;
	private Action runAction;

	public static synchronized MeasureLineWidow getInstance() {
		if (instance == null) {
			instance = new MeasureLineWidow();
		}
		return instance;
	}

	private void createShell() {
		Display display = Display.getDefault();
		// The parent is whichever shell is active when the window is first built, and SWT.ON_TOP
		// keeps the window above other windows.
		shell = new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.ON_TOP);
		shell.setText("Mesure");
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText("Distance (mm)");
		spnDistance = new Spinner(shell, SWT.BORDER);
		// The spinner's minimum stays at its default of 0, so it holds from 0 up to 1,000,000 mm,
		// which is a segment length of up to 1000.
		spnDistance.setMaximum(1000000);
		spnDistance.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btnApply = new Button(shell, SWT.PUSH);
		btnApply.setText("Appliquer");
		btnApply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnApply.addListener(SWT.Selection, e -> {
			if (editable && measure != null) {
				LineSegment segment = measure.getLineSegment();
				// The start and direction are kept and only the end moves: typing 800 gives end =
				// start + direction × 0.8.
				Vector2 end = segment.getStart().cpy().mulAdd(segment.getDirection(), spnDistance.getSelection() / 1000f);
				segment.setEnd(end.x, end.y);
			}
			// The action runs even when the measure is not editable or is null, because only the
			// segment update depends on editable.
			if (runAction != null && runAction.isEnabled()) {
				runAction.run();
			}
			shell.setVisible(false);
		});
		Button btnClose = new Button(shell, SWT.PUSH);
		btnClose.setText("Fermer");
		btnClose.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnClose.addListener(SWT.Selection, e -> shell.setVisible(false));
		shell.addListener(SWT.Close, e -> {
			// Setting doit to false cancels the close, so the shell is not disposed and show can
			// reuse it.
			e.doit = false;
			shell.setVisible(false);
		});
		shell.setDefaultButton(btnApply);
	}

	/** @param editable whether the distance may be typed */
	public void setMeasure(Measure measure, boolean editable) {
		this.measure = measure;
		this.editable = editable;
	}

	public void setRunAction(Action runAction) {
		this.runAction = runAction;
	}

	public void show() {
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
		// With no measure the spinner shows 0.
		float length = measure == null ? 0 : measure.getLineSegment().getLength();
		// Math.round converts the length to whole millimetres, so 0.5 gives 500 and 0.1234 gives
		// 123.
		spnDistance.setSelection(Math.round(length * 1000));
		spnDistance.setEnabled(editable);
		shell.pack();
		shell.setVisible(true);
		shell.forceActive();
	}
}
