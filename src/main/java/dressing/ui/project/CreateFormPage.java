package dressing.ui.project;

import dressing.ui.composite.ObjectCreatorComposite;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Premiere page de la creation d'un objet dessine : le choix du type (mur, sol, plafond, marbre, socle, led).
 * Le choix est envoye par {@link ObjectCreatorComposite} ; l'assistant affiche alors la page du type.
 */
public class CreateFormPage extends WizardPage {

    private ObjectCreatorComposite composite;

    public CreateFormPage() {
        super("createFormPage");
        setTitle("Création d'un objet");
        setDescription("Choisissez le type de l'objet à créer à partir de la forme dessinée.");
    }

    @Override
    public void createControl(Composite parent) {
        composite = new ObjectCreatorComposite(parent, SWT.NONE);
        setControl(composite);
    }

    @Override
    public boolean isPageComplete() {
        return false;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public void dispose() {
        if (composite != null && !composite.isDisposed())
            composite.clearImages();
        super.dispose();
    }
}
