/*
 * Builds one palette cell: a large image button across both columns, a wrapping name label, then a
 * preview button and a 3D button on one row. The cell only creates and exposes its widgets.
 * Callers attach behaviour through the getters, set the image and may add a corner overlay icon.
 */
package dressing.ui.palette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Une cellule de la palette : l'image de l'element (que l'on glisse), son nom,
 * un bouton d'apercu en grand et un bouton d'apercu 3D.
 */
public class PaletteCellComposite extends Composite {

	private final PaletteItem item;
	private final Button button;
	private final Button iconButton;
	private final Button previewButton;
	private final Label label;

	public PaletteCellComposite(Composite parent, int size, PaletteItem item, boolean isDesign) {
		super(parent, SWT.BORDER);
		this.item = item;
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = gl.marginHeight = 2;
		gl.verticalSpacing = 2;
		setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		// Sizes derive from the cell size: a size of 120 makes the cell 100 wide and the image
		// button 60 high.
		gd.widthHint = size - 20;
		setLayoutData(gd);

		button = new Button(this, SWT.PUSH | SWT.FLAT);
		GridData bd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		bd.heightHint = size - 60;
		button.setLayoutData(bd);
		// A null item gives an empty label and no tooltip.
		if (item != null)
			button.setToolTipText(item.getName());

		label = new Label(this, SWT.CENTER | SWT.WRAP);
		label.setText(item != null && item.getName() != null ? item.getName() : "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		iconButton = new Button(this, SWT.PUSH | SWT.FLAT);
		iconButton.setText("Aperçu");
		iconButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		previewButton = new Button(this, SWT.PUSH | SWT.FLAT);
		previewButton.setText("3D");
		previewButton.setToolTipText("Aperçu 3D");
		previewButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Only designs can be previewed in 3D; for any other item the button stays disabled.
		previewButton.setEnabled(isDesign);
	}

	public PaletteItem getItem() {
		return item;
	}

	public Button getButton() {
		return button;
	}

	public Button getIconButton() {
		return iconButton;
	}

	public Button getPreviewButton() {
		return previewButton;
	}

	public void setImage(Image image) {
		// Null or disposed images are ignored, so the previous image stays in place.
		if (image != null && !image.isDisposed())
			button.setImage(image);
	}

	/**
	 * Dessine l'icone du type de l'element (dossier, modele) dans le coin de l'image.
	 */
	public void addOverlayPainter(Image icon, int itemSize, int iconSize) {
		if (icon == null)
			return;
		// The listener runs on every repaint of the button and draws the icon over the button's
		// own content.
		button.addListener(SWT.Paint, e -> {
			if (icon.isDisposed())
				return;
			int w = icon.getBounds().width;
			int h = icon.getBounds().height;
			// The overlay side is a quarter of the item size, at least 1 and at most iconSize:
			// itemSize 120 with iconSize 16 gives 16, and itemSize 40 gives 10. The whole icon is
			// scaled into that square, 4 pixels from the top-left corner.
			int s = Math.min(iconSize, Math.max(1, itemSize / 4));
			e.gc.drawImage(icon, 0, 0, w, h, 4, 4, s, s);
		});
	}
}
