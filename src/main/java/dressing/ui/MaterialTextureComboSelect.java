/*
 * Shows the shared library's material textures in a combo, with the list passed through
 * withNoSelection first. The Add and Modify buttons are disabled and their handlers are empty, so
 * editing happens only through the MaterialTexturesListWindow that getListEditorWindow opens.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.ListEditorWindow;

import org.eclipse.swt.widgets.Composite;

public class MaterialTextureComboSelect extends ElementComboSelect {

	public MaterialTextureComboSelect(Composite parent, int style) {
		super(parent, style);
		getBtnModify().setEnabled(false);
		getBtnAdd().setEnabled(false);
	}

	@Override
	public Object getinput() {
		return withNoSelection(ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures());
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
