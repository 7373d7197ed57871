/*
 * Shows the current address in a text field, and Parcourir can fill that field from a file dialog.
 * On OK, the trimmed text is accepted only if ImageLoaderCache takes it as an image path or an
 * image address. The caller reads the result with getImageUri() after open() returns.
 */
package dressing.ui.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for an image: a file chosen from the local folder or typed, or an http(s) address. */
public class ImageChooserDialog extends Dialog {

	private String imageUri;
	/**
	 * Folder the file dialog opens in when set; null leaves the platform's default.
	 */
	private String localPath;
	private Text txtUri;
	private Label lblError;

	public ImageChooserDialog(Shell parentShell, String imageUri) {
		super(parentShell);
		// Null becomes the empty string, so the text field can be filled with it.
		this.imageUri = imageUri == null ? "" : imageUri;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Choisir une image");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("Fichier ou URL");
		txtUri = new Text(area, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 400;
		txtUri.setLayoutData(gd);
		txtUri.setText(imageUri);
		Button btnBrowse = new Button(area, SWT.PUSH);
		btnBrowse.setText("Parcourir...");
		btnBrowse.addListener(SWT.Selection, e -> {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			// The first filter offers common image types, the second any file.
			fileDialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.bmp", "*.*" });
			if (localPath != null) {
				fileDialog.setFilterPath(localPath);
			}
			String file = fileDialog.open();
			if (file != null) {
				txtUri.setText(file);
			}
		});
		lblError = new Label(area, SWT.NONE);
		lblError.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return area;
	}

	@Override
	protected void okPressed() {
		String uri = txtUri.getText().trim();
		if (!ImageLoaderCache.isValidImagePath(uri) && !ImageLoaderCache.isValidImageUrl(uri)) {
			lblError.setText("Choisissez un fichier image ou une adresse d'image.");
			return;
		}
		imageUri = uri;
		super.okPressed();
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
