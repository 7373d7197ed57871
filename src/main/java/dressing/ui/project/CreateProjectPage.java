/*
 * Edits the project and client fields of a ProjectCreator. Each text box and the type combo write
 * into the creator as the user edits, and every property change the creator fires revalidates the
 * page through checkProject. A DesignException's message becomes the page error and keeps the page
 * incomplete. The listener is registered in the constructor and removed by clearlistners.
 */
package dressing.ui.project;

import dressing.controller.ProjectCreator;
import dressing.model.DesignException;
import dressing.model.ZaldaLixProject;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Premiere page du nouveau projet : le nom du projet, le client et le chantier.
 */
public class CreateProjectPage extends WizardPage {

    private final ProjectCreator creator;
    /**
     * Stored in a field so clearlistners removes the same instance.
     */
    private final PropertyChangeListener listener = evt -> updateStatus();

    public CreateProjectPage(ProjectCreator creator) {
        super("createProjectPage");
        this.creator = creator;
        setTitle("Nouveau projet");
        setDescription("Renseignez le nom du projet et les informations du client.");
        creator.addPropertyChangeListener(listener);
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        // Each row is seeded from the creator's getter and sends every edit through the matching
        // setter.
        field(container, "Nom du projet* :", creator.getProjectName(), creator::setProjectName);
        field(container, "Client :", creator.getClient(), creator::setClient);
        field(container, "Téléphone client* :", creator.getClientNumber(), creator::setClientNumber);
        field(container, "Site :", creator.getSite(), creator::setSite);
        field(container, "Commercial :", creator.getCommercial(), creator::setCommercial);
        field(container, "Téléphone commercial :", creator.getCommericalPhone(), creator::setCommericalPhone);
        field(container, "Chantier :", creator.getChantier(), creator::setChantier);
        field(container, "Appartement :", creator.getAppartement(), creator::setAppartement);
        field(container, "Etage :", creator.getEtage(), creator::setEtage);

        new Label(container, SWT.NONE).setText("Type :");
        ComboViewer type = new ComboViewer(container, SWT.READ_ONLY);
        type.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        type.setContentProvider(ArrayContentProvider.getInstance());
        type.setInput(ZaldaLixProject.ProjectType.values());
        // With no type in the creator the combo starts with nothing selected.
        if (creator.getType() != null)
            type.setSelection(new StructuredSelection(creator.getType()));
        type.addSelectionChangedListener(e -> {
            Object selected = type.getStructuredSelection().getFirstElement();
            // An empty selection leaves the creator's type unchanged.
            if (selected != null)
                creator.setType((ZaldaLixProject.ProjectType) selected);
        });

        setControl(container);
        updateStatus();
    }

    private Text field(Composite parent, String label, String value, Consumer<String> setter) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null value shows as empty text; unlike the kitchen name, edits are stored untrimmed.
        text.setText(value == null ? "" : value);
        // Added after setText, so seeding the box does not call the setter.
        text.addModifyListener(e -> setter.accept(text.getText()));
        return text;
    }

    private void updateStatus() {
        // Events fired before createControl or after disposal are ignored.
        if (getControl() == null || getControl().isDisposed())
            return;
        setErrorMessage(validate());
        setPageComplete(getErrorMessage() == null);
    }

    private String validate() {
        try {
            creator.checkProject();
            return null;
        } catch (DesignException e) {
            return e.getMessage();
        }
    }

    @Override
    public boolean isPageComplete() {
        return validate() == null;
    }

    public void clearlistners() {
        creator.removePropertyChangeListener(listener);
    }
}
