/*
 * Subclasses give a title, the EClass of the entries and the list through getElements. The input
 * is that list behind a placeholder item. Adding appends a new object of the class to the live
 * list, and modifying renames the selected entry; both save the Gestion afterwards.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.ListEditorWindow;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Composite;

import param.Gestion;
import param.ParamFactory;

/**
 * A combo over one named list of the library's Gestion (finishes, suppliers, panel natures...), whose entries are
 * added and renamed in place and saved with the Gestion.
 */
abstract class GestionComboSelect extends ElementComboSelect {

	private final String title;
	private final EClass type;

	GestionComboSelect(Composite parent, int style, String title, EClass type) {
		super(parent, style);
		this.title = title;
		this.type = type;
		// These lists have no list window, so the list button is removed from the layout.
		hideListButton();
	}

	protected abstract List<? extends EObject> getElements(Gestion gestion);

	@Override
	public Object getinput() {
		return withNoSelection(getElements(ResourceManagers.getIntance().getGestion()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addElement() {
		String name = askName(title, "");
		if (name != null) {
			EObject element = ParamFactory.eINSTANCE.create(type);
			// The entry class must have a feature called name for this eSet and the renaming
			// below.
			element.eSet(type.getEStructuralFeature("name"), name);
			((List<EObject>) getElements(ResourceManagers.getIntance().getGestion())).add(element);
			saveGestion();
		}
	}

	@Override
	public void Modify() {
		// The placeholder and entries of any other class are ignored.
		if (getSelected() instanceof EObject element && element.eClass() == type) {
			String name = askName(title, (String) element.eGet(type.getEStructuralFeature("name")));
			if (name != null) {
				element.eSet(type.getEStructuralFeature("name"), name);
				saveGestion();
			}
		}
	}

	@Override
	public ListEditorWindow getListEditorWindow() {
		return null;
	}
}
