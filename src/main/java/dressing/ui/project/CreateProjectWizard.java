/*
 * Drives creation of a new project through six pages that share one ProjectCreator: two pages get
 * the creator itself, four get its preferences. Finish is enabled only when every page reports
 * complete. performFinish may first save the current project after asking the user, then finalizes
 * the scene page, has the creator build the project, saves it and makes it current through the
 * project service, detaches page listeners and posts a "newprojectcreated" event. A
 * DesignException or GeometricEngineException puts its message on every page and keeps the wizard
 * open.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.controller.ProjectCreator;
import dressing.model.DesignException;
import dressing.model.ZaldaLixProject;

import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

/**
 * A wizard dedicated to the creation of a new ZaldaLix project.
 *
 */
public class CreateProjectWizard extends Wizard {


    /**
     * Both injected services are used only in performFinish and must be present by then.
     */
    @Inject IEventBroker eventBroker;
    @Inject IProjectService projectService;
    private CreateProjectPage createPage;
    private CreateKitchenPage kitchenPage;
    private ElementConfigPage elementPage;
    private WallConfigWizardPage wallPage;
    private HandleConfigWizardPage handleConfigPage;
    private SceneAppearanceSettingPage scenePage;
    ZaldaLixProject project;
    private ProjectCreator creator;

    public CreateProjectWizard() {
        setWindowTitle("Nouveau Projet");
        // Fetched here because addPages hands the creator and its preferences to the pages.
        creator = ProjectCreator.getInstance();

    }

    @Override
    public boolean performFinish() {

        try {
            Optional<ZaldaLixProject> currentProject = projectService.getCurrentProject();

            if(currentProject.isPresent()) {
                //demander s'il s'agit d'enregistrer le projet actuel
                int answer  = MessageDialog.open(MessageDialog.QUESTION_WITH_CANCEL,null,"Confirmation","Vous les vous enregistrer le projet courant",0,new String[]{"Oui","Non","Annuler"});
                if(answer == 0)
                   projectService.create(currentProject.get());
                // Returning true closes the wizard without building a new project.
                if(answer == 2)
                    return true;
            }

            // The scene page is finalized before the creator builds the project.
            scenePage.onFinish();
            creator.create();
            ZaldaLixProject project = creator.getProjectInstance();
            projectService.create(project);
            projectService.makeCurrent(project);
            //clear listeners on pages
            createPage.clearlistners();
            kitchenPage.clearlistners();
            handleConfigPage.clearlistners();
            elementPage.clearlistners();
            wallPage.clearlistners();
            eventBroker.post("newprojectcreated",null);


        }
        catch (DesignException | GeometricEngineException e) {
            // Each page gets the message, so it is visible whichever page is showing.
            for(IWizardPage page : getPages())
                ((WizardPage)page).setErrorMessage(e.getMessage());
            // False keeps the wizard open so the user can correct the input.
            return false;
        }

        return true;
    }


    @Override
    public void addPages() {

        createPage = new CreateProjectPage(creator);
        kitchenPage = new CreateKitchenPage(creator);
        elementPage = new ElementConfigPage(creator.getPreferences());
        handleConfigPage = new HandleConfigWizardPage("", creator.getPreferences());
        scenePage = new SceneAppearanceSettingPage(creator.getPreferences());
        wallPage = new WallConfigWizardPage(creator.getPreferences());
        // Page order is set by these calls, not by construction order: the wall page comes before
        // the scene page.
        addPage(createPage);
        addPage(kitchenPage);
        addPage(elementPage);
        addPage(handleConfigPage);
        addPage(wallPage);
        addPage(scenePage);

    }

    @Override
    public boolean canFinish() {

        // One incomplete page is enough to disable Finish.
        for (IWizardPage page : getPages()) {
            if (!page.isPageComplete())
                return false;
        }
        return true;
    }
}
