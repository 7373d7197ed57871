package dressing.ui.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Names of the management items (makers, finishes, panel natures and thicknesses, material textures)
 * in the filter combos; an item that is no model object stands for "all".
 */
public class GestionLabelProvider extends LabelProvider {

	private static GestionLabelProvider instance;

	public static synchronized GestionLabelProvider getInstance() {
		if (instance == null) {
			instance = new GestionLabelProvider();
		}
		return instance;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof EObject eObject) {
			for (String name : new String[] { "name", "nom", "label", "thickness" }) {
				EStructuralFeature feature = eObject.eClass().getEStructuralFeature(name);
				if (feature != null && eObject.eGet(feature) != null) {
					return String.valueOf(eObject.eGet(feature));
				}
			}
			return eObject.eClass().getName();
		}
		return "Tous";
	}
}
