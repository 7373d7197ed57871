/*
 * Shows a borderless popup that takes no focus, with an image, a caption or both, beside a
 * control. At most one popup exists: each show() first disposes the previous one, and hide()
 * closes it. The popup opens to the right of the control and is moved back within the monitor's
 * client area when it would overflow.
 */
package dressing.ui.palette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Bulle d'aide de la palette : l'apercu en grand d'un modele et son nom, pres de la cellule survolee.
 */
public class ImageToolTipManager {

	private final Display display;
	private Shell tip;

	private ImageToolTipManager(Display display) {
		this.display = display;
	}

	public static ImageToolTipManager createImageToolTipManager(Display display) {
		return new ImageToolTipManager(display);
	}

	public void show(Control control, org.eclipse.swt.graphics.Image image, String text) {
		hide();
		// Nothing opens for a missing or disposed control, or when there is neither image nor
		// text, but the old tip has already been closed.
		if (control == null || control.isDisposed() || (image == null && text == null))
			return;
		tip = new Shell(control.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		tip.setLayout(new GridLayout(1, false));
		tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		if (image != null && !image.isDisposed()) {
			Label img = new Label(tip, SWT.NONE);
			img.setImage(image);
			img.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		}
		if (text != null) {
			Label lbl = new Label(tip, SWT.CENTER);
			lbl.setText(text);
			lbl.setBackground(tip.getBackground());
			lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point at = control.toDisplay(control.getSize().x, 0);
		Rectangle screen = control.getMonitor().getClientArea();
		// If the tip overflows on the right, it goes to the control's left instead. For a control
		// at x=1700 that is 100 wide and a tip 300 wide on a 1920-wide screen, 1800+300 exceeds
		// 1920, so x becomes 1700-300=1400.
		if (at.x + size.x > screen.x + screen.width)
			at.x = Math.max(screen.x, control.toDisplay(0, 0).x - size.x);
		// Pulls the tip up until its bottom meets the screen bottom, but never above the screen
		// top.
		if (at.y + size.y > screen.y + screen.height)
			at.y = Math.max(screen.y, screen.y + screen.height - size.y);
		tip.setBounds(at.x, at.y, size.x, size.y);
		tip.setVisible(true);
	}

	public void hide() {
		if (tip != null && !tip.isDisposed())
			tip.dispose();
		tip = null;
	}
}
