/*
 * Edits one finish in place: the combo sets its material type, the two radio buttons pick texture
 * or colour mode and swap which editor the stack shows, and the texture list and colour editor
 * write their value into the same instance. Every listener goes through getMaterial(), so an edit
 * made before setMaterial creates a fresh instance. setMaterial pushes the instance's values into
 * the widgets with binding set, so any listener those pushes trigger does not mark the composite
 * dirty, and then clears dirty; isDirty() thus reports only edits made after the last setMaterial.
 */
package dressing.ui.util;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import com.badlogic.gdx.math.Vector3;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFLabelProvider;
import dressing.ui.engine3d.SceneTexture;
import param.MaterialType;
import param.MaterialTypeInstance;
import param.ParamFactory;

/**
 * Edits a finish (MaterialTypeInstance): its material type, and either a texture or a colour.
 * The changes go into the instance given to setMaterial; isDirty() tells whether the user changed it.
 */
public class MaterialTypeInstanceComposite extends Composite {

	private final ComboViewer cvFinish;
	private final Button btnTexture;
	private final Button btnColor;
	private final Composite dynamicFinishContainer;
	private final TableComboViewer tcvTexture;
	private final ColorComposite colorComposite;
	private MaterialTypeInstance material;
	/**
	 * Set by changed() on an edit; cleared at the end of setMaterial.
	 */
	private boolean dirty;
	/**
	 * True only while setMaterial copies the instance into the widgets, so the listeners fired by
	 * those copies leave dirty alone.
	 */
	private boolean binding;

	public MaterialTypeInstanceComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		setLayout(layout);

		cvFinish = new ComboViewer(this, SWT.READ_ONLY);
		cvFinish.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cvFinish.setContentProvider(ArrayContentProvider.getInstance());
		cvFinish.setLabelProvider(ModelEMFLabelProvider.getInstance());
		cvFinish.setInput(ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes());
		cvFinish.addSelectionChangedListener(event -> {
			Object selected = cvFinish.getStructuredSelection().getFirstElement();
			if (selected instanceof MaterialType type) {
				getMaterial().setMaterial(type);
				changed();
			}
		});

		btnTexture = new Button(this, SWT.RADIO);
		btnTexture.setText("Texture");
		btnTexture.addListener(SWT.Selection, e -> {
			// SWT sends Selection to the radio being cleared as well as to the one being set, so
			// only the newly selected button acts.
			if (btnTexture.getSelection()) {
				setColorMode(false);
				changed();
			}
		});
		btnColor = new Button(this, SWT.RADIO);
		btnColor.setText("Couleur");
		btnColor.addListener(SWT.Selection, e -> {
			if (btnColor.getSelection()) {
				setColorMode(true);
				changed();
			}
		});

		dynamicFinishContainer = new Composite(this, SWT.NONE);
		dynamicFinishContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A StackLayout shows only topControl; setColorMode chooses between the texture holder and
		// the colour holder created below.
		dynamicFinishContainer.setLayout(new StackLayout());
		Composite textureComposite = new Composite(dynamicFinishContainer, SWT.NONE);
		textureComposite.setLayout(new GridLayout());
		Composite colorContainer = new Composite(dynamicFinishContainer, SWT.NONE);
		colorContainer.setLayout(new GridLayout());

		ArrayList<SceneTexture> textures = ModelProvider.getTextures(SceneTexture.CATEGORY.ELEMENT);
		tcvTexture = new TableComboViewer(textureComposite, SWT.NONE);
		tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.setInput(textures);
		tcvTexture.addSelectionChangedListener(event -> {
			Object selected = tcvTexture.getStructuredSelection().getFirstElement();
			if (selected instanceof SceneTexture texture) {
				// The instance stores the texture by its path; setMaterial maps that path back to
				// a SceneTexture to select it.
				getMaterial().setTexture(texture.getPath());
				changed();
			}
		});

		colorComposite = new ColorComposite(colorContainer, SWT.NONE);
		colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		colorComposite.addColorListener(evt -> {
			getMaterial().setColor(colorComposite.getEmfColor());
			changed();
		});
		// Starts in texture mode; no instance exists yet, so this only sets the widgets.
		setColorMode(false);
	}

	private void changed() {
		if (!binding) {
			dirty = true;
		}
	}

	private void setColorMode(boolean isColor) {
		btnColor.setSelection(isColor);
		btnTexture.setSelection(!isColor);
		StackLayout layout = (StackLayout) dynamicFinishContainer.getLayout();
		// The holders, not the editors, are the stack's children, so the editor's parent is the
		// one made top.
		layout.topControl = isColor ? colorComposite.getParent() : tcvTexture.getTableCombo().getParent();
		// Without this re-layout the stack keeps drawing the previous top control.
		dynamicFinishContainer.layout(true, true);
		colorComposite.setEnabled(isColor);
		tcvTexture.getControl().setEnabled(!isColor);
		// Records the mode only once an instance exists; getMaterial copies the radio state into a
		// new instance instead.
		if (material != null) {
			material.setIsColor(isColor);
		}
	}

	/** Shows the finish; the user's changes are written into it. */
	public void setMaterial(MaterialTypeInstance material) {
		// Expects a non-null instance, since its fields are read right below.
		this.material = material;
		binding = true;
		try {
			if (material.getMaterial() != null) {
				cvFinish.setSelection(new StructuredSelection(material.getMaterial()));
			}
			// A missing or unknown texture path leaves the texture list's current selection as it
			// was.
			SceneTexture texture = material.getTexture() == null ? null : ModelProvider.getSceneTexture(material.getTexture());
			if (texture != null) {
				tcvTexture.setSelection(new StructuredSelection(texture));
			}
			if (material.getColor() != null) {
				colorComposite.setColor(new Vector3(material.getColor().getR(), material.getColor().getG(),
						material.getColor().getB()));
			}
			// Runs inside binding: it writes the instance's own isColor value back to it, and the
			// radio listeners must not mark the composite dirty.
			setColorMode(material.isIsColor());
		} finally {
			binding = false;
		}
		// Cleared after binding ends, so the composite starts clean for each new instance.
		dirty = false;
	}

	/** The finish edited (a new one when none was given). */
	public MaterialTypeInstance getMaterial() {
		if (material == null) {
			// Created lazily for edits made before setMaterial, with a new colour object and the
			// current radio state as its mode.
			material = ParamFactory.eINSTANCE.createMaterialTypeInstance();
			material.setColor(ParamFactory.eINSTANCE.createVertice3());
			material.setIsColor(btnColor.getSelection());
		}
		return material;
	}

	public boolean isDirty() {
		return dirty;
	}

	public ColorComposite getColorComposite() {
		return colorComposite;
	}

	public TableComboViewer getTableComboViewerTexture() {
		return tcvTexture;
	}
}
