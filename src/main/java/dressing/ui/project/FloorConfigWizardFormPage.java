/*
 * Builds the floor base actor and lets the user edit it before it joins the scene. The constructor
 * wraps the geometry, gives its border the floor material from the scene preferences, sets a fixed
 * thickness and elevation, tags it "FLOOR" and listens to it. createControl shows a settings
 * composite offering floor-category materials. Property changes while this page is current refresh
 * completeness and the wizard buttons. onHide applies the edits, detaches the listener and adds
 * the actor to the scene; the page has no next page and leads back to the starting page.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.shapedrawer.FinalPage;

import melrorio.object3d.GeometryObject;
import melrorio.scenes.Scene;

import geometry.CompoundObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FloorConfigWizardFormPage extends WizardPage implements PropertyChangeListener, FinalPage {

    private GeometricObjectSettingComposite composite;
    private Scene scene;
    GeometryObject worldobject;

    private IPbrMaterialService materialService;

    public GeometricObjectSettingComposite getComposite() {
        return composite;
    }

    public void setComposite(GeometricObjectSettingComposite composite) {
        this.composite = composite;
    }

    /**
     * Create the wizard page.
     */
    protected FloorConfigWizardFormPage(CompoundObject geometry, Scene scene) {
        super("");

        // Must happen before createControl, which asks this service for floor materials.
        OSGIUtilities.getInstance().injetcService(this, "materialService");
        setTitle("Création du socle");
        this.scene = scene;
        worldobject = new GeometryObject(geometry);

        geometry.getBorder().setMaterial(this.scene.getPreferences().getFloorMtl());

        final float thickness = 0.01f;
        // At the 5 mm scale of the elevation below, this is 1 cm, and the elevation equals half of
        // it.
        worldobject.getRealWorldDimension().y = thickness;

        // il est élevé de 5mm au-dessus de 0
        final float elevation = 0.005f;
        worldobject.getRealWorldPosition().y = elevation;

        // The tag distinguishes this actor from the ceiling, which is tagged "CEILING".
        worldobject.setUserData("FLOOR");
        worldobject.addPropertyChangeListener(this);
    }

    @Override
    public void createControl(Composite parent) {
        composite = new GeometricObjectSettingComposite(parent, SWT.CENTER, worldobject,
                 materialService.getMaterialsByCategory(SceneTexture.CATEGORY.FLOOR));

        composite.addPropertyChangeListener(e -> getWizard().getContainer().updateButtons());
        setControl(composite);
    }


    /**
     * Public so the wizard can detach the page as well; onHide also calls it.
     */
    public void clearlistners(){
        worldobject.removePropertyChangeListener(this);
    }

    @Override
    public boolean isPageComplete() {
        // Valid only once createControl has built the composite.
        return composite.hasValidInput();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the current page updates completeness and buttons.
        if (isCurrentPage() && this != null) {
            {
                setPageComplete(isPageComplete());
                if (getWizard().getContainer() != null)
                    getContainer().updateButtons();
            }
        }
    }

    @Override
    public void onHide() {
        // Applied before the actor is added so the scene receives the final dimensions and
        // material.
        composite.apply();
        clearlistners();
        scene.addActor(worldobject, true);
    }

    @Override
    public IWizardPage getNextPage() {
        // Null makes this the last page of its flow.
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // A page not attached to a wizard has no previous page.
        if (getWizard() == null)
            return null;
        return getWizard().getStartingPage();
    }
}
