/*
 * Wizard that switches the application to a project chosen on a single OpenProjectPage. On finish
 * it first offers to save the current project, then loads the chosen one, makes it current and
 * clears the scene manager. Its service fields are injected, so performFinish works only when the
 * wizard is created through the Eclipse context.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import melrorio.scenes.SceneManager;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;

public class OpenProjectWizard extends Wizard {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IEclipseContext context;
	@Inject
	private IProjectService projectService;
	private OpenProjectPage openPage;
	ZaldaLixProject project;


	public OpenProjectWizard() {
		setWindowTitle("Ouvrir un projet");
	}


	@Override
	public boolean performFinish() {
		Optional<ZaldaLixProject> currentProject = projectService.getCurrentProject();
		if(currentProject.isPresent())
		{
			// The button index picks the path: 0 (Oui) saves the current project with create, 1
			// (Non) goes on without saving, 2 (Annuler) closes the wizard with nothing opened.
			int answer = MessageDialog.open(MessageDialog.QUESTION_WITH_CANCEL, null, "Confirmation", 
							  				"Vous les vous enregistrer le projet courant",
							                SWT.NONE, 
							                new String[] { "Oui","Non", "Annuler"});
			if(answer == 0)
			{
				projectService.create(currentProject.get());
			}
			if (answer == 2)
				return true;
		}
		project = openPage.getProject();
		try {
			projectService.hydrateProject(project);
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Erreur", "Impossible d'ouvrir le projet : " + e.getMessage());
			return false;
		}
		projectService.makeCurrent(project);
		SceneManager.instance.clean();
		return  true ;
	}

	@Override
	public void addPages() {
		// Made through the context so the page gets its own injected fields.
		openPage = ContextInjectionFactory.make(OpenProjectPage.class,
				context);
		addPage(openPage);
	}
	@Override
	public boolean canFinish() {
		for (IWizardPage page:getPages())
		{
			if (!page.isPageComplete()) {
				return false;
			}
		}
		return true;
	}

}
