/*
 * Shows JFace message dialogs asynchronously on the SWT UI thread, so any thread can request one.
 * Each overload picks the parent shell in its own way and returns true as soon as the dialog is
 * queued, before it is shown or answered.
 */
package dressing.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ZaldaLixMessageDialog {

	public static boolean openMessage(final int kind, final Shell shell, final String title, final String message) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.open(kind, shell, title, message, MessageDialog.NONE);
			}
		});
		return true;
	}

	public static boolean openMessage(final int kind, final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The active shell is looked up when the runnable runs, not when it is queued.
				MessageDialog.open(kind, Display.getDefault().getActiveShell(), title, message, MessageDialog.NONE);
			}
		});
		return true;
	}

	public static boolean openMessage(final int kind, final Display display, final String title, final String message) {
		display.asyncExec(new Runnable() {
			public void run() {
				MessageDialog.open(kind, (Shell) null, title, message,MessageDialog.NONE);
			}
		});
		return true;
	}

}
