/*
 * Shows a resizable modal dialog that wraps a MoldConfigComposite for one Mold. createContents
 * builds its own container, then adds the dialog area and the button bar inside it. The OK button
 * is enabled only while the composite reports valid input. OK calls apply on the composite, Cancel
 * calls cancel, and each then closes.
 */
package dressing.ui.util;

import com.gardaria.zaldalix.ui.components.MoldConfigComposite;

import melrorio.object3d.Mold;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MoldConfigWindow extends Dialog {

	private Mold mold;
	private Composite container;
	private MoldConfigComposite moldConfigComposite;

	public MoldConfigWindow(Shell parentShell, Mold mold) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(true);
		this.mold = mold;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// container is assigned in createContents before this call, so this method depends on
		// being called from there.
		container.setLayout(new GridLayout(1, false));

		this.moldConfigComposite = new MoldConfigComposite(container, mold, null, false);
		moldConfigComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Keeps the container sized to the shell's client area whenever the shell or the composite
		// is resized.
		ControlAdapter adaptor = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getShell().getClientArea();
				container.setBounds(area);
			}
		};
		parent.getShell().addControlListener(adaptor);
		moldConfigComposite.addControlListener(adaptor);
		// Re-evaluates the OK button each time the composite notifies its listeners.
		moldConfigComposite.addListener(e-> setTermination());
		getShell().addControlListener(adaptor);

		return moldConfigComposite;
	}

	public void setTermination() {
		boolean enabled = moldConfigComposite.hasValidInput();
		// getButton returns null until the button bar exists, so calls before then leave nothing
		// to update.
		Button okBtn = getButton(IDialogConstants.OK_ID);
		if (okBtn != null)
			okBtn.setEnabled(enabled);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createContents(Composite parent) {

		this.container = new Composite(parent, SWT.SHADOW_IN);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		applyDialogFont(container);
		initializeDialogUnits(container);

		dialogArea = createDialogArea(container);
		buttonBar = createButtonBar(container);
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// Runs after the button bar is created, so the OK button starts in the state matching the
		// initial input.
		setTermination();

		return container;
	}

	@Override
	protected void okPressed() {
		moldConfigComposite.apply();
		close();
	}

	@Override
	protected void cancelPressed() {
		moldConfigComposite.cancel();
		close();
	}

}
