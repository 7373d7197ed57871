package dressing.ui.util;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Base dialog of the editor windows: the client area of the subclass, an error line and the
 * Valider/Annuler buttons; the update mode is 1 to create, 3 to modify, 4 to view. Valider calls terminer(), which refuses while check() reports an error;
 * Annuler and the close box call cancel() and close the window.
 */
public abstract class EditorWindow extends Window {

	private static final int VIEW = 4;
	protected Shell shell;
	protected boolean errorExist = false;
	protected String errorMessage = "";
	private int updateMode;
	private String title;
	private Label lblError;

	protected abstract Composite createClientArea(Composite parent);

	public abstract boolean check();

	protected abstract void cancel();

	public EditorWindow(Shell parentShell, int updateMode) {
		super(parentShell);
		this.updateMode = updateMode;
		setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.MAX | SWT.TITLE | SWT.MIN | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
	}

	@Override
	public void create() {
		super.create();
		constrainShellSize();
		getShell().setImage(ResourceManager.getPluginImage("Dressing", "icons/icon-zaldalix32.jpg"));
		getShell().setMaximized(isMaximized());
		if (title != null && !title.isEmpty()) {
			getShell().setText(title);
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		shell = parent.getShell();
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite clientArea = createClientArea(composite);
		if (clientArea != null && clientArea.getLayoutData() == null) {
			clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}

		lblError = new Label(composite, SWT.WRAP);
		lblError.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite buttonBar = new Composite(composite, SWT.NONE);
		buttonBar.setLayout(new GridLayout(isViewMode() ? 1 : 2, true));
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		if (!isViewMode()) {
			Button btnValider = new Button(buttonBar, SWT.PUSH);
			btnValider.setText("Valider");
			btnValider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			btnValider.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					terminer();
				}
			});
			shell.setDefaultButton(btnValider);
		}
		Button btnAnnuler = new Button(buttonBar, SWT.PUSH);
		btnAnnuler.setText(isViewMode() ? "Fermer" : "Annuler");
		btnAnnuler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnAnnuler.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				annuler();
			}
		});
		return composite;
	}

	/**
	 * Checks the input; on an error shows errorMessage and returns false. Subclasses save their
	 * values after it succeeds, then call finish().
	 */
	public boolean terminer() {
		boolean valid = check();
		if (!valid || errorExist) {
			showError(errorMessage == null || errorMessage.isEmpty() ? "Valeurs invalides" : errorMessage);
			return false;
		}
		showError("");
		return true;
	}

	private void showError(String message) {
		if (lblError != null && !lblError.isDisposed()) {
			lblError.setText(message);
			lblError.getParent().layout(true);
		}
	}

	public void finish() {
		setReturnCode(OK);
		close();
	}

	private void annuler() {
		cancel();
		setReturnCode(CANCEL);
		close();
	}

	@Override
	protected void handleShellCloseEvent() {
		annuler();
	}

	protected boolean isMaximized() {
		return false;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 600);
	}

	/** Mode 4 only shows the object: no Valider, and what was typed is undone on closing. */
	private boolean isViewMode() {
		return updateMode == VIEW;
	}

	public int getUpdateMode() {
		return updateMode;
	}

	public void setTitle(String title) {
		this.title = title;
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setText(title);
		}
	}
}
