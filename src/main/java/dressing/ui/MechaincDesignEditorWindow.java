/*
 * Edits a MechanicDesign in place through a dialog. createClientArea loads the name, code,
 * version, public flag, three materials and the public parameters into widgets. check only
 * requires a non-blank name. terminer writes the widgets back and applies the parameter rows
 * recorded in dirtyParams. A library model is then saved to its catalog or resource; a placed
 * element's design is instead recomputed, resized and announced to the scene.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;
import dressing.events.EventDriver;
import dressing.model.ModelProvider;
import dressing.ui.util.EditorWindow;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObjectFactory;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import param.Catalog;
import param.DesignClasse;
import param.Material;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.MechanicPublicParam;

/**
 * Editeur de la définition d'un module (MechanicDesign) : désignation, code, version, visibilité,
 * matériaux et valeurs par défaut de ses paramètres publics. Un modèle de bibliothèque est
 * enregistré ; un module d'un élément placé est recalculé dans le projet.
 */
public class MechaincDesignEditorWindow extends EditorWindow {

	/**
	 * Changed directly by terminer; nothing is written to it before the user confirms.
	 */
	private final MechanicDesign design;
	/**
	 * Chooses what terminer does after writing the values: save the library (true) or recompute
	 * the placed element (false).
	 */
	private final boolean isModel;
	private final Catalog catalog;
	/**
	 * In update mode 1 a model design is appended to this group when it is not already in it.
	 */
	private final MechanicDesignGroup group;
	/**
	 * Only read when isModel is false; when it is null, terminer writes the design without
	 * recomputing anything.
	 */
	private final KitchenElement element;
	/**
	 * Also decides whether each parameter row shows its key after the label.
	 */
	private final boolean showAllParams;
	/**
	 * Optional; saveModel posts its refresh event only when a broker was set before terminer runs.
	 */
	private IEventBroker eventBroker;

	private Composite composite;
	private Text txtName;
	private Text txtCode;
	private Text txtVersion;
	private Button btnPublic;
	private ComboViewer cvPrincipal;
	private ComboViewer cvFacade;
	private ComboViewer cvSecond;
	/**
	 * Filled by the PublicParamEditorComposite rows whenever one is edited, so only changed
	 * parameters are written back, in the order they were first changed.
	 */
	private final Map<MechanicPublicParam, PublicParamEditorComposite> dirtyParams = new LinkedHashMap<>();

	/**
	 * @param isModel the design is a library model (saved to the library), else the design of the placed element
	 * @param group the group a new design (mode 1) is added to
	 * @param element the placed element whose design is edited (when not a model)
	 * @param showAllParams show the parameters that are not changeable too
	 */
	public MechaincDesignEditorWindow(Shell parentShell, MechanicDesign design, boolean isModel, Catalog catalog,
			MechanicDesignGroup group, DesignClasse classe, KitchenElement element, boolean showAllParams, int update) {
		// The update mode is kept by the base window and read back through getUpdateMode() in
		// terminer.
		super(parentShell, update);
		this.design = design;
		this.isModel = isModel;
		this.catalog = catalog;
		this.group = group;
		this.element = element;
		this.showAllParams = showAllParams;
		setTitle("Editeur de module : " + (design.getName() != null ? design.getName() : ""));
	}

	public void setEventBroker(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		root.setLayout(new GridLayout(1, false));
		// The scrolled container expands to fill the window; its minimum size, set once all rows
		// exist, is what brings up the vertical scroll bar when the rows are taller than the
		// window.
		ScrolledComposite container = new ScrolledComposite(root, SWT.V_SCROLL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setExpandHorizontal(true);
		container.setExpandVertical(true);
		composite = new Composite(container, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Two columns: every label helper call fills the left cell and the next widget fills the
		// right one.
		composite.setLayout(new GridLayout(2, false));

		txtName = text("Désignation", design.getName());
		txtCode = text("Code", design.getCode());
		txtVersion = text("Version", design.getVersion());
		label("Public");
		btnPublic = new Button(composite, SWT.CHECK);
		btnPublic.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		btnPublic.setSelection(design.isPublic());

		// One material list feeds all three combos, so each combo offers the same choices.
		List<Material> materials = ResourceManagers.getIntance().getMaterials();
		cvPrincipal = materialCombo("Matériau caisson", materials, design.getPrincipalmaterial());
		cvFacade = materialCombo("Matériau façade", materials, design.getFacadeMaterial());
		cvSecond = materialCombo("Matériau fond", materials, design.getSecondmaterial());

		// Without a parameter group the parameter section is left out entirely.
		if (design.getPublicparamgroup() != null) {
			Label title = label("Paramètres");
			title.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.BOLD));
			// Empty filler cell, so the first parameter row starts on a new grid row after the
			// bold title.
			new Label(composite, SWT.NONE).setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			for (MechanicPublicParam param : new ArrayList<>(design.getPublicparamgroup().getMechanicpublicparam())) {
				// Only changeable parameters get a row unless showAllParams is set; each row is
				// editable.
				if (showAllParams || param.isChangeable())
					new PublicParamEditorComposite(composite, SWT.NONE, param, dirtyParams, true, showAllParams);
			}
		}

		container.setContent(composite);
		// Computed after every row is added; a row added later would not be counted in the scroll
		// range.
		container.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		parent.requestLayout();
		return root;
	}

