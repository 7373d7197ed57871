/*
 * A Gestion combo over the library's finishes: the shown list is the Gestion's finitions, and new
 * entries are created as FINITION objects.
 */
package dressing.ui;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Composite;

import param.Gestion;
import param.ParamPackage;

public class FinitionsComboSelect extends GestionComboSelect {

	public FinitionsComboSelect(Composite parent, int style) {
		super(parent, style, "Finition", ParamPackage.Literals.FINITION);
	}

	@Override
	protected List<? extends EObject> getElements(Gestion gestion) {
		return gestion.getFinitions().getFinitions();
	}
}
