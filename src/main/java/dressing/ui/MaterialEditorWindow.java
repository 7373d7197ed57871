/*
 * Edits one library material in a two-column form of text fields, a grain check box and four
 * combos fed by Gestion lists. Mode 4 disables the inputs and closes without validating or saving.
 * Other modes validate in check, copy the fields into the material through applyFields and save;
 * in mode 1 the material first gets a new model id and joins the material group. The multiple-add
 * subclass reuses the protected fields and helpers.
 */
package dressing.ui;

import dressing.config.ModulesPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.EditorWindow;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Finition;
import param.Fournisseur_fabricant;
import param.Material;
import param.MaterialTexture;
import param.Nature_panneaux;

/**
 * Editeur d'un matériau de la bibliothèque. Mode 1 : ajout, 3 : modification, 4 : consultation.
 */
public class MaterialEditorWindow extends EditorWindow {

	protected final Material material;
	/**
	 * Kept for branching: 1 makes save add the material to the library, and 4 disables the inputs
	 * and skips validation and saving.
	 */
	protected final int mode;
	protected Composite root;
	private Text txtName;
	protected Text txtEpaisseur;
	/**
	 * Null when its preference hides the field; check and applyFields skip a null price field.
	 */
	protected Text txtPrice;
	protected Text txtSalePrice;
	protected Button btnSensFil;
	protected ComboViewer cvFabricant;
	protected ComboViewer cvFinition;
	protected ComboViewer cvNature;
	protected ComboViewer cvTexture;

	public MaterialEditorWindow(Shell parentShell, Material material, int update) {
		super(parentShell, update);
		this.material = material;
		this.mode = update;
		// The title of a new material does not use its name.
		setTitle(update == 1 ? "Ajouter un matériau" : "Matériau : " + material.getName());
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createNameField();
		txtEpaisseur = textField("Epaisseur (mm)", String.valueOf(material.getEpaisseur()));
		// Both price fields are shown when the preference is unset.
		if (ModulesPreferences.getInstance().getBoolean("ui.showCost", true))
			txtPrice = textField("Prix (DT/m²)", String.valueOf(material.getPrice()));
		if (ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true))
			txtSalePrice = textField("Prix de Vente (DT/m²)", String.valueOf(material.getSalePrice()));

		new Label(root, SWT.NONE).setText("Sens du fil");
		btnSensFil = new Button(root, SWT.CHECK);
		btnSensFil.setSelection(material.isSensFil());

		// Each combo preselects the material's current value; a null value leaves the combo
		// without a selection.
		cvFabricant = combo("Fabricant/Fournisseur", ResourceManagers.getIntance().getGestion().getFabricants().getFabricants(), material.getFabricant());
		cvFinition = combo("Finition", ResourceManagers.getIntance().getGestion().getFinitions().getFinitions(), material.getFinition());
		cvNature = combo("Nature/Type Panneaux", ResourceManagers.getIntance().getGestion().getNaturePanneaux().getNatures(), material.getNature_type());
		cvTexture = combo("Texture", ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures(), material.getMaterialTexture());

