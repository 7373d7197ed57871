package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.GestionLabelProvider;
import dressing.ui.util.ListEditorWindow;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.widgets.Composite;

public class MaterialTextureComboSelect extends ElementComboSelect {

	public MaterialTextureComboSelect(Composite parent, int style) {
		super(parent, style);
		getBtnModify().setEnabled(false);
		getBtnAdd().setEnabled(false);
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
		input.addAll(ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures());
		return input;
	}

	@Override
	public void addElement() {
	}

	@Override
	public void Modify() {
	}

	@Override
	public ListEditorWindow getListEditorWindow() {
		return new MaterialTexturesListWindow(getShell());
	}

}
