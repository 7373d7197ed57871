/*
 * Builds a ceiling actor from a compound geometry and lets the user edit it in a settings
 * composite before it is added to the scene. The constructor injects the material service, then
 * sizes and places the object from the scene preferences and registers the page as a listener on
 * it. createControl builds the composite with ceiling-category materials, and changes in either
 * the composite or the object refresh the wizard buttons. onHide applies the composite edits,
 * detaches the listener and adds the actor to the scene. The page has no next page and leads back
 * to the wizard's starting page.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.shapedrawer.FinalPage;

import melrorio.object3d.GeometryObject;
import melrorio.scenes.Scene;
import melrorio.scenes.ScenePreferences;

import geometry.CompoundObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CeilingConfigWizardPage extends WizardPage implements PropertyChangeListener, FinalPage {

    private Scene scene;

    private IPbrMaterialService materialService;
    private GeometricObjectSettingComposite ceilingConfigComposite;
    private CompoundObject geometry;
    private GeometryObject geometricObject;


    protected CeilingConfigWizardPage(CompoundObject geometry, Scene scene) {
        super("Créer un Plafond");

        // The service is injected into the field named materialService; createControl needs it to
        // list the ceiling materials.
        OSGIUtilities.getInstance().injetcService(this, "materialService");
        this.scene = scene;
        this.geometry = geometry;
        // Must run after scene and geometry are assigned, since it reads both.
        createGeometricObject();
    }

    @Override
    public void createControl(Composite parent) {

        ceilingConfigComposite = new GeometricObjectSettingComposite(parent, SWT.CENTER, geometricObject,
                materialService.getMaterialsByCategory(SceneTexture.CATEGORY.CEILING));

        ceilingConfigComposite.addPropertyChangeListener(
                e -> getWizard().getContainer().updateButtons());
        setControl(ceilingConfigComposite);
    }

    private void createGeometricObject() {

        ScenePreferences preferences = scene.getPreferences();
        float thickness = preferences.getCeilingThickness();
        // The vertical position is the wall height minus half the thickness, e.g. wall height 2.5
        // and thickness 0.1 give 2.45.
        float height = preferences.getWallHeight() - thickness / 2;

        // Without a preferred ceiling material the border keeps whatever material it already had.
        if (preferences.getCeilingMaterial() != null)
            // copier le matériau courant dans l'objet géométrique
            geometry.getBorder().setMaterial(preferences.getCeilingMaterial().cpy());

        geometricObject = new GeometryObject(geometry);

        geometricObject.getRealWorldDimension().y = thickness;
        geometricObject.getRealWorldPosition().y = height;

        geometricObject.setUserData("CEILING");

        // Removed again in onHide, once the actor is handed to the scene.
        geometricObject.addPropertyChangeListener(this);

    }

    @Override
    public boolean isPageComplete() {
        // Depends on the composite, so it is only valid after createControl has run.
        return ceilingConfigComposite.hasValidInput();
    }

    @Override
    public void onHide() {
        // Edits are applied before the actor is added so the scene receives the final values.
        ceilingConfigComposite.apply();
        geometricObject.removePropertyChangeListener(this);
        scene.addActor(geometricObject, true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Events arriving while another page is shown leave the buttons untouched.
        if (isCurrentPage()) {
            setPageComplete(isPageComplete());
            if (getWizard().getContainer() != null)
                getContainer().updateButtons();
        }
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Guards against a page not yet attached to a wizard.
        if (getWizard() == null)
            return null;
        return getWizard().getStartingPage();
    }
}
