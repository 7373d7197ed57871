/*
 * Builds an SWT form that edits a Led's height, thickness, elevation and emissive colour live.
 * Each spinner or colour change writes straight into the Led, fires a property change to the
 * listeners registered with addListener, and posts an OBJECT_CHANGED scene event. The values taken
 * by saveInitialValue at construction are the baseline: cancel writes them back and modify keeps
 * the edits, and both then run the onFinish callback. Spinners hold thousandths, so a stored 0.6
 * shows as 600.
 */
package dressing.ui.project;

import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.ui.util.ColorComposite;

import melrorio.object3d.Led;
import melrorio.scenes.SceneEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class LedSettingComposite extends Composite {

	private Led led;
	private float initialHeight;
	private float initialThickness;
	private float initialAltitude;
	private Vector3 initialColor;
	private Runnable onFinish;
	private Spinner heightSpinner;
	private Spinner thicknessSpinner;
	private ColorComposite colorComposite;
	private PropertyChangeSupport pcs;
	/**
	 * Converts the picker's 0–255 RGB to 0–1 floats (red 255 becomes 1.0, 128 becomes about 0.502)
	 * and stores it as the border material's emissive colour. As a field initializer it exists
	 * before the constructor body assigns led, and the null check skips any update while no Led is
	 * set.
	 */
	PropertyChangeListener colorListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			RGB rgb = (RGB) evt.getNewValue();
			Vector3 albedo = new Vector3(rgb.red / 255f, rgb.green / 255f, rgb.blue / 255f);
			if (led != null) {
				led.getGeometry().getBorder().getMaterial().setEmissive(albedo);
				pcs.firePropertyChange("color", null, albedo);
				EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
			}
		}
	};
	private Spinner spnElevation;

	public LedSettingComposite(Composite parent, int style, Led led, Runnable onFinish, boolean displayButton) {
		// the wizard pages pass SWT.CENTER, the bit of SWT.EMBEDDED, which would leave the composite unpainted on GTK
		super(parent, style & ~SWT.EMBEDDED);
		pcs = new PropertyChangeSupport(this);
		this.led = led;
		this.onFinish = onFinish;
		// Must run before the spinners are built, because the elevation spinner reads
		// initialAltitude and the baseline has to be taken before any listener writes into the
		// Led.
		saveInitialValue();
		setLayout(new GridLayout(2, false));

		Label lblHauteur = new Label(this, SWT.NONE);
		lblHauteur.setText("Hauteur: ");

		heightSpinner = new Spinner(this, SWT.BORDER);
		heightSpinner.setMaximum(5000);
		heightSpinner.setMinimum(1);
		// The range is set first so the rounded value is checked against 1–5000, which limits the
		// Led to 0.001–5.0; a height of 0.6 shows as 600.
		heightSpinner.setSelection(Math.round(led.getHeight() * 1000));
		heightSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				float height = heightSpinner.getSelection() / 1000f;
				led.setHeight(height);
				pcs.firePropertyChange("height", null, height);
				EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
			}
		});
		heightSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblEpaisseur = new Label(this, SWT.NONE);
		lblEpaisseur.setText("Épaisseur: ");
		thicknessSpinner = new Spinner(this, SWT.BORDER);
		thicknessSpinner.setMinimum(1);
		thicknessSpinner.setMaximum(5000);
		thicknessSpinner.setSelection(Math.round(led.getThickness() * 1000));
		thicknessSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				led.setThickness(thicknessSpinner.getSelection() / 1000f);
				pcs.firePropertyChange("thickness", null, led.getThickness());
				EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
			}
		});
		thicknessSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblAltitude = new Label(this, SWT.NONE);
		lblAltitude.setText("Elevation: ");
		spnElevation = new Spinner(this, SWT.BORDER);
		spnElevation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnElevation.setMaximum(5000);
		spnElevation.setMinimum(1);
		spnElevation.setSelection(Math.round(initialAltitude * 1000));
		spnElevation.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				float y = spnElevation.getSelection() / 1000f;
				// Only the y of the real-world position is changed in place; x and z keep their
				// values.
				led.getRealWorldPosition().y = y;
				// Listeners get the whole position vector, not the float y.
				pcs.firePropertyChange("altitude", null, led.getRealWorldPosition());
				EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
			}
		});

		Label lblCouleur = new Label(this, SWT.NONE);
		lblCouleur.setText("Couleur: ");
		colorComposite = new ColorComposite(this, SWT.NONE);
		colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		colorComposite.addColorListener(colorListener);
		colorComposite.setColor(led.getGeometry().getBorder().getMaterial().getEmissive());

		Composite compositeButtons = new Composite(this, SWT.NONE);
		compositeButtons.setLayout(new GridLayout(2, false));
		GridData buttonCmpGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		compositeButtons.setLayoutData(buttonCmpGD);

		Button btnAnnuler = new Button(compositeButtons, SWT.NONE);
		btnAnnuler.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				cancel();
			}
		});

		btnAnnuler.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnAnnuler.setBounds(0, 0, 90, 30);
		btnAnnuler.setText("Annuler");

		Button btnModifier = new Button(compositeButtons, SWT.NONE);
		btnModifier.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				modify();
			}
		});

		btnModifier.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnModifier.setText("Modifier");
		// Exclude only makes the grid layout skip the button row; the row and its handlers are
		// still created.
		buttonCmpGD.exclude = !displayButton;

	}

	public void addListener(PropertyChangeListener llistener) {
		pcs.addPropertyChangeListener(llistener);
	}

	public void saveInitialValue() {
		initialHeight = led.getHeight();
		initialThickness = led.getThickness();
		initialAltitude = led.getRealWorldPosition().y;
		initialColor = led.getGeometry().getBorder().getMaterial().getEmissive();
	}

	/**
	 * Restores all four baseline values and marks the Led for refresh only when something differs,
	 * so an untouched form sends no scene event; onFinish runs in either case.
	 */
	void cancel() {
		if (changed()) {
			led.setHeight(initialHeight);
			led.setThickness(initialThickness);
			led.getRealWorldPosition().y = initialAltitude;
			led.getGeometry().getBorder().getMaterial().setEmissive(initialColor);
			led.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
		}
		if (onFinish != null) {
			onFinish.run();
		}
	}

	/**
	 * Keeps the live edits. The Led is marked for refresh and announced again only when changed()
	 * finds a difference.
	 */
	void modify() {
		if (changed()) {
			led.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), led));
		}

		if (onFinish != null) {
			onFinish.run();
		}
	}

	/**
	 * Each number counts as changed only when it differs by more than 0.001; a height going from
	 * 0.600 to 0.602 counts. The colour uses the same tolerance per component through
	 * epsilonEquals.
	 */
	public boolean changed() {
		
		boolean changed = Math.abs(initialHeight - led.getHeight()) > 0.001 ;
		changed |= Math.abs(initialThickness - led.getThickness()) > 0.001;
		changed |= Math.abs(initialAltitude - led.getRealWorldPosition().y) > 0.001;
		changed |= !(initialColor.epsilonEquals(led.getColor(), 0.001f));
		return changed;
	}

	/**
	 * Needs a chosen colour and a height and thickness of at least one step; elevation is not
	 * checked.
	 */
	public boolean hasValidInput() {
		if (colorComposite.getColor() == null) {
			return false;
		} else if (heightSpinner.getSelection() < 1) {
			return false;
		} else if (thicknessSpinner.getSelection() < 1) {
			return false;
		}

		return true;
	}

	/**
	 * Disposes the widget tree first, then removes every listener added through addListener.
	 */
	public void dispose() {
		super.dispose();
		Arrays.asList(pcs.getPropertyChangeListeners()).forEach(l -> pcs.removePropertyChangeListener(l));
	}
}
