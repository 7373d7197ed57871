/*
 * A modal window whose whole content is the settings composite, which is given this window so it
 * can end it. updateObject() marks the geometry for a rebuild, announces OBJECT_CHANGED and closes
 * with OK, while cancel() closes with CANCEL without touching the object.
 */
package dressing.ui.util;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import dressing.events.Event;
import dressing.events.EventDriver;
import melrorio.object3d.GeometryObject;
import melrorio.scenes.SceneEvent;

/** The window of a floor, worktop or ceiling shape: its settings and Annuler / Modifier. */
public class GeometricObjectConfigWindow extends Window {

	private final GeometryObject geometry;

	public GeometricObjectConfigWindow(Shell parentShell, GeometryObject geometry) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
		this.geometry = geometry;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Configuration : " + geometry.getName());
	}

	@Override
	protected Control createContents(Composite parent) {
		// FillLayout lets the single settings composite take the whole window.
		parent.setLayout(new FillLayout());
		return new GeometryObjectSettingWindowComposite(parent, this, geometry);
	}

	/** The settings were applied to the object: the views redraw it. */
	public void updateObject() {
		// The refresh flag is set before the event, so listeners receive the object already
		// flagged.
		geometry.setRequireRefrech(true);
		EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), geometry));
		setReturnCode(OK);
		close();
	}

	public void cancel() {
		setReturnCode(CANCEL);
		close();
	}
}
