/*
 * Wizard page for choosing an existing project. createControl builds a ProjectComposite through a
 * child Eclipse context that supplies the parent composite, and preselects any project set
 * beforehand. Each later table selection is stored in project. Finish is allowed only once the
 * chosen project has a creation date.
 */
package dressing.ui.project;

import dressing.model.ZaldaLixProject;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class OpenProjectPage extends WizardPage {
	
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private IEclipseContext context;
	ProjectComposite compos;
	private boolean isProjectSelected;
	public ZaldaLixProject project;


	public OpenProjectPage() {
		super("Import project");
		setDescription("Sélectionnez un projet, puis cliquez sur Terminer.");

	}

	@Override
	public void createControl(Composite parent) {
		// The child context holds the parent Composite binding for this page only, so
		// ContextInjectionFactory can hand it to ProjectComposite.
		IEclipseContext childContext = context.createChild();
		childContext.set(Composite.class, parent);
		compos = ContextInjectionFactory.make(ProjectComposite.class,
				childContext);
		compos.setProject(project);
		setControl(compos);
		// A project given through setProject before createControl is selected and revealed in the
		// table.
		if (project != null) {
			compos.getTableViewer().setSelection(new StructuredSelection(project), true);
		}
		compos.getTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event
						.getSelection();
				Object selectionobj = selection.getFirstElement();
				// An empty selection yields null here, which makes isPageComplete return false.
				project = (ZaldaLixProject) selectionobj;
				// Buttons are refreshed only while this page is the one shown.
				if (isCurrentPage()) {
					getWizard().getContainer().updateButtons();
				}
			}
		});
	}

	@Override
	public boolean isPageComplete() {
		// A project with no creation date is treated as not selectable, so Finish stays disabled.
		if (project != null && project.getCreationDate() != null)
		{
			return true;
		}
		return false;
	}

	public ZaldaLixProject getProject() {
		return project;
	}

	public void setProject(ZaldaLixProject project) {
		this.project = project;
	}
	

}
