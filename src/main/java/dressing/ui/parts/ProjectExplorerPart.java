/*
 * Shows the current project as the single root of a tree whose lower levels come from TreeElement
 * and DesignObject3D nodes, and mirrors the tree selection into the workbench selection service.
 * The project is read at creation and again whenever either of two UI event topics arrives.
 * showProject moves the model listener from the previously shown project to the new one, so only
 * one project is listened to at a time. Any property change on that project schedules an
 * asynchronous refresh of the whole tree, and the listener is detached when the part is destroyed.
 */
package dressing.ui.parts;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.DesignObject3D;
import dressing.model.ObservableEntity;
import dressing.model.TreeElement;
import dressing.model.ZaldaLixProject;
import dressing.ui.modelprovders.TreeElementLabelProvider;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * L'explorateur de projet : le projet courant, ses cuisines, leurs elements et leurs pieces.
 */
public class ProjectExplorerPart {

	public static final String ID = "dressing.part.projectexplorer";

	@Inject
	private ESelectionService selectionService;

	@Inject
	@Service
	private IProjectService projectService;

	private TreeViewer viewer;
	/**
	 * Remembered so the listener can be detached from it when another project is shown or the part
	 * is destroyed.
	 */
	private ZaldaLixProject shownProject;
	/**
	 * Held in a final field so the same instance is passed to both add and remove; a fresh lambda
	 * at removal would not match the registered one.
	 */
	private final PropertyChangeListener modelListener = evt -> refreshLater();

	@Inject
	public ProjectExplorerPart() {
	}

	@PostConstruct
	public void createComposite(Composite parent) {
		parent.setLayout(new FillLayout());
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ProjectContentProvider());
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new TreeElementLabelProvider()));
		// A multi-selection reaches the selection service as a List, a single one as the element
		// itself, and an empty one as the null that getFirstElement returns.
		viewer.addSelectionChangedListener(event -> {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			if (selection.size() > 1)
				selectionService.setSelection(selection.toList());
			else
				selectionService.setSelection(selection.getFirstElement());
		});
		// With no service injected the tree starts empty; otherwise the Optional's absent case
		// also gives an empty tree.
		showProject(projectService == null ? null : projectService.getCurrentProject().orElse(null));
	}

	@Inject
	@Optional
	public void projectChanged(@UIEventTopic("com/gardaria/zaldalix/project/CHANGED") Object project) {
		// A payload that is a project is shown directly; any other payload, null included, falls
		// back to asking the service.
		if (project instanceof ZaldaLixProject)
			showProject((ZaldaLixProject) project);
		else if (projectService != null)
			showProject(projectService.getCurrentProject().orElse(null));
	}

	@Inject
	@Optional
	public void projectCreated(@UIEventTopic("newprojectcreated") Object data) {
		if (projectService != null)
			showProject(projectService.getCurrentProject().orElse(null));
	}

	private void showProject(ZaldaLixProject project) {
		// Events can arrive before createComposite or after the control is disposed; nothing is
		// done then, and shownProject keeps its old value and listener.
		if (viewer == null || viewer.getControl().isDisposed())
			return;
		if (shownProject instanceof ObservableEntity)
			((ObservableEntity) shownProject).removePropertyChangeListener(modelListener);
		shownProject = project;
		if (project instanceof ObservableEntity)
			((ObservableEntity) project).addPropertyChangeListener(modelListener);
		// The project is wrapped in an array so getElements returns it as the only root instead of
		// returning its children; null gives an empty array and so an empty tree.
		viewer.setInput(project == null ? new Object[0] : new Object[] { project });
		// Expanding to level 2 reveals the project's direct children.
		viewer.expandToLevel(2);
	}

	private void refreshLater() {
		Display display = Display.getDefault();
		// The refresh is posted to the display thread, and the disposed check runs when it
		// executes because the part may have closed in the meantime.
		display.asyncExec(() -> {
			if (viewer != null && !viewer.getControl().isDisposed())
				viewer.refresh();
		});
	}

	@Focus
	public void setFocus() {
		if (viewer != null)
			viewer.getControl().setFocus();
	}

	@PreDestroy
	public void dispose() {
		if (shownProject instanceof ObservableEntity)
			((ObservableEntity) shownProject).removePropertyChangeListener(modelListener);
	}

	/**
	 * Les noeuds de l'arbre : les elements du modele ({@link TreeElement}) puis les enfants des modeles 3D.
	 */
	static class ProjectContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			// showProject is the only code that sets the input, and it always passes an Object[];
			// any other input falls back to its children.
			if (input instanceof Object[])
				return (Object[]) input;
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof TreeElement) {
				// A TreeElement that reports no children, or returns null, yields an empty array,
				// so the viewer never receives null.
				Object[] children = ((TreeElement) element).hasChildren() ? ((TreeElement) element).getChildren() : null;
				return children == null ? new Object[0] : children;
			}
			if (element instanceof DesignObject3D) {
				// 3D designs list their sub-designs through getChilds; a null list counts as no
				// children.
				List<DesignObject3D> childs = ((DesignObject3D) element).getChilds();
				return childs == null ? new Object[0] : childs.toArray();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof TreeElement)
				return ((TreeElement) element).getDirectParent();
			if (element instanceof DesignObject3D) {
				DesignObject3D parent = ((DesignObject3D) element).getParentdesign();
				// A nested design reports its parent design and a top-level one its kitchen, so
				// the viewer can walk upward toward the root.
				return parent != null ? parent : ((DesignObject3D) element).getKitchen();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array only to test its length, which keeps this answer
			// consistent with getChildren.
			return getChildren(element).length > 0;
		}
	}
}
