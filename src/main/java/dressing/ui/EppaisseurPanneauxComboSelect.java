/*
 * Offers the distinct panel thicknesses of the library's materials in a combo, smallest first,
 * after a no-selection placeholder; adding, modifying and the list window are switched off, so the
 * items change only when the materials change and the combo is refreshed.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.ListEditorWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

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
		hideListButton();
	}

	@Override
	public Object getinput() {
		// The sorted set drops duplicate thicknesses and orders the rest: materials of 19, 16 and
		// 19 give the items 16 then 19.
		TreeSet<Double> thicknesses = new TreeSet<>();
		for (Material material : ResourceManagers.getIntance().getMaterials()) {
			thicknesses.add(material.getEpaisseur());
		}
		List<MDFThickness> items = new ArrayList<>();
		for (Double thickness : thicknesses) {
			MDFThickness item = ParamFactory.eINSTANCE.createMDFThickness();
			item.setThickness(thickness);
			items.add(item);
		}
		return withNoSelection(items);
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
