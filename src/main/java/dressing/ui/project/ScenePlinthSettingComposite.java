/*
 * Edits the plinth height, thickness and colour held in the scene preferences. It works on private
 * copies, so the preferences change only when apply is called. The constructor builds the
 * controls, then bind loads the preference values into the copies and the controls. Each edit
 * updates a copy and fires a change event to the registered listeners. A caller checks
 * hasValidInput before apply and calls clearListeners when done.
 */
package dressing.ui.project;

import com.badlogic.gdx.math.Vector3;

import dressing.ui.util.ColorComposite;

import melrorio.scenes.ScenePreferences;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Le socle par defaut de la scene : hauteur, epaisseur et couleur.
 */
public class ScenePlinthSettingComposite extends Composite {

    private ScenePreferences preferences;
    /**
     * Height and thickness are kept in the preferences' own units; the spinners show them
     * multiplied by 1000.
     */
    private float height;
    private float thickness;
    private Vector3 color;
    private Spinner spnHeight;
    private Spinner spnThickness;
    private ColorComposite colorComposite;
    /**
     * Every event uses one name with null old and new values. PropertyChangeSupport still delivers
     * these, since it suppresses only equal non-null values.
     */
    PropertyChangeSupport pcs;

    public ScenePlinthSettingComposite(Composite parent, ScenePreferences preferences) {
        super(parent, SWT.NONE);
        this.preferences = preferences;
        pcs = new PropertyChangeSupport(this);
        createControl();
        bind();
    }

    private void createControl() {
        setLayout(new GridLayout(2, false));

        new Label(this, SWT.NONE).setText("Hauteur: ");
        spnHeight = new Spinner(this, SWT.BORDER);
        spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Limits of 1 to 1000 thousandths allow values from 0.001 to 1.0.
        spnHeight.setMinimum(1);
        spnHeight.setMaximum(1000);
        spnHeight.addModifyListener(e -> {
            // A spinner reading 720 gives a height of 0.72.
            height = spnHeight.getSelection() / 1000f;
            pcs.firePropertyChange("plinth setting changed", null, null);
        });

        new Label(this, SWT.NONE).setText("Épaisseur: ");
        spnThickness = new Spinner(this, SWT.BORDER);
        spnThickness.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        spnThickness.setMinimum(1);
        spnThickness.setMaximum(1000);
        spnThickness.addModifyListener(e -> {
            thickness = spnThickness.getSelection() / 1000f;
            pcs.firePropertyChange("plinth setting changed", null, null);
        });

        new Label(this, SWT.NONE).setText("Couleur: ");
        colorComposite = new ColorComposite(this, SWT.NONE);
        colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        colorComposite.addColorListener(evt -> {
            RGB rgb = (RGB) evt.getNewValue();
            // Converts the chosen 0..255 components to 0..1, so a red of 255 becomes 1.0.
            color = new Vector3(rgb.red / 255f, rgb.green / 255f, rgb.blue / 255f);
            pcs.firePropertyChange("plinth setting changed", null, null);
        });
    }

    private void bind() {
        height = preferences.getPlinthHeight();
        thickness = preferences.getPlinthThickness();
        // Copies the colour so that editing never touches the preferences' vector before apply.
        color = preferences.getPlinthColor() == null ? null : preferences.getPlinthColor().cpy();
        // A height of 0.72 shows as 720; rounding keeps a float like 719.99 from being truncated
        // to 719.
        spnHeight.setSelection(Math.round(height * 1000));
        spnThickness.setSelection(Math.round(thickness * 1000));
        if (color != null)
            colorComposite.setColor(color);
    }

    public boolean hasValidInput() {
        // Without a colour, either from the preferences or picked, the input is invalid. The
        // 0.0005 bound accepts the smallest spinner value, 0.001, and rejects zero.
        return color != null && height > 0.0005f && thickness > 0.0005f;
    }

    public void apply() {
        preferences.setPlinthHeight(height);
        preferences.setPlinthThickness(thickness);
        // Hands the preferences their own copy of the colour.
        preferences.setPlinthColor(color == null ? null : color.cpy());
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void clearListeners() {
        for (PropertyChangeListener listener : pcs.getPropertyChangeListeners())
            pcs.removePropertyChangeListener(listener);
    }
}
