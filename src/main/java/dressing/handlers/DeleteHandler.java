/*
 * Runs an Eclipse e4 delete command on whatever is selected in the project explorer or the tree.
 * Before anything is deleted, the user must confirm in a dialog. A selected object that some
 * kitchen of the current project contains is removed from that kitchen, and a request is sent to
 * remove its scene element. Any other object is deleted from its parent design, unless mechanic
 * designs depend on it and the calculation preferences forbid deleting referenced pieces. After
 * such a parent-side deletion, the kitchen element of the affected root is flagged for refresh and
 * announced as changed.
 */
package dressing.handlers;

import com.badlogic.gdx.Gdx;
import com.gardaria.zaldalix.services.IProjectService;

import dressing.config.persistence.ResourceManagers;
import dressing.events.EventDriver;
import dressing.model.DesignObject3D;
import dressing.model.FaceModel;
import dressing.model.Kitchen;
import dressing.model.Piece2D;
import dressing.model.ProjectRoot;
import dressing.model.Space3D;
import dressing.model.ZaldaLixProject;
import dressing.model.UsinageNode;
import dressing.ui.parts.ProjectExplorerPart;

import melrorio.object3d.KitchenElement;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import param.MechanicDesign;

public class DeleteHandler {

    /**
     * Gives the selection of one of two parts, chosen by which part is active.
     */
    @Inject ESelectionService selectionService;
    @Inject IEclipseContext eclipsecontext;
    /**
     * Supplies the current project, whose kitchens decide kitchen membership, and the current
     * kitchen, whose scene holds the elements to refresh.
     */
    @Inject @Service private IProjectService projectService;

    /**
     * When the active part's object is a ProjectExplorerPart, the explorer's selection is read.
     * Otherwise, including when no part is active, the tree's selection is read, so execute and
     * check both act on the same source.
     */
    private Object getActiveSelection(EPartService partService) {
        MPart part = partService.getActivePart();
        Object activePart = part != null ? part.getObject() : null;
        return (activePart instanceof ProjectExplorerPart) ?
                selectionService.getSelection("dressing.part.projectexplorer") :
                selectionService.getSelection("dressing.part.tree");
    }

    @Execute
    public void execute(EPartService partService, Shell shell) {
        Object selection = getActiveSelection(partService);
        // A null selection returns before the dialog is shown. After confirmation, a selection
        // that is neither a DesignObject3D nor a List matches neither branch and does nothing.
        if (selection == null || !confirmDeletion(shell)) return;

        if (selection instanceof DesignObject3D) {
            handleSingleDeletion((DesignObject3D) selection, shell);
        } else if (selection instanceof List) {
            handleMultipleDeletion((List<?>) selection, shell);
        }
        
    }

    @CanExecute
    public boolean check(EPartService partService) {
        Object selection = getActiveSelection(partService);
        // Kitchen and project selections are excluded first. After that, only a single
        // DesignObject3D or a List enables the command. A List is accepted whatever it contains,
        // because its entries are filtered during deletion.
        return !(selection instanceof Kitchen || selection instanceof ZaldaLixProject) &&
                (selection instanceof DesignObject3D || selection instanceof List);
    }
    
    /**
     * Every kitchen containing the object gets the removal, not only the first one. The scene
     * event is only delivered when that kitchen's scene maps the object to a KitchenElement.
     */
    public void removeElementFromKitchen(DesignObject3D space) {

        Optional<ZaldaLixProject> project = projectService.getCurrentProject();
        if(project.isEmpty())
        	return;
        for (Kitchen kitchen : project.get().getKitchens()) {
            if (kitchen.containsElement(space)) {
                kitchen.removeElement(space);
                KitchenElement kitchenElement =  kitchen.getScene().getKitchenElement(space);
                if(kitchenElement != null) {
                	EventDriver.getDriver().deliverEvent(SceneEvent.REMOVE_OBJECT_REQUEST, kitchenElement);
                }
                
             }               
        }
    }

    /**
     * Returns the first kitchen of the current project that contains the object. It returns null
     * when no project is open or no kitchen holds the object, and callers treat that null as "not
     * a kitchen element".
     */
    private Kitchen getKitchen(DesignObject3D space) {
        Optional<ZaldaLixProject> project = projectService.getCurrentProject();
        if(project.isEmpty())
        	return null;
    	for (Kitchen kitchen : project.get().getKitchens()) {
            if (kitchen.containsElement(space)) {
                return kitchen;
            }
        }
        return null;
    }

    private void handleSingleDeletion(DesignObject3D element, Shell shell) {
        Kitchen kitchen = getKitchen(element);
        if (kitchen != null) {
            removeElementFromKitchen(element);
        } else {
            deleteSingle(element, shell);
        }
    }

