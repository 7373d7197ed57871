package dressing.ui.project;

import dressing.ui.engine3d.sceneconfig.HandlerConfigComposite;

import melrorio.scenes.ScenePreferences;

import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Le choix de la poignee des portes (modele, materiau, dimensions), applique aux preferences de la scene.
 */
public class HandleConfigWizardPage extends WizardPage {

    private ScenePreferences preferences;
    private HandlerConfigComposite composite;
    private final PropertyChangeListener listener = evt -> changed();

    public HandleConfigWizardPage(String pageName, ScenePreferences preferences) {
        super(pageName == null || pageName.isEmpty() ? "handleConfigPage" : pageName);
        this.preferences = preferences;
        setTitle("Poignées");
        setDescription("Choisissez le modèle et le matériau des poignées.");
    }

    public void setPreferences(ScenePreferences preferences) {
        this.preferences = preferences;
        if (composite != null && !composite.isDisposed() && preferences.getDoorHandle() != null)
            composite.bind(preferences.getDoorHandle());
    }

    @Override
    public void createControl(Composite parent) {
        composite = new HandlerConfigComposite(parent, SWT.NONE);
        if (preferences.getDoorHandle() != null) {
            try {
                composite.bind(preferences.getDoorHandle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        composite.addPropertyChangeListenert(listener);
        setControl(composite);
    }

    private void changed() {
        if (composite.hasValidUserInput() && composite.getDoorHandle() != null)
            composite.updateDoorHandle();
        if (getContainer() != null && isCurrentPage())
            getContainer().updateButtons();
    }

    @Override
    public boolean isPageComplete() {
        return composite == null || composite.getDoorHandle() == null || composite.hasValidUserInput();
    }

    public void clearlistners() {
        if (composite != null && !composite.isDisposed())
            composite.remove(listener);
    }
}
