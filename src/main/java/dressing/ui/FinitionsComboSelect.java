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
import param.Finition;

public class FinitionsComboSelect extends ElementComboSelect {

	public FinitionsComboSelect(Composite parent, int style) {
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
		input.addAll(ResourceManagers.getIntance().getGestion().getFinitions().getFinitions());
		return input;
	}

	@Override
	public void addElement() {
		String name = askName("Finition", "");
		if (name != null) {
			Finition element = ParamFactory.eINSTANCE.createFinition();
			element.setName(name);
			ResourceManagers.getIntance().getGestion().getFinitions().getFinitions().add(element);
			saveGestion();
		}
	}

	@Override
	public void Modify() {
		if (getSelected() instanceof Finition element) {
			String name = askName("Finition", element.getName());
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