	/**
	 * Requires composite to exist already, since every label is created in it.
	 */
	private Label label(String text) {
		Label label = new Label(composite, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setText(text);
		return label;
	}

	/**
	 * A null value is shown as an empty field.
	 */
	private Text text(String label, String value) {
		label(label);
		Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.setText(value != null ? value : "");
		return text;
	}

	/**
	 * Read-only combo showing material names; with a null selection nothing is preselected.
	 */
	private ComboViewer materialCombo(String label, List<Material> materials, Material selection) {
		label(label);
		ComboViewer viewer = new ComboViewer(composite, SWT.READ_ONLY);
		viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Any element that is not a Material falls back to the default label text.
				return element instanceof Material ? ((Material) element).getName() : super.getText(element);
			}
		});
		viewer.setInput(materials);
		if (selection != null)
			viewer.setSelection(new StructuredSelection(selection));
		return viewer;
	}

	@Override
	public boolean check() {
		// Reset on every call, so a message from an earlier failed attempt does not survive once
		// the name is filled in; a name of only spaces counts as empty.
		errorExist = false;
		errorMessage = "";
		if (txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "La désignation est obligatoire";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		// When the base window refuses to finish, nothing is written to the design.
		if (!super.terminer())
			return false;
		design.setName(txtName.getText().trim());
		design.setCode(txtCode.getText().trim());
		design.setVersion(txtVersion.getText().trim());
		design.setPublic(btnPublic.getSelection());
		Object m;
		// A material is replaced only when its combo has a Material selected; an empty combo keeps
		// the design's current material.
		if ((m = cvPrincipal.getStructuredSelection().getFirstElement()) instanceof Material)
			design.setPrincipalmaterial((Material) m);
		if ((m = cvFacade.getStructuredSelection().getFirstElement()) instanceof Material)
			design.setFacadeMaterial((Material) m);
		if ((m = cvSecond.getStructuredSelection().getFirstElement()) instanceof Material)
			design.setSecondmaterial((Material) m);
		// Each changed row writes into its own parameter object, which is the design's own
		// parameter.
		for (Map.Entry<MechanicPublicParam, PublicParamEditorComposite> e : dirtyParams.entrySet())
			e.getValue().updateValues(e.getKey());

		if (isModel) {
			// Mode 1 with a group: the design is added once, and the contains check prevents
			// adding it a second time.
			if (getUpdateMode() == 1 && group != null && !group.getMechanicdesign().contains(design))
				group.getMechanicdesign().add(design);
			saveModel();
		} else if (element != null) {
			try {
				// Recomputes the design object, then gives the placed element the size of the
				// recomputed design.
				element.getDesignObject().update(true);
				// the placed cabinet takes the new size of its design
				element.setRealWorldDimension(WorldObjectFactory.size(element.getDesignObject()));
			} catch (Exception e) {
				// A failure is printed only; the element is still flagged and the event below is
				// still delivered.
				e.printStackTrace();
			}
			// Flags the element for redrawing and tells the scene's listeners that it changed.
			element.setRequireRefrech(true);
			EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, element);
		}
		finish();
		return true;
	}

	private void saveModel() {
		// Saves the catalog when one was given, otherwise the design's own resource if it is
		// attached to one. The library resource is saved in every case, then the model root is
		// posted so the views reload.
		ResourceManagers rm = ResourceManagers.getIntance();
		if (catalog != null)
			rm.saveCatalog(catalog);
		else if (design.eResource() != null)
			rm.saveResource(design.eResource());
		rm.saveLibraryResource();
		if (eventBroker != null)
			eventBroker.post("update_DataModel", ModelProvider.getModelroot());
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, width 900 and height 800.
		return new Point(900, 800);
	}
}
