package dressing.ui.project;

import dressing.ui.engine3d.sceneconfig.WallConfigComposite;

import melrorio.scenes.ScenePreferences;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * L'apparence des murs de la cuisine (texture, style, hauteur, epaisseur), dans les preferences de la scene.
 */
public class WallConfigWizardPage extends WizardPage {

    private final ScenePreferences preferences;
    private WallConfigComposite composite;

    public WallConfigWizardPage(ScenePreferences preferences) {
        super("wallConfigPage");
        this.preferences = preferences;
        setTitle("Murs");
        setDescription("Apparence et dimensions des murs.");
    }

    @Override
    public void createControl(Composite parent) {
        composite = new WallConfigComposite(parent, SWT.NONE, preferences);
        setControl(composite);
    }

    private void apply() {
        if (composite != null && !composite.isDisposed() && composite.getTexture() != null
                && composite.getWallStyle() != null)
            composite.apply();
    }

    @Override
    public boolean isPageComplete() {
        return true;
    }

    /**
     * Derniere mise a jour des preferences par le formulaire, quand l'assistant se termine.
     */
    public void clearlistners() {
        apply();
    }
}
