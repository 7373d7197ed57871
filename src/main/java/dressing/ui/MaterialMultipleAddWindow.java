/*
 * Reuses the material form to create one material per checked texture. The texture combo is
 * disabled, the name field is left out, and a checkbox table of all Gestion textures is added. On
 * finish the template receives the shared field values. addMaterials then copies it once per
 * texture, gives each copy its texture and name, adds it to the library and saves once at the end.
 */
package dressing.ui;

import dressing.config.persistence.ResourceManagers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import param.Material;
import param.MaterialTexture;

/**
 * Ajout de plusieurs matériaux en une fois : un matériau par texture cochée, avec les caractéristiques
 * communes (épaisseur, prix, fabricant, finition, nature) saisies une seule fois.
 */
public class MaterialMultipleAddWindow extends MaterialEditorWindow {

	private CheckboxTableViewer texturesViewer;
	/**
	 * Holds the materials made by the last addMaterials call; it is cleared at each call and
	 * returned as is.
	 */
	private final List<Material> created = new ArrayList<>();

	public MaterialMultipleAddWindow(Shell parentShell, Material template, int update) {
		super(parentShell, template, update);
		setTitle("Ajouter plusieurs matériaux");
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite area = super.createClientArea(parent);
		// The texture combo stays in the form but is disabled, because each copy takes its texture
		// from the table.
		cvTexture.getCombo().setEnabled(false);

		Label lbl = new Label(root, SWT.NONE);
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lbl.setText("Textures");
		texturesViewer = CheckboxTableViewer.newCheckList(root, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.heightHint = 300;
		texturesViewer.getTable().setLayoutData(gd);
		texturesViewer.setContentProvider(ArrayContentProvider.getInstance());
		texturesViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof MaterialTexture ? ((MaterialTexture) element).getName() : super.getText(element);
			}
		});
		texturesViewer.setInput(ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures());
		parent.requestLayout();
		return area;
	}

	@Override
	protected void createNameField() {
		// names come from the textures
	}

	@Override
	public boolean check() {
		if (!super.check())
			return false;
		// Runs only after the base checks pass, so the texture error appears only when the rest of
		// the form is valid.
		if (texturesViewer.getCheckedElements().length == 0) {
			errorExist = true;
			errorMessage = "Cochez au moins une texture";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		if (!check()) {
			// Invalid input goes to the base class's terminer; this path changes no template and
			// creates no material.
			return super.terminer();
		}
		List<MaterialTexture> textures = new ArrayList<>();
		for (Object o : texturesViewer.getCheckedElements())
			textures.add((MaterialTexture) o);
		applyFields(material);
		addMaterials(material, textures);
		finish();
		return true;
	}

	/**
	 * adds one copy of the template per texture to the library, named after the texture and the thickness,
	 * and saves the materials
	 */
	public List<Material> addMaterials(Material template, List<MaterialTexture> textures) {
		created.clear();
		for (MaterialTexture texture : textures) {
			Material mat = EcoreUtil.copy(template);
			setTexture(mat, texture);
			// A name joins the texture name and the thickness: texture "Oak" at 18.0 mm gives "Oak
			// 18", and at 18.5 mm gives "Oak 18.5".
			mat.setName(texture.getName() + " " + formatThickness(template.getEpaisseur()));
			// Each copy gets a new model id and a cleared import id through addToLibrary.
			addToLibrary(mat, true);
			created.add(mat);
		}
		// The materials are saved once after the loop, not once per material.
		ResourceManagers.getIntance().saveMaterials();
		ResourceManagers.getIntance().saveLibraryResource();
		return created;
	}

	private static String formatThickness(double ep) {
		// A whole thickness drops the ".0" that String.valueOf(double) would print.
		return ep == Math.rint(ep) ? String.valueOf((long) ep) : String.valueOf(ep);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(700, 760);
	}
}
