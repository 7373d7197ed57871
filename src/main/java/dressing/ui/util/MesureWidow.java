/*
 * One shared non-modal window, built on the first show() and only hidden on close.
 * setKitchenElemtn() chooses the cabinet, and show() fills the label and spinners from its
 * real-world size and centre. apply() turns the spinners back into a centre and hands a
 * MoveCommand to the event driver instead of moving the element itself.
 */
package dressing.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import com.badlogic.gdx.math.Vector3;

import dressing.events.EventDriver;
import dressing.mathutils.Vector4;
import dressing.ui.MoveCommand;
import melrorio.object3d.KitchenElement;
import melrorio.scenes.SceneEvent;

/**
 * The measures of a cabinet of the plan (opened by a double click): its size, and its position that
 * can be typed (in mm, the height from the floor); Appliquer moves it as an undoable command.
 */
public class MesureWidow {

	private static MesureWidow instance;
	private Shell shell;
	private Label lblDimensions;
	private Spinner spnX;
	private Spinner spnY;
	private Spinner spnZ;
	/**
	 * The element shown and moved; show() displays nothing and apply() does nothing while it is
	 * null.
	 */
	private KitchenElement kitchenElement;

	public static synchronized MesureWidow getInstance() {
		if (instance == null) {
			instance = new MesureWidow();
		}
		return instance;
	}

	private void createShell() {
		Display display = Display.getDefault();
		shell = new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.ON_TOP);
		shell.setLayout(new GridLayout(2, false));
		lblDimensions = new Label(shell, SWT.NONE);
		lblDimensions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		spnX = spinner("X (mm)");
		spnY = spinner("Hauteur du sol (mm)");
		spnZ = spinner("Z (mm)");
		Button btnApply = new Button(shell, SWT.PUSH);
		btnApply.setText("Appliquer");
		btnApply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnApply.addListener(SWT.Selection, e -> apply());
		Button btnClose = new Button(shell, SWT.PUSH);
		btnClose.setText("Fermer");
		btnClose.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnClose.addListener(SWT.Selection, e -> shell.setVisible(false));
		shell.addListener(SWT.Close, e -> {
			e.doit = false;
			shell.setVisible(false);
		});
		shell.setDefaultButton(btnApply);
	}

	private Spinner spinner(String label) {
		new Label(shell, SWT.NONE).setText(label);
		Spinner spinner = new Spinner(shell, SWT.BORDER);
		// Plus or minus 100000 mm, i.e. 100 m on either side of the origin.
		spinner.setMinimum(-100000);
		spinner.setMaximum(100000);
		spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return spinner;
	}

	private void apply() {
		if (kitchenElement == null) {
			return;
		}
		// Taken as a copy, so the before-move value held by the command is its own object.
		Vector3 oldPosition = kitchenElement.getRealWorldPosition().cpy();
		Vector4 dimension = kitchenElement.getRealWorldDimension();
		// Spinners hold millimetres, scaled here to metres; the y added next turns the height from
		// the floor into the centre, e.g. 850 mm on a 720 mm tall cabinet gives 0.85 + 0.36 = 1.21
		// m.
		Vector3 newPosition = new Vector3(spnX.getSelection(), spnY.getSelection(), spnZ.getSelection()).scl(0.001f);
		// the height is shown from the bottom of the element
		newPosition.y += dimension.y / 2f;
		// Positions within 0.0001 m (a tenth of a millimetre) on every axis count as unchanged, so
		// no command is issued for them.
		if (!newPosition.epsilonEquals(oldPosition, 0.0001f)) {
			MoveCommand command = new MoveCommand("move " + kitchenElement.getName(), "move", oldPosition, newPosition,
					kitchenElement);
			EventDriver.getDriver().deliverEvent(SceneEvent.EXECUTE_CMD, command);
		}
		shell.setVisible(false);
	}

	public void setKitchenElemtn(KitchenElement kitchenElement) {
		this.kitchenElement = kitchenElement;
	}

	public void show() {
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
		if (kitchenElement == null) {
			return;
		}
		shell.setText("Mesures : " + kitchenElement.getName());
		Vector4 dimension = kitchenElement.getRealWorldDimension();
		lblDimensions.setText("L " + Math.round(dimension.x * 1000) + " x H " + Math.round(dimension.y * 1000) + " x P "
				+ Math.round(dimension.z * 1000) + " mm");
		Vector3 position = kitchenElement.getRealWorldPosition();
		spnX.setSelection(Math.round(position.x * 1000));
		// The centre's height minus half the element's height gives the bottom's height from the
		// floor, the inverse of apply(); e.g. a centre at 1.21 m and a height of 0.72 m give 850.
		spnY.setSelection(Math.round((position.y - dimension.y / 2f) * 1000));
		spnZ.setSelection(Math.round(position.z * 1000));
		shell.pack();
		shell.setVisible(true);
		shell.forceActive();
	}
}