		// Read-only mode disables every control except labels, including the combos and the check
		// box.
		if (mode == 4) {
			for (Control c : root.getChildren())
				if (!(c instanceof Label))
					c.setEnabled(false);
		}
		parent.requestLayout();
		return root;
	}

	/**
	 * A separate method, so a subclass can leave the name field out; txtName then stays null.
	 */
	protected void createNameField() {
		txtName = textField("Nom", material.getName() != null ? material.getName() : "");
	}

	protected Text textField(String label, String value) {
		new Label(root, SWT.NONE).setText(label);
		Text text = new Text(root, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.setText(value);
		return text;
	}

	protected ComboViewer combo(String label, List<?> input, Object selection) {
		new Label(root, SWT.NONE).setText(label);
		ComboViewer viewer = new ComboViewer(root, SWT.READ_ONLY);
		viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Fournisseur_fabricant)
					return ((Fournisseur_fabricant) element).getName();
				if (element instanceof Finition)
					return ((Finition) element).getName();
				if (element instanceof Nature_panneaux)
					return ((Nature_panneaux) element).getName();
				if (element instanceof MaterialTexture)
					return ((MaterialTexture) element).getName();
				return super.getText(element);
			}
		});
		viewer.setInput(input);
		if (selection != null)
			viewer.setSelection(new StructuredSelection(selection));
		return viewer;
	}

	protected Object selected(ComboViewer viewer) {
		return viewer.getStructuredSelection().getFirstElement();
	}

	/**
	 * Returns null for an absent field and NaN for text that does not parse, after turning a comma
	 * into a point: "12,5" gives 12.5, and "abc" gives NaN.
	 */
	protected static Double number(Text text) {
		if (text == null)
			return null;
		try {
			return Double.valueOf(text.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// Read-only mode is always valid, since nothing is saved.
		if (mode == 4)
			return true;
		// A null name field, as in the multiple-add form, skips the name rule.
		if (txtName != null && txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		} else if (!(number(txtEpaisseur) > 0)) {
			errorExist = true;
			errorMessage = "L'épaisseur doit être un nombre supérieur à 0";
		} else if ((txtPrice != null && number(txtPrice).isNaN()) || (txtSalePrice != null && number(txtSalePrice).isNaN())) {
			errorExist = true;
			errorMessage = "Le prix doit être un nombre";
		}
		return !errorExist;
	}

	/** copies the fields into the material */
	protected void applyFields(Material mat) {
		// Expects check to have passed, so every shown field parses to a number.
		mat.setEpaisseur(number(txtEpaisseur));
		if (txtPrice != null)
			mat.setPrice(number(txtPrice));
		if (txtSalePrice != null)
			mat.setSalePrice(number(txtSalePrice));
		mat.setSensFil(btnSensFil.getSelection());
		// An empty combo has no first element, so null is stored for that reference.
		mat.setFabricant((Fournisseur_fabricant) selected(cvFabricant));
		mat.setFinition((Finition) selected(cvFinition));
		mat.setNature_type((Nature_panneaux) selected(cvNature));
		setTexture(mat, (MaterialTexture) selected(cvTexture));
	}

	/** the material takes the texture and, when one is chosen, the texture's image, which the 3D view draws */
	static void setTexture(Material mat, MaterialTexture texture) {
		// With no texture chosen, only the texture reference is cleared and the image is left as
		// it was. A texture without an image clears the image; otherwise an image path
		// "wood/oak.jpg" becomes TEXTURES_FOLDER, a separator, then "wood/oak.jpg".
		mat.setMaterialTexture(texture);
		if (texture != null)
			mat.setImage(texture.getImage() == null ? null
					: WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + texture.getImage().getPath());
	}

	@Override
	public boolean terminer() {
		// Consultation closes without validating or saving.
		if (mode == 4) {
			finish();
			return true;
		}
		if (!super.terminer())
			return false;
		// The name is set here because applyFields leaves it out; the multiple-add form names each
		// copy itself.
		material.setName(txtName.getText().trim());
		applyFields(material);
		save();
		finish();
		return true;
	}

	/** adds the material to the library when it is new, then saves the materials */
	public void save() {
		// Only mode 1 adds the material to the library, and both resources are saved in every mode
		// that reaches here.
		addToLibrary(material, mode == 1);
		ResourceManagers.getIntance().saveMaterials();
		ResourceManagers.getIntance().saveLibraryResource();
	}

	static void addToLibrary(Material mat, boolean isNew) {
		if (!isNew)
			return;
		// Each added material gets a fresh random model id, so a copy never keeps its template's
		// id.
		mat.setModelId(UUID.randomUUID());
		// a copy of an imported material is not that import
		mat.setImportID(0);
		List<Material> materials = ResourceManagers.getIntance().getMaterialGroup().getMaterial();
		// A material the group already holds is not added a second time.
		if (!materials.contains(mat))
			materials.add(mat);
	}

	@Override
	protected void cancel() {
	}

	@Override
	protected boolean isMaximized() {
		// The window opens at its initial size instead of maximized.
		return false;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(640, 480);
	}
}
