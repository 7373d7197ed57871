package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.GestionLabelProvider;
import dressing.ui.util.ListEditorWindow;

import java.util.ArrayList;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.widgets.Composite;

import param.MDFThickness;
import param.Material;
import param.ParamFactory;

/** The panel thicknesses found among the library's materials, smallest first. */
public class EppaisseurPanneauxComboSelect extends ElementComboSelect {

	public EppaisseurPanneauxComboSelect(Composite parent, int style) {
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
		TreeSet<Double> thicknesses = new TreeSet<>();
		for (Material material : ResourceManagers.getIntance().getMaterials()) {
			thicknesses.add((double) material.getEpaisseur());
		}
		ArrayList<Object> input = new ArrayList<>();
		// placeholder entry standing for "no selection"
		input.add(new Object());
		for (Double thickness : thicknesses) {
			MDFThickness item = ParamFactory.eINSTANCE.createMDFThickness();
			item.setThickness(thickness);
			input.add(item);
		}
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
		return null;
	}

}
