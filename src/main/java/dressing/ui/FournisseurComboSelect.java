package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.GestionLabelProvider;
import dressing.ui.util.ListEditorWindow;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.widgets.Composite;

import param.ParamFactory;
import param.Fournisseur_fabricant;

public class FournisseurComboSelect extends ElementComboSelect {

	public FournisseurComboSelect(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public IContentProvider getContentProvider() {
		return ArrayContentProvider.getInstance();
	}

	@Override
	public IBaseLabelProvider getLabelProvider() {
		return GestionLabelProvider.getInstance();
	}

	@Override
	public Object getinput() {
		ArrayList<Object> input = new ArrayList<>();
		// placeholder entry standing for "no selection"
		input.add(new Object());
		input.addAll(ResourceManagers.getIntance().getGestion().getFabricants().getFabricants());
		return input;
	}

	@Override
	public void addElement() {
		String name = askName("Fabricant/Fournisseur", "");
		if (name != null) {
			Fournisseur_fabricant element = ParamFactory.eINSTANCE.createFournisseur_fabricant();
			element.setName(name);
			ResourceManagers.getIntance().getGestion().getFabricants().getFabricants().add(element);
			saveGestion();
		}
	}

	@Override
	public void Modify() {
		if (getSelected() instanceof Fournisseur_fabricant element) {
			String name = askName("Fabricant/Fournisseur", element.getName());
			if (name != null) {
				element.setName(name);
				saveGestion();
			}
		}
	}

	@Override
	public ListEditorWindow getListEditorWindow() {
		return null;
	}

}
