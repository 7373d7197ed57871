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
import param.Nature_panneaux;

public class NaturePanneauxComboSelect extends ElementComboSelect {

	public NaturePanneauxComboSelect(Composite parent, int style) {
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
		input.addAll(ResourceManagers.getIntance().getGestion().getNaturePanneaux().getNatures());
		return input;
	}

	@Override
	public void addElement() {
		String name = askName("Nature des panneaux", "");
		if (name != null) {
			Nature_panneaux element = ParamFactory.eINSTANCE.createNature_panneaux();
			element.setName(name);
			ResourceManagers.getIntance().getGestion().getNaturePanneaux().getNatures().add(element);
			saveGestion();
		}
	}

	@Override
	public void Modify() {
		if (getSelected() instanceof Nature_panneaux element) {
			String name = askName("Nature des panneaux", element.getName());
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
