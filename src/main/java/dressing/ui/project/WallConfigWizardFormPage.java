/*
 * A wizard page that builds a wall from a compound geometry and adds it to the scene when the page
 * is left. The constructor creates the wall using the scene's default height, thickness and
 * material, then registers the page as a listener on it. createControl builds the form composite
 * that edits the wall. Each wall property change re-checks completion and refreshes the wizard
 * buttons. onHide removes the listener, copies the form values into the wall, then adds it to the
 * scene.
 */
package dressing.ui.project;

import dressing.ui.shapedrawer.FinalPage;

import melrorio.object3d.Wall;
import melrorio.scenes.Scene;
import melrorio.scenes.ScenePreferences;

import geometry.CompoundObject;
import geometry.CompoundShape;
import geometry.Shape;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class WallConfigWizardFormPage extends WizardPage implements PropertyChangeListener, FinalPage {

    private transient Scene scene;
    CompoundObject temporaryObject;
    CompoundShape border;
    private Wall wallBuilding;
    private WallConfigformComposite composite;

    public WallConfigformComposite getComposite() {
        return composite;
    }

    public void setComposite(WallConfigformComposite composite) {
        this.composite = composite;
    }

    protected WallConfigWizardFormPage(CompoundObject diffGeo, Scene scene) {
        super("");
        setTitle("Apparence des Murs");
        this.scene = scene;

        ScenePreferences prefs = scene.getPreferences();
        this.wallBuilding = new Wall(diffGeo, prefs.getWallHeight(), prefs.getWallThickness(), prefs.getWallMtl());
        CompoundShape perimeter = diffGeo.getBorder();

        // Each border shape gets winding 1 before the border becomes the wall's perimeter.
        for (Shape shape : perimeter.getNodes())
            shape.setWinding(1);

        wallBuilding.setPerimeter(perimeter);

        wallBuilding.addPropertyChangeListener(this);
    }

    @Override
    public void createControl(final Composite parent) {
        composite = new WallConfigformComposite(parent, SWT.CENTER);
        composite.setWall(wallBuilding);
        setControl(composite);
        getContainer().updateButtons();
    }

    @Override
    public boolean isPageComplete() {
        // Stays false until createControl has built the composite and both an albedo map and a
        // wall style are set.
        if (composite != null && composite.getAlbedoMap() != null && composite.getWallStyle() != null)
            return true;
        return false;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events arriving while another page is shown are ignored.
        if (isCurrentPage() && this != null) {
            setPageComplete(isPageComplete());
            if (getWizard().getContainer() != null) {
                getContainer().updateButtons();
            }
        }
    }

    public void clearlistners() {
        wallBuilding.removePropertyChangeListener(this);
    }

    @Override
    public void onHide() {
        // Needs createControl to have run, since composite is used without a null check.
        clearlistners();
        composite.updateWall();
        scene.addActor(wallBuilding, true);
    }

    @Override
    public IWizardPage getNextPage() {
        // Returning null leaves no next page, so this is the last page.
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        if (getWizard() == null)
            return null;
        // Back always returns to the wizard's first page.
        return getWizard().getStartingPage();
    }

}
