/*
 * Gives each viewer row its text by reading EMF structural features reflectively, so any model
 * class works without its own label code. Elements that are not EObjects fall back to the default
 * LabelProvider text.
 */
package dressing.ui.emf.MechanicdesignLibrary;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.LabelProvider;

/** Text of any library object in a viewer: its name, else its label, else its type. */
public class ModelEMFLabelProvider extends LabelProvider {

	private static ModelEMFLabelProvider instance;

	public static synchronized ModelEMFLabelProvider getInstance() {
		if (instance == null) {
			instance = new ModelEMFLabelProvider();
		}
		return instance;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof EObject eObject) {
			// Tries a "name" feature before a "label" feature; a missing feature, a null value or
			// empty text moves on to the next one.
			for (String name : new String[] { "name", "label" }) {
				EStructuralFeature feature = eObject.eClass().getEStructuralFeature(name);
				if (feature != null) {
					Object value = eObject.eGet(feature);
					if (value != null && !value.toString().isEmpty()) {
						return value.toString();
					}
				}
			}
			// Neither feature gave any text, so the row shows the EClass name instead.
			return eObject.eClass().getName();
		}
		return super.getText(element);
	}
}
