/*
 * Fills a GestionComboSelect titled "Nature des panneaux" with the natures held in a Gestion's
 * NaturePanneaux, passing the NATURE_PANNEAUX class literal to the base.
 */
package dressing.ui;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Composite;

import param.Gestion;
import param.ParamPackage;

public class NaturePanneauxComboSelect extends GestionComboSelect {

	public NaturePanneauxComboSelect(Composite parent, int style) {
		super(parent, style, "Nature des panneaux", ParamPackage.Literals.NATURE_PANNEAUX);
	}

	@Override
	protected List<? extends EObject> getElements(Gestion gestion) {
		return gestion.getNaturePanneaux().getNatures();
	}
}
