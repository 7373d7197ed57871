/*
 * A Gestion combo titled Fabricant/Fournisseur over the Gestion's fabricants list, whose new
 * entries are created as FOURNISSEUR_FABRICANT objects.
 */
package dressing.ui;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Composite;

import param.Gestion;
import param.ParamPackage;

public class FournisseurComboSelect extends GestionComboSelect {

	public FournisseurComboSelect(Composite parent, int style) {
		super(parent, style, "Fabricant/Fournisseur", ParamPackage.Literals.FOURNISSEUR_FABRICANT);
	}

	@Override
	protected List<? extends EObject> getElements(Gestion gestion) {
		return gestion.getFabricants().getFabricants();
	}
}
