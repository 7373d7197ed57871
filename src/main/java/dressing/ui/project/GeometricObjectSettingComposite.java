/*
 * Edits the material, thickness and elevation of one GeometryObject in two stages. The widgets
 * update private copies of the values and announce each change to registered listeners, and only
 * apply writes them to the object and posts an OBJECT_CHANGED event. setWorldObject loads the
 * object's values into the spinners and selects its current material by name, and setMaterialsList
 * swaps the choices and reselects. Spinners count thousandths of the object's units, so a
 * thickness of 0.018 shows as 18.
 */
package dressing.ui.project;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.object3d.GeometryObject;
import melrorio.scenes.SceneEvent;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Reglage d'un objet geometrique de la scene (sol, plafond, marbre) : son materiau, son epaisseur et son elevation.
 */
public class GeometricObjectSettingComposite extends Composite {

    private GeometryObject worldObject;
    /**
     * Stays null until a selection or a name match sets it, which keeps hasValidInput false.
     */
    private PbrMaterial material;
    private float thickness;
    private float elevation;
    private TableComboViewer tcvMaterial;
    private Spinner spnThickness;
    private Spinner spnElevation;
    /**
     * Old values are passed as null, so PropertyChangeSupport fires on every change even when the
     * value is the same.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public GeometricObjectSettingComposite(Composite parent, int style, GeometryObject worldObject, List<PbrMaterial> materials) {
        // the wizard pages pass SWT.CENTER, the bit of SWT.EMBEDDED, which would leave the composite unpainted on GTK
        super(parent, style & ~SWT.EMBEDDED);
        setLayout(new GridLayout(2, false));

        new Label(this, SWT.NONE).setText("Motif: ");
        tcvMaterial = new TableComboViewer(this, SWT.NONE);
        tcvMaterial.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        tcvMaterial.setContentProvider(ArrayContentProvider.getInstance());
        tcvMaterial.setLabelProvider(SingleImageItemLabelProvider.getInstance());
        tcvMaterial.setInput(materials);
        tcvMaterial.addSelectionChangedListener(e -> {
            material = (PbrMaterial) tcvMaterial.getStructuredSelection().getFirstElement();
            // An empty selection sets material to null and fires with a null value.
            pcs.firePropertyChange("material", null, material);
        });

        new Label(this, SWT.NONE).setText("Épaisseur: ");
        spnThickness = new Spinner(this, SWT.BORDER);
        spnThickness.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        spnThickness.setMinimum(1);
        spnThickness.setMaximum(1000);
        spnThickness.addModifyListener(e -> {
            // The spinner counts thousandths: 18 gives 0.018.
            thickness = spnThickness.getSelection() / 1000f;
            pcs.firePropertyChange("thickness", null, thickness);
        });

        new Label(this, SWT.NONE).setText("Elevation: ");
        spnElevation = new Spinner(this, SWT.BORDER);
        spnElevation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        spnElevation.setMinimum(0);
        // Elevation thus spans 0 to 10 in the object's units, and thickness 0.001 to 1.
        spnElevation.setMaximum(10000);
        spnElevation.addModifyListener(e -> {
            elevation = spnElevation.getSelection() / 1000f;
            pcs.firePropertyChange("elevation", null, elevation);
        });

        // Called after every widget exists, since it writes to both spinners and the combo.
        setWorldObject(worldObject);
    }

    public void setMaterialsList(List<PbrMaterial> materials) {
        tcvMaterial.setInput(materials);
        selectCurrentMaterial(materials);
    }

    public void setWorldObject(GeometryObject worldObject) {
        this.worldObject = worldObject;
        // A null object leaves the previous values in the fields and widgets.
        if (worldObject == null)
            return;
        thickness = worldObject.getRealWorldDimension().y;
        elevation = worldObject.getRealWorldPosition().y;
        // Rounded to the nearest thousandth, so 0.0184 becomes 18; the widget adjusts a value
        // outside the spinner's range.
        spnThickness.setSelection(Math.round(thickness * 1000));
        spnElevation.setSelection(Math.round(elevation * 1000));
        Object input = tcvMaterial.getInput();
        if (input instanceof List)
            selectCurrentMaterial((List<?>) input);
    }

    private void selectCurrentMaterial(List<?> materials) {
        // The current material is the one on the object's geometry border.
        PbrMaterial current = worldObject == null ? null : worldObject.getGeometry().getBorder().getMaterial();
        // With no material on the object, or no list, the combo keeps its previous selection.
        if (current == null || materials == null)
            return;
        for (Object m : materials)
            if (m instanceof PbrMaterial && ((PbrMaterial) m).getName() != null
                    && ((PbrMaterial) m).getName().equals(current.getName())) {
                // The first entry with a matching name wins.
                tcvMaterial.setSelection(new StructuredSelection(m));
                material = (PbrMaterial) m;
                return;
            }
    }

    public boolean hasValidInput() {
        // The bound is half a thousandth, so any thickness spinner value of at least 1 passes;
        // elevation needs no check since its minimum is 0.
        return material != null && thickness > 0.0005f;
    }

    /**
     * Applique les valeurs saisies a l'objet.
     */
    public void apply() {
        if (worldObject == null)
            return;
        // A null material leaves the object's material alone; a chosen one is applied as its cpy.
        if (material != null)
            worldObject.getGeometry().getBorder().setMaterial(material.cpy());
        worldObject.getRealWorldDimension().y = thickness;
        worldObject.getRealWorldPosition().y = elevation;
        // The refresh flag and the event come after all three values are written, so receivers see
        // the complete change.
        worldObject.setRequireRefrech(true);
        EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), worldObject));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void dispose() {
        // Removes every registered listener before the widgets are disposed.
        for (PropertyChangeListener l : pcs.getPropertyChangeListeners())
            pcs.removePropertyChangeListener(l);
        super.dispose();
    }
}
