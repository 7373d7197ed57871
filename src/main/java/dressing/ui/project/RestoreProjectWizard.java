package dressing.ui.project;

import com.badlogic.gdx.Gdx;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.FileUtils;

import dressing.config.WorkspaceConfiguration;
import dressing.model.ZaldaLixProject;
import dressing.ui.util.OpenWizardDialog;

import melrorio.Commun.AbstractScreen;
import melrorio.scenes.Scene;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

/**
 * Wizard that replaces the current project with one unpacked from a chosen backup file.
 */
public class RestoreProjectWizard extends Wizard {

    @Inject
    IEventBroker eventBroker;
    @Inject
    private IProjectService projectService;
    private RestoreProjectPage openPage;
    ZaldaLixProject project;

    /**
     * Create the wizard.
     */
    public RestoreProjectWizard() {
        setWindowTitle("Restaurer un projet");
        OpenWizardDialog container = (OpenWizardDialog) getContainer();

    }

    /**
     * Restores the selected backup and makes it the current project.
     */
    @Override
    public boolean performFinish() {
        File backupFile = openPage.getBackupFile();
        ///// Extraction to temp folder /////
        // in the projects folder, whose resources the library's save leaves out: outside the data folder it failed
        Path extractionPath = Path.of(WorkspaceConfiguration.getDressingProjectsTemporaryFolder());
        FileUtils.deleteFile(extractionPath); // clear the extraction folder first
        projectService.unarchive(backupFile, extractionPath);

        Optional<ZaldaLixProject> opt = projectService.importProject(extractionPath.toUri());

        if (opt.isPresent()) {
            ZaldaLixProject project = opt.get();
            try {
                // Hydration runs before the projects list or current project is touched, so an
                // IOException here leaves both as they were.
                projectService.hydrateProject(project);


                // keep the directory of the current project
                String projectDirectory = projectService.getCurrentProject().get().getProjectDirectory();
                // The restored project takes over the current project's directory rather than
                // staying on the temporary extraction folder.
                project.setProjectDirectory(projectDirectory);

                // the restored project takes the place of the current one in the projects list
                projectService.getAll().remove(this.project);

                projectService.makeCurrent(project);
                // in the render thread, which refreshes the plan: from here it raced the plan's refresh and stopped the view
                Gdx.app.postRunnable(() -> ((AbstractScreen) Scene.game.getScreen()).getController().reloadActors());


                return true;
            } catch (IOException e) {
                // Returning false keeps the wizard open after the error dialog.
                e.printStackTrace();
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Erreur ouverture projet", e.getMessage());
                return false;
            }
        }

        // Nothing could be imported from the extracted files: the wizard stays open and the
        // current project is unchanged.
        return false;
    }

    @Override
    public void addPages() {
        // The project current when the pages are built is the one performFinish later removes from
        // the list.
        project = projectService.getCurrentProject().get();
        openPage = new RestoreProjectPage(project);
        addPage(openPage);
    }

    @Override
    public boolean canFinish() {
        // Determine if this wizard can be finished. In this case, look to see if all pages are complete.

        for (IWizardPage page : getPages()) {
            // With one page, Finish depends only on the restore page.
            if (!page.isPageComplete()) {
                return false;
            }
        }
        return true;
    }

}