    /**
     * The list is copied so the filtering below does not change the caller's selection.
     */
    private void handleMultipleDeletion(List<?> selection, Shell shell) {
        if (selection == null || selection.isEmpty()) return;

        List<?> list = new ArrayList<>(selection);
        Set<DesignObject3D> kitchenElements = getKitchenElementsFromList(list);

        list.removeAll(kitchenElements);
        // An entry whose root is one of the kitchen elements is dropped, because removing that
        // root from the kitchen already covers it. For example, given [K, C, X], where K is in a
        // kitchen and C.getRoot() is K, only [X] reaches deleteMultiple.
        list.removeIf(elt -> elt instanceof DesignObject3D && kitchenElements.contains(((DesignObject3D) elt).getRoot()));

        for (DesignObject3D element : kitchenElements) {
            removeElementFromKitchen(element);
        }

        deleteMultiple(list, shell);
    }

    private Set<DesignObject3D> getKitchenElementsFromList(List<?> list) {
        Set<DesignObject3D> kitchenElements = new HashSet<>();
        for (Object element : list) {
            if (!(element instanceof DesignObject3D)) continue;
            Kitchen kitchen = getKitchen((DesignObject3D) element);
            if (kitchen != null) {
                kitchenElements.add((DesignObject3D) element);
            }
        }
        return kitchenElements;
    }

    private void deleteSingle(DesignObject3D child, Shell shell) {
        // An object without a parent design is silently ignored, because the deletion goes through
        // the parent.
        if (child == null || child.getParentdesign() == null) return;
        if (!child.isDirectlyDelatable()) {
            MessageDialog.openWarning(shell, "Suppression impossible",
                "Impossible de supprimer le modèle sélectionné.");
            return;
        }

        DesignObject3D parent = child.getParentdesign();
        try {
            // FaceModel and UsinageNode children of a Piece2D skip the dependency check and are
            // deleted through their own delete call.
            if (child instanceof FaceModel && parent instanceof Piece2D) {
                deleteFaceModel((FaceModel) child);
            } else if (child instanceof UsinageNode && parent instanceof Piece2D) {
                deleteUsinageNode((UsinageNode) child);
            } else {
            	StringBuilder dependents = new StringBuilder();
				boolean hasDeps = hasDependents(child, parent, dependents);
                if (!hasDeps) {
                	withNotificationPaused(new Runnable() {
                		@Override
                		public void run() {
                			try {
                				parent.deletechild(child, true);
                			} catch(Exception e) {
                				e.printStackTrace();
                				MessageDialog.openError(shell, 
                						"Erreur lors du supprission du model",
                						"Erreur lors du suppression du model" + child.getName());
                			}	
                		}
                	});
                    // Runs after the deletion attempt, even when the inner catch reported an
                    // error, and posts the refresh of the parent's root kitchen element.
                    updateDesignKitchenElement(parent);
                } else {
                    MessageDialog.openWarning(shell, "Suppression bloquée",
                        "Les modèles suivants référencent cet élément :\n" + dependents +
                        "\n\nVeuillez les supprimer avant de supprimer cet élément (P" +
                        (parent.getChilds().indexOf(child) + 1) + " " + child.getName() + ").");
                }
            }
        } catch (Exception e) {
            MessageDialog.openError(shell, "Erreur de suppression",
                "Une erreur est survenue lors de la suppression du modèle : " + child.getName());
            e.printStackTrace();
        }
    }

    /**
     * Applies the same rules as deleteSingle to each entry, but shows one dialog per blocked or
     * failed entry. Each changed root is collected in a set, so a root shared by several deleted
     * children is refreshed once, after the loop and on the calling thread.
     */
    private void deleteMultiple(List<?> list, Shell shell) {
    	withNotificationPaused(new Runnable() {
    		@Override
    		public void run() {
		    	Set<DesignObject3D> modifiedRoots = new HashSet<>();
		        for (Object element : list) {
		            // Entries that are not DesignObject3D, such as plain objects left in a mixed
		            // selection, are skipped.
		            if (!(element instanceof DesignObject3D child)) continue;
		            DesignObject3D parent = child.getParentdesign();
		            if (parent == null) continue;
		            if (!child.isDirectlyDelatable()) {
		            	MessageDialog.openWarning(shell, "Suppression impossible",
				                        "Impossible de supprimer le modèle sélectionné.");
		            	continue;
		            }
		        
		            try {
		                if (child instanceof FaceModel && parent instanceof Piece2D) {
		                    deleteFaceModel((FaceModel) child);
		                } else if (child instanceof UsinageNode && parent instanceof Piece2D) {
		                    deleteUsinageNode((UsinageNode) child);
		                } else {
		                	StringBuilder deps = new StringBuilder();
		    				boolean hasDeps = hasDependents(child, parent, deps);
		                    if (!hasDeps) {
		                    	parent.deletechild(child, true);
		                    	// The root is read after the deletion, from the parent that stays
		                    	// in the model.
		                    	modifiedRoots.add(parent.getRoot());
		                    } else {
		                        MessageDialog.openWarning(shell, "Suppression bloquée",
		                            "Les modèles suivants référencent cet élément :\n" + deps +
		                            "\n\nVeuillez les supprimer avant de supprimer cet élément (P" +
		                            (parent.getChilds().indexOf(child) + 1) + " " + child.getName() + ").");
		                    }
		                }
		            } catch (Exception e) {
		                e.printStackTrace();
		                MessageDialog.openError(shell, "Erreur de suppression",
		                    "Erreur lors de la suppression d’un modèle.");
		            }
		        } 
		        modifiedRoots.forEach(elt -> updateKitchenElement(elt));
    		}
    	});
    	
    }

