/*
 * Holds one colour as an RGB, with null meaning none, and converts it on demand to 0..1 vectors, a
 * Vertice3 or a libGDX colour. A colour set from code updates the swatch silently, unlike one
 * chosen in the dialog. The swatch's SWT Color is created here and released when it is replaced or
 * when the composite is disposed.
 */
package dressing.ui.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.badlogic.gdx.math.Vector3;

import param.ParamFactory;
import param.Vertice3;

/**
 * A colour swatch and a button opening the colour chooser. A colour chosen by the user is sent to
 * the colour listeners as a "color" property change whose new value is its RGB.
 */
public class ColorComposite extends Composite {

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final Label lblSwatch;
	private final Button btncolorChooser;
	private RGB rgb;
	private Color swatchColor;

	public ColorComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		lblSwatch = new Label(this, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.heightHint = 24;
		gd.widthHint = 60;
		lblSwatch.setLayoutData(gd);
		btncolorChooser = new Button(this, SWT.PUSH);
		btncolorChooser.setText("Couleur...");
		btncolorChooser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dialog = new ColorDialog(getShell());
				// Opens the dialog on the current colour when there is one.
				if (rgb != null) {
					dialog.setRGB(rgb);
				}
				RGB chosen = dialog.open();
				// Null means the dialog was cancelled, so the colour and listeners stay as they
				// were.
				if (chosen != null) {
					RGB old = rgb;
					showColor(chosen);
					// PropertyChangeSupport skips the event when the old and new RGB are equal, so
					// picking the colour already shown notifies no one.
					pcs.firePropertyChange("color", old, chosen);
				}
			}
		});
		// Releases the last swatch colour; earlier ones are freed by showColor.
		addDisposeListener(e -> {
			if (swatchColor != null) {
				swatchColor.dispose();
			}
		});
	}

	private void showColor(RGB newRgb) {
		this.rgb = newRgb;
		Color old = swatchColor;
		// The new colour is set on the label before the old one is disposed, so the label never
		// holds a freed colour.
		swatchColor = newRgb == null ? null : new Color(getDisplay(), newRgb);
		lblSwatch.setBackground(swatchColor);
		if (old != null) {
			old.dispose();
		}
	}

	/** Shows the colour (components 0..1) without telling the listeners. */
	public void setColor(Vector3 color) {
		if (color == null) {
			showColor(null);
			return;
		}
		showColor(new RGB(toByte(color.x), toByte(color.y), toByte(color.z)));
	}

	private static int toByte(float v) {
		// Scales and clamps: 0.5 gives round(127.5) = 128, and 1.2 gives 306, which is clamped to
		// 255.
		return Math.max(0, Math.min(255, Math.round(v * 255f)));
	}

	/** The colour shown, components 0..1, or null. */
	public Vector3 getColor() {
		// Builds a new vector on each call, so callers may change it freely.
		return rgb == null ? null : new Vector3(rgb.red / 255f, rgb.green / 255f, rgb.blue / 255f);
	}

	/** The colour shown, components 0..1; white when none. */
	public Vector3 getRGBVector() {
		Vector3 c = getColor();
		return c == null ? new Vector3(1f, 1f, 1f) : c;
	}

	public Vertice3 getEmfColor() {
		// With no colour, the Vertice3 keeps the components it was created with.
		Vertice3 color = ParamFactory.eINSTANCE.createVertice3();
		Vector3 c = getColor();
		if (c != null) {
			color.setR(c.x);
			color.setG(c.y);
			color.setB(c.z);
		}
		return color;
	}

	public com.badlogic.gdx.graphics.Color getGDXColor() {
		Vector3 c = getColor();
		// Returns a copy of WHITE, so changing the result leaves the constant alone.
		return c == null ? new com.badlogic.gdx.graphics.Color(com.badlogic.gdx.graphics.Color.WHITE)
				: new com.badlogic.gdx.graphics.Color(c.x, c.y, c.z, 1f);
	}

	public Button getBtncolorChooser() {
		return btncolorChooser;
	}

	public void addColorListener(PropertyChangeListener listener) {
		// Registered for the "color" property only.
		pcs.addPropertyChangeListener("color", listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		btncolorChooser.setEnabled(enabled);
	}
}
