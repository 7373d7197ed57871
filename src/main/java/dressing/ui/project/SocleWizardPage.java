/*
 * Wizard page that builds a plinth from a given outline geometry, using the scene's stored plinth
 * color, thickness and height, and lets the user edit it in a SocleSettingComposite. Composite
 * events make the wizard recheck its buttons, and page completeness comes from the composite's
 * validity. The page has no next page, goes back to the wizard's starting page, and adds the
 * plinth to the scene when hidden.
 */
package dressing.ui.project;

import dressing.ui.shapedrawer.FinalPage;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.PlinthObject;
import melrorio.scenes.Scene;
import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import geometry.CompoundObject;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SocleWizardPage extends WizardPage implements FinalPage {
    private SocleSettingComposite composite;
    private PlinthObject plinthObject;
    private CompoundObject geometry;
    public static SocleWizardPage instance;
    private Scene scene;

    public static SocleWizardPage getInstance() {
        return instance;
    }

    public SocleWizardPage(final CompoundObject geometry , Scene scene) {
        super("socleWizardPage");
        this.scene = scene;
        setTitle("Création du Socle");
        this.geometry = geometry;
        // Runs in the constructor so plinthObject exists before createControl hands it to the
        // composite.
        createNewPlinth();
    }

    private void createNewPlinth() {
        ScenePreferences pref = scene.getPreferences();
        try {
            // The albedo is set on the object returned by cpy(), not on the object returned by
            // getMaterial.
            PbrMaterial material = AssetsTextures.getInstance().getMaterial("Plastique").cpy();
            material.setAlbedo(pref.getPlinthColor());
            geometry.getBorder().setMaterial(material);
            plinthObject = new PlinthObject(geometry);
            plinthObject.setThickness(pref.getPlinthThickness());
            plinthObject.setHeight(pref.getPlinthHeight());
        } catch (final Exception e) {
            System.err.println("failed to create new plinth");
            e.printStackTrace();
        }
    }

    @Override
    public void createControl(final Composite parent) {
        composite = new SocleSettingComposite(parent, SWT.CENTER, plinthObject, null , false);
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setParent(parent);
        // Each composite event makes the container re-evaluate isPageComplete, which delegates to
        // the composite.
        composite.addListener(e -> getWizard().getContainer().updateButtons());
        setControl(composite);
    }

    @Override
    public boolean isPageComplete() {
        return composite.hasValidInput();
    }

    @Override
    public void onHide() {
       // Adds the plinth, with whatever settings the composite left on it, to the scene as an
       // actor.
       scene.addActor(plinthObject, true);
    }

    @Override
    public IWizardPage getNextPage() {
        // With no next page, this page ends the wizard.
        return null;
    }

    @Override
    public IWizardPage getPreviousPage(){
        // Always returns the starting page, whatever page came before.
        if(getWizard() == null)
            return null;
        return getWizard().getStartingPage();
    }

}
