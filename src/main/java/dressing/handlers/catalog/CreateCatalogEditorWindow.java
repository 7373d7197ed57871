/*
 * Builds a form whose fields depend on the mode chosen at construction: name, owner and image for
 * a catalog, or name, public flag and image for a group. createClientArea fills the fields from
 * the edited object, check validates them, and terminer copies them back, adding a new group to
 * the catalog when no group was given, then saves and closes through finish. Saving writes the
 * catalog, or else the library class's resource, then always the library resource, and posts
 * update_DataModel when an event broker was set.
 */
package dressing.handlers.catalog;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.util.EditorWindow;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Catalog;
import param.DesignClasse;
import param.MechanicDesignGroup;
import param.ParamFactory;

/**
 * Editeur d'un catalogue de cuisine (nom, propriétaire, image) ou d'un de ses groupes de modules
 * (nom, image, visibilité) : ajout d'un groupe (mode 1) ou modification (mode 3). Le catalogue est enregistré.
 */
public class CreateCatalogEditorWindow extends EditorWindow {

	private final Catalog catalog;
	/**
	 * Decides which widgets exist: txtOwner only in catalog mode and btnPublic only in group mode,
	 * the other staying null.
	 */
	private final boolean editCatalog;
	private final MechanicDesignGroup group;
	private final DesignClasse classe;
	private IEventBroker eventBroker;
	private Text txtName;
	private Text txtOwner;
	private Text txtPreview;
	private Button btnPublic;

	/**
	 * @param editCatalog the catalog itself is edited, else one of its groups
	 * @param group the group to modify (null: a new group is added to the catalog)
	 * @param classe the library class holding the group, when it is not in a catalog
	 */
	public CreateCatalogEditorWindow(Shell parentShell, Catalog catalog, int update, boolean editCatalog,
			MechanicDesignGroup group, DesignClasse classe) {
		super(parentShell, update);
		this.catalog = catalog;
		this.editCatalog = editCatalog;
		this.group = group;
		this.classe = classe;
		// "Catalogue" when editing the catalog, "Ajouter un groupe" for a new group, "Groupe" for
		// an existing one.
		setTitle(editCatalog ? "Catalogue" : group == null ? "Ajouter un groupe" : "Groupe");
	}

	public void setEventBroker(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		// Three columns: the label, the field, and the "..." button of the image row; the single
		// fields span two columns.
		root.setLayout(new GridLayout(3, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(root, SWT.NONE).setText("Nom");
		txtName = new Text(root, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		if (editCatalog) {
			new Label(root, SWT.NONE).setText("Propriétaire");
			txtOwner = new Text(root, SWT.BORDER);
			txtOwner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		} else {
			new Label(root, SWT.NONE).setText("Public");
			btnPublic = new Button(root, SWT.CHECK);
			btnPublic.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		}

		new Label(root, SWT.NONE).setText("Image");
		txtPreview = new Text(root, SWT.BORDER);
		txtPreview.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Button btnImage = new Button(root, SWT.NONE);
		btnImage.setText("...");
		btnImage.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg" });
			String path = dialog.open();
			// A cancelled file dialog gives null and leaves the text as it was.
			if (path != null)
				txtPreview.setText(path);
		});

		if (editCatalog) {
			// value turns null into an empty string, since SWT's Text.setText rejects null.
			txtName.setText(value(catalog.getName()));
			txtOwner.setText(value(catalog.getOwner()));
			txtPreview.setText(value(catalog.getPerviewPath()));
		} else if (group != null) {
			txtName.setText(value(group.getName()));
			txtPreview.setText(value(group.getPerviewPath()));
			btnPublic.setSelection(group.isPublic());
		} else {
			// A new group starts as public.
			btnPublic.setSelection(true);
		}
		parent.requestLayout();
		return root;
	}

	private static String value(String s) {
		return s != null ? s : "";
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		if (txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		} else if (!editCatalog && group == null && catalog == null) {
			errorExist = true;
			errorMessage = "Aucun catalogue pour ce groupe";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		// Nothing is changed or saved when the inherited step refuses.
		if (!super.terminer())
			return false;
		String name = txtName.getText().trim();
		String preview = txtPreview.getText().trim();
		if (editCatalog) {
			catalog.setName(name);
			catalog.setOwner(txtOwner.getText().trim());
			// The image path is stored as typed, trimmed, and is empty when none was chosen.
			catalog.setPerviewPath(preview);
		} else {
			MechanicDesignGroup target = group;
			if (target == null) {
				target = ParamFactory.eINSTANCE.createMechanicDesignGroup();
				// The new group is added to the catalog's categories before its fields are set.
				catalog.getCategorie().add(target);
			}
			target.setName(name);
			target.setPerviewPath(preview);
			target.setPublic(btnPublic.getSelection());
		}
		save();
		finish();
		return true;
	}

	private void save() {
		ResourceManagers rm = ResourceManagers.getIntance();
		// When there is a catalog it is saved, even when one of its groups was edited; the class
		// resource is saved only when there is no catalog.
		if (catalog != null) {
			rm.saveCatalog(catalog);
		} else if (classe != null && classe.eResource() != null) {
			rm.saveResource(classe.eResource());
		}
		// The library resource is saved in every case.
		rm.saveLibraryResource();
		// Without a broker no update_DataModel event is posted.
		if (eventBroker != null)
			eventBroker.post("update_DataModel", ModelProvider.getModelroot());
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 260);
	}
}
