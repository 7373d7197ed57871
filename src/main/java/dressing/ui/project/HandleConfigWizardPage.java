/*
 * Shows a handle editor bound to the scene preferences' door handle and writes the user's choices
 * back into that handle as they are made. Property changes and edits of the three dimension
 * spinners both go through changed, which updates the handle when the input is valid and refreshes
 * the wizard buttons. Saved dimensions are shown in the spinners multiplied by 1000. The page
 * counts as complete when there is no editor yet, no handle, or valid input.
 */
package dressing.ui.project;

import dressing.ui.engine3d.sceneconfig.HandlerConfigComposite;

import melrorio.object3d.DoorHandle;
import melrorio.scenes.ScenePreferences;

import com.badlogic.gdx.math.Vector3;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * Le choix de la poignee des portes (modele, materiau, dimensions), applique aux preferences de la scene.
 */
public class HandleConfigWizardPage extends WizardPage {

    private ScenePreferences preferences;
    private HandlerConfigComposite composite;
    /**
     * A single listener instance is kept so that clearlistners removes the same object that was
     * added.
     */
    private final PropertyChangeListener listener = evt -> changed();

    public HandleConfigWizardPage(String pageName, ScenePreferences preferences) {
        super(pageName == null || pageName.isEmpty() ? "handleConfigPage" : pageName);
        this.preferences = preferences;
        setTitle("Poignées");
        setDescription("Choisissez le modèle et le matériau des poignées.");
    }

    public void setPreferences(ScenePreferences preferences) {
        this.preferences = preferences;
        if (composite != null && !composite.isDisposed() && preferences.getDoorHandle() != null) {
            DoorHandle handle = preferences.getDoorHandle();
            // The dimensions are copied before bind, so the values shown afterwards are the ones
            // from before binding.
            Vector3 dims = handle.getDimension() == null ? null : handle.getDimension().cpy();
            composite.bind(handle);
            List<Spinner> spinners = new ArrayList<>();
            collectSpinners(composite, spinners);
            showSavedDimensions(dims, spinners);
        }
    }

    @Override
    public void createControl(Composite parent) {
        composite = new HandlerConfigComposite(parent, SWT.NONE);
        if (preferences.getDoorHandle() != null) {
            // A failure to bind is printed and the page is still built.
            try {
                composite.bind(preferences.getDoorHandle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        composite.addPropertyChangeListenert(listener);
        List<Spinner> spinners = new ArrayList<>();
        collectSpinners(composite, spinners);
        DoorHandle handle = preferences.getDoorHandle();
        showSavedDimensions(handle == null ? null : handle.getDimension(), spinners);
        // the dimension spinners (width, height, depth) fire no property change: their values are applied as they change
        for (Spinner spinner : spinners)
            spinner.addModifyListener(e -> changed());
        setControl(composite);
    }

    /** The composite shows the dimensions of the handle model: show the saved ones (width, height, depth). */
    private static void showSavedDimensions(Vector3 dims, List<Spinner> spinners) {
        // Dimensions are shown only when exactly three spinners are found, taken in tree order as
        // width, height and depth; a width of 0.125 is shown as 125.
        if (dims != null && spinners.size() == 3) {
            spinners.get(0).setSelection(Math.round(dims.x * 1000));
            spinners.get(1).setSelection(Math.round(dims.y * 1000));
            spinners.get(2).setSelection(Math.round(dims.z * 1000));
        }
    }

    /**
     * Walks the control tree depth first in child order, gathering every Spinner.
     */
    private void collectSpinners(Control control, List<Spinner> spinners) {
        if (control instanceof Spinner)
            spinners.add((Spinner) control);
        else if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                collectSpinners(child, spinners);
    }

    private void changed() {
        // Invalid input, or an editor with no handle, is not written back; the buttons are still
        // refreshed so the page's completeness stays current.
        if (composite.hasValidUserInput() && composite.getDoorHandle() != null)
            composite.updateDoorHandle();
        if (getContainer() != null && isCurrentPage())
            getContainer().updateButtons();
    }

    @Override
    public boolean isPageComplete() {
        // A page without an editor or without a handle to edit never blocks the wizard.
        return composite == null || composite.getDoorHandle() == null || composite.hasValidUserInput();
    }

    public void clearlistners() {
        if (composite != null && !composite.isDisposed())
            composite.remove(listener);
    }
}
