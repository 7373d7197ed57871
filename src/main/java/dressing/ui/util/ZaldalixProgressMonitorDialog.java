package dressing.ui.util;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/** The progress dialog of the long jobs, with its own title. */
public class ZaldalixProgressMonitorDialog extends ProgressMonitorDialog {

	private final String title;

	public ZaldalixProgressMonitorDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}
}
