/*
 * Feeds EMF model content to a JFace tree viewer. A collection or array input becomes the top
 * rows. Below that, each EObject shows the objects it directly contains, with its container as its
 * parent. Elements that are not EObjects have no children and no parent, so they appear as leaves.
 */
package dressing.ui.emf.MechanicdesignLibrary;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ITreeContentProvider;

/** Library objects as viewer rows: a list gives its items, a model object its contained objects. */
public class ModelEMFContentProvider implements ITreeContentProvider {

	private static ModelEMFContentProvider instance;

	/**
	 * Creates one shared provider on first use; synchronized so that concurrent first calls get
	 * the same object.
	 */
	public static synchronized ModelEMFContentProvider getInstance() {
		if (instance == null) {
			instance = new ModelEMFContentProvider();
		}
		return instance;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection<?> collection) {
			return collection.toArray();
		}
		if (inputElement instanceof Object[] array) {
			return array;
		}
		// Any other input, such as a single EObject, shows its own contained objects as the top
		// rows instead of itself.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof EObject eObject) {
			return eObject.eContents().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof EObject eObject ? eObject.eContainer() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Reads the EMF contents list directly, so a row can expand only when it holds contained
		// objects.
		return element instanceof EObject eObject && !eObject.eContents().isEmpty();
	}
}
