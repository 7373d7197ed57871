/*
 * Edits a plinth object in the scene directly. Every change to the height, the thickness or the
 * colour is written to the plinth at once, announced with an OBJECT_CHANGED event and reported to
 * this panel's own listeners. The values found at construction are saved first so that cancel can
 * put them back, while modify keeps the edits. Both end by running the onFinish callback, and the
 * buttons that call them can be hidden.
 */
package dressing.ui.project;

import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.ui.util.ColorComposite;

import melrorio.object3d.PlinthObject;
import melrorio.scenes.SceneEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class SocleSettingComposite extends Composite {

	private PlinthObject plinth;
	/**
	 * The baseline taken by saveInitialValue; cancel restores it and changed compares against it.
	 */
	private float initialHeight;
	private float initialThickness;
	private Vector3 initialColor;
	/**
	 * Runs after cancel or modify, whether or not anything changed; it may be null.
	 */
	private Runnable onFinish;
	private Spinner heightSpinner;
	private Spinner thicknessSpinner;
	private ColorComposite colorComposite;
	private PropertyChangeSupport pcs;
	/**
	 * Applies a picked colour to the plinth's border material. When there is no plinth or no
	 * material, the choice is dropped, though the swatch still shows it.
	 */
	PropertyChangeListener colorListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			RGB rgb = (RGB) evt.getNewValue();
			Vector3 albedo = new Vector3(rgb.red / 255f, rgb.green / 255f, rgb.blue / 255f);
			if (plinth != null && plinth.getGeometry().getBorder().getMaterial() != null) {
				plinth.getGeometry().getBorder().getMaterial().setAlbedo(albedo);
				pcs.firePropertyChange("color", null, albedo);
				EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), plinth));
			}
		}
	};

	public SocleSettingComposite(Composite parent, int style, PlinthObject plinth, Runnable onFinish, boolean displayButton) {
		// the wizard pages pass SWT.CENTER, the bit of SWT.EMBEDDED, which would leave the composite unpainted on GTK
		super(parent, style & ~SWT.EMBEDDED);
		pcs = new PropertyChangeSupport(this);
		this.plinth = plinth;
		this.onFinish = onFinish;
		// Must come before the spinners, whose first selections are read from the saved values.
		saveInitialValue();
		setLayout(new GridLayout(2, false));

		new Label(this, SWT.NONE).setText("Hauteur: ");
		heightSpinner = new Spinner(this, SWT.BORDER);
		heightSpinner.setMaximum(5000);
		heightSpinner.setMinimum(1);
		// Set before the modify listener is added, so showing the current height neither writes
		// the plinth nor sends an event.
		heightSpinner.setSelection(Math.round(initialHeight * 1000));
		heightSpinner.addModifyListener(e -> {
			// Converts spinner thousandths to plinth units: 1500 gives 1.5, and the limits of 1 to
			// 5000 keep the value between 0.001 and 5.0.
			float height = heightSpinner.getSelection() / 1000f;
			plinth.setHeight(height);
			pcs.firePropertyChange("height", null, height);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), plinth));
		});
		heightSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(this, SWT.NONE).setText("Épaisseur: ");
		thicknessSpinner = new Spinner(this, SWT.BORDER);
		thicknessSpinner.setMinimum(1);
		thicknessSpinner.setMaximum(5000);
		thicknessSpinner.setSelection(Math.round(initialThickness * 1000));
		thicknessSpinner.addModifyListener(e -> {
			plinth.setThickness(thicknessSpinner.getSelection() / 1000f);
			pcs.firePropertyChange("thickness", null, plinth.getThickness());
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), plinth));
		});
		thicknessSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(this, SWT.NONE).setText("Couleur: ");
		colorComposite = new ColorComposite(this, SWT.NONE);
		colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		colorComposite.addColorListener(colorListener);
		// setColor does not notify the colour listeners, so showing the saved colour triggers no
		// update.
		if (initialColor != null)
			colorComposite.setColor(initialColor);

		Composite compositeButtons = new Composite(this, SWT.NONE);
		compositeButtons.setLayout(new GridLayout(2, false));
		GridData buttonCmpGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		compositeButtons.setLayoutData(buttonCmpGD);
		Button btnAnnuler = new Button(compositeButtons, SWT.NONE);
		btnAnnuler.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnAnnuler.setText("Annuler");
		btnAnnuler.addListener(SWT.Selection, e -> cancel());
		Button btnModifier = new Button(compositeButtons, SWT.NONE);
		btnModifier.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnModifier.setText("Modifier");
		btnModifier.addListener(SWT.Selection, e -> modify());
		// Excluded from the layout as well as hidden, so no empty row remains.
		buttonCmpGD.exclude = !displayButton;
		compositeButtons.setVisible(displayButton);
	}

	public void addListener(PropertyChangeListener llistener) {
		pcs.addPropertyChangeListener(llistener);
	}

	/**
	 * Public so a caller can move the baseline; cancel then restores the values from that moment.
	 */
	public void saveInitialValue() {
		initialHeight = plinth.getHeight();
		initialThickness = plinth.getThickness();
		Vector3 albedo = plinth.getGeometry().getBorder().getMaterial() == null ? null
				: plinth.getGeometry().getBorder().getMaterial().getAlbedo();
		// Keeps a copy so the baseline is not the material's own vector.
		initialColor = albedo == null ? null : albedo.cpy();
	}

	void cancel() {
		// Writes the plinth and sends an event only when something differs; the callback runs
		// either way.
		if (changed()) {
			plinth.setHeight(initialHeight);
			plinth.setThickness(initialThickness);
			if (initialColor != null)
				plinth.getGeometry().getBorder().getMaterial().setAlbedo(initialColor);
			plinth.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), plinth));
		}
		if (onFinish != null)
			onFinish.run();
	}

	void modify() {
		if (changed()) {
			plinth.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), plinth));
		}
		if (onFinish != null)
			onFinish.run();
	}

	public boolean changed() {
		// Uses a tolerance of 0.001 per value: a height moved from 0.100 to 0.102 counts as
		// changed.
		boolean changed = Math.abs(initialHeight - plinth.getHeight()) > 0.001;
		changed |= Math.abs(initialThickness - plinth.getThickness()) > 0.001;
		Vector3 albedo = plinth.getGeometry().getBorder().getMaterial() == null ? null
				: plinth.getGeometry().getBorder().getMaterial().getAlbedo();
		// A colour change counts only when both the baseline and the current albedo exist.
		changed |= initialColor != null && albedo != null && !initialColor.epsilonEquals(albedo, 0.001f);
		return changed;
	}

	public boolean hasValidInput() {
		// The spinner minimum already holds both selections at 1 or more, so the result depends on
		// whether a colour is shown.
		return colorComposite.getColor() != null && heightSpinner.getSelection() >= 1
				&& thicknessSpinner.getSelection() >= 1;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Listeners are dropped once the widget is disposed, so this panel no longer holds them.
		Arrays.asList(pcs.getPropertyChangeListeners()).forEach(l -> pcs.removePropertyChangeListener(l));
	}
}
