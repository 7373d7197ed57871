/*
 * Dialog that edits the name and path of a URL object. check only requires a non-blank path.
 * terminer writes both values back trimmed, using the path as the name when the name is left
 * empty.
 */
package dressing.ui.editorWindows;

import dressing.ui.util.EditorWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.URL;

/**
 * Editeur d'une adresse (URL) d'un article : nom et adresse.
 */
public class UrlEditorWindow extends EditorWindow {

	private final URL url;
	private Text txtName;
	private Text txtPath;

	public UrlEditorWindow(Shell parentShell, int update, URL url) {
		super(parentShell, update);
		this.url = url;
		setTitle("Editeur URL");
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(root, SWT.NONE).setText("Nom");
		txtName = new Text(root, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setText(url.getName() != null ? url.getName() : "");

		new Label(root, SWT.NONE).setText("Adresse");
		txtPath = new Text(root, SWT.BORDER);
		txtPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPath.setText(url.getPath() != null ? url.getPath() : "");

		parent.requestLayout();
		return root;
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// Only the path is required; the name may be left empty.
		if (txtPath.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "L'adresse est obligatoire";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		if (!super.terminer())
			return false;
		String name = txtName.getText().trim();
		// Example: an empty name with path "docs/notice.pdf" stores "docs/notice.pdf" as the name
		// as well.
		url.setName(name.isEmpty() ? txtPath.getText().trim() : name);
		url.setPath(txtPath.getText().trim());
		finish();
		return true;
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected boolean isMaximized() {
		// Opened at its own small size rather than maximized.
		return false;
	}

	@Override
	protected Point getInitialSize() {
		// Width 600 and height 220 pixels, enough for the two rows.
		return new Point(600, 220);
	}
}