    private void deleteFaceModel(FaceModel face) throws Exception {
        // The delete call only happens when the object has a node. Either way, fireModelDeleted is
        // called afterwards.
        if (face.getNode() != null) face.delete();
        fireModelDeleted();
    }

    private void deleteUsinageNode(UsinageNode node) throws Exception {
        if (node.getNode() != null) node.delete();
        fireModelDeleted();
    }

    /**
     * Returns true only when the parent's root module is a Space3D with a dependence controller,
     * the child has a mechanic design definition, at least one dependent exists, and deleting
     * referenced pieces is not allowed. Every earlier exit returns false, which lets deletion
     * proceed.
     */
    private boolean hasDependents(DesignObject3D child, DesignObject3D parent, StringBuilder dependents) {
        if (parent == null || parent.getRootModule() == null) return false;
        if (!(parent.getRootModule() instanceof Space3D)) return false;
        Space3D space = (Space3D) parent.getRootModule();
        if (space.getDependenceController() == null) return false;

        if (child.getMechanicDesignDefinition() == null) return false;
        List<MechanicDesign> deps = space.getDependenceController().getDependents(child.getMechanicDesignDefinition());
        if (deps == null || deps.isEmpty()) return false;

        if (!ResourceManagers.getIntance().getPreference().getCalculEnginePrefs().isDeletePieceWithReferences()) {
            for (MechanicDesign dependent : deps) {
            	// Maps each dependent definition back to its design instance so its position among
            	// the parent's children can be shown. An instance that is not a child gives
            	// indexOf -1 and is printed as P0.
            	DesignObject3D design = (DesignObject3D) space.getDependenceController().getIntsatanceToDefinition().get(dependent);
            	int index = parent.getChilds().indexOf(design);
                dependents.append(" P").append(index + 1).append(" ").append(dependent.getName()).append(",");
            }
            // Drops the trailing comma. For dependents A at index 0 and B at index 3, this gives "
            // P1 A, P4 B".
            if (dependents.length() > 0) dependents.setLength(dependents.length() - 1);
            return true;
        }
        return false;
    }


    private void withNotificationPaused(Runnable action) {
        ProjectRoot root = null;
        if (root == null) {
            action.run();
            return;
        }
    }
    
    private void fireModelDeleted() {
    }

    private boolean confirmDeletion(Shell shell) {
        return MessageDialog.openConfirm(shell, "Confirmation de suppression",
                "Voulez-vous supprimer le ou les composants sélectionnés ?");
    }
    
    private void updateDesignKitchenElement(DesignObject3D element) {
    	// libGDX runs this runnable on its rendering thread, so the scene update happens there
    	// rather than on the SWT thread.
    	Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				updateKitchenElement(element.getRoot());
			}
		});
    	
    }
    
    private void updateKitchenElement(DesignObject3D rootspace) {
 		// The root is taken again from the value passed in, so passing any member of a design tree
 		// resolves to the same scene lookup.
 		DesignObject3D  element = (rootspace == null)?null:rootspace.getRoot();
		Optional<Kitchen> kitchen = projectService.getCurrentKitchen();
		// Only the current kitchen's scene is searched. A root with no element in that scene is
		// skipped without any event.
		if(element == null || kitchen.isEmpty())
			return;
		KitchenElement kitchenElement = kitchen.get().getScene().getKitchenElement(element);	
		if(kitchenElement == null)
			return;
		kitchenElement.getObjectDimention();
		// Sets the refresh flag before OBJECT_CHANGED is delivered, so listeners handling the
		// event see the element already marked.
		kitchenElement.setRequireRefrech(true);
		EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, kitchenElement);
    }

}
