/*
 * Dialog that adds a module to a group of a kitchen catalog. The user types a name and picks a
 * catalog, and that choice fills the group combo. check requires a name and a group; terminer then
 * calls export, posts a data-model update and closes. With exportCopy set, export first copies the
 * design into a new XMI file of its own and marks the instance's model changeable; otherwise the
 * instance points at the library design itself.
 */
package dressing.ui;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.util.EditorWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Catalog;
import param.DesignInstance;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.ParamFactory;

/**
 * Exporte un module vers un groupe d'un catalogue de cuisine, comme instance du module de la
 * bibliothèque, ou comme instance d'une copie du module (modifiable, enregistrée dans son propre fichier).
 */
public class ExportModuleWindow extends EditorWindow {

	private final IEventBroker eventBroker;
	private final MechanicDesign design;
	/**
	 * Fixed at construction: true exports an editable copy, false references the design as it is.
	 */
	private final boolean exportCopy;
	private Text txtName;
	private ComboViewer cvCatalog;
	private ComboViewer cvGroup;

	public ExportModuleWindow(Shell parentShell, IEventBroker eventBroker, MechanicDesign design, boolean exportCopy) {
		super(parentShell, 1);
		this.eventBroker = eventBroker;
		this.design = design;
		this.exportCopy = exportCopy;
		setTitle((exportCopy ? "Exporter une copie du module : " : "Exporter le module : ") + design.getName());
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(root, SWT.NONE).setText("Nom");
		txtName = new Text(root, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The field starts from the design's own name; a null name leaves it empty.
		txtName.setText(design.getName() != null ? design.getName() : "");

		new Label(root, SWT.NONE).setText("Catalogue");
		cvCatalog = combo(root);
		new Label(root, SWT.NONE).setText("Groupe");
		cvGroup = combo(root);

		// The listener is added before the catalog input is set, so preselecting the first catalog
		// below also fills and preselects the groups, since JFace fires selection events on
		// programmatic selection.
		cvCatalog.addSelectionChangedListener(e -> {
			Object cat = cvCatalog.getStructuredSelection().getFirstElement();
			// No selection, or a non-catalog one, empties the group list, which makes check fail.
			List<MechanicDesignGroup> groups = cat instanceof Catalog ? ((Catalog) cat).getCategorie() : new ArrayList<>();
			cvGroup.setInput(groups);
			// The first group is preselected, so a catalog with groups is valid without another
			// click.
			if (!groups.isEmpty())
				cvGroup.setSelection(new StructuredSelection(groups.get(0)));
		});
		List<Catalog> catalogs = ResourceManagers.getIntance().getKitchenCatalogs();
		cvCatalog.setInput(catalogs);
		// With no kitchen catalog, both combos stay empty and check reports the missing group.
		if (!catalogs.isEmpty())
			cvCatalog.setSelection(new StructuredSelection(catalogs.get(0)));
		parent.requestLayout();
		return root;
	}

	private static ComboViewer combo(Composite parent) {
		ComboViewer viewer = new ComboViewer(parent, SWT.READ_ONLY);
		viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Catalogs show their name and owner, e.g. a catalog "Base" owned by "shop" reads
				// "Base (shop)", so catalogs with the same name can be told apart.
				if (element instanceof Catalog)
					return ((Catalog) element).getName() + " (" + ((Catalog) element).getOwner() + ")";
				if (element instanceof MechanicDesignGroup)
					return ((MechanicDesignGroup) element).getName();
				return super.getText(element);
			}
		});
		return viewer;
	}

	@Override
	public boolean check() {
		// Both error fields are reset on each call, so an old message does not outlive the input
		// that caused it.
		errorExist = false;
		errorMessage = "";
		if (txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		} else if (!(cvGroup.getStructuredSelection().getFirstElement() instanceof MechanicDesignGroup)) {
			// A catalog without groups also ends here, because its group combo is empty.
			errorExist = true;
			errorMessage = "Choisissez le groupe du catalogue (Ajouter un Group depuis la palette)";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		// Stops when the base step fails; the casts below expect a catalog and a group to be
		// selected, as check demands.
		if (!super.terminer())
			return false;
		Catalog catalog = (Catalog) cvCatalog.getStructuredSelection().getFirstElement();
		MechanicDesignGroup group = (MechanicDesignGroup) cvGroup.getStructuredSelection().getFirstElement();
		export(catalog, group, txtName.getText().trim());
		// Without a broker the export still happens, but no update_DataModel event is posted.
		if (eventBroker != null)
			eventBroker.post("update_DataModel", ModelProvider.getModelroot());
		finish();
		return true;
	}

	/** adds an instance of the design (or of a copy of it) to the group and saves the catalog */
	public DesignInstance export(Catalog catalog, MechanicDesignGroup group, String name) {
		ResourceManagers rm = ResourceManagers.getIntance();
		// The new instance is public and changeable in both modes.
		DesignInstance instance = ParamFactory.eINSTANCE.createDesignInstance();
		instance.setName(name);
		instance.setPublic(true);
		instance.setChangeable(true);
		MechanicDesign target = design;
		if (exportCopy) {
			// EcoreUtil.copy copies the design with everything it contains; references to objects
			// outside it still point at the originals.
			target = EcoreUtil.copy(design);
			target.setName(name);
			target.setChangeable(true);
			target.setDeleteable(true);
			// The file name joins the normalized name and a random UUID, so two copies exported
			// under the same name do not overwrite each other's file.
			File file = new File(WorkspaceConfiguration.getKitchenCatalogsPath() + File.separator + "designs",
					ImportMaterialWindow.normalize(name) + "_" + UUID.randomUUID() + ".xmi");
			file.getParentFile().mkdirs();
			Resource res = rm.getResSet().createResource(URI.createFileURI(file.getAbsolutePath()));
			// The copy becomes the root of its own resource and is saved there, not inside the
			// catalog.
			res.getContents().add(target);
			rm.saveResource(res);
		}
		// Only an exported copy is marked as a modifiable model on the instance.
		instance.setModelChangeable(exportCopy);
		instance.setDesign(target);
		// Options are copied onto the instance only when the design has a non-empty option list.
		if (target.getOptions() != null && !target.getOptions().getOptions().isEmpty())
			instance.setOptions(EcoreUtil.copy(target.getOptions()));
		group.getDesignsintances().add(instance);
		// Saving the catalog persists the new instance; a copied design was already saved to its
		// own file above.
		rm.saveCatalog(catalog);
		return instance;
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 260);
	}
}
