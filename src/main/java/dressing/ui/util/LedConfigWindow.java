/*
 * Opens a JFace window that hosts a LedSettingComposite for one Led and gives the composite a
 * callback that closes the window.
 */
package dressing.ui.util;

import dressing.ui.project.LedSettingComposite;

import melrorio.object3d.Led;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Fenetre de configuration des leds
 */
public class LedConfigWindow extends Window
{
	private Led led;
	private LedSettingComposite composite;
	/**
	* Initialise une instance de <code>LedConfigWindow</code>
	*/
	public LedConfigWindow(Shell parentShell, Led led)
	{
		super(parentShell);
		this.led = led;
	}
	@Override
	protected Control createContents(Composite parent)
	{
		Shell shell = parent.getShell();
		shell.setText("Configuration du Led");
		shell.setLayout(new FillLayout());

		// The close callback is queued with asyncExec, so the window closes after the current UI
		// event finishes, not inside the composite's own handler.
		composite = new LedSettingComposite(parent, SWT.NONE, led, ()->Display.getDefault().asyncExec(()->close()), true);
		return composite;
	}
}
