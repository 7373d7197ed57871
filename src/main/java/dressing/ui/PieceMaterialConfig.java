/*
 * An SWT panel that edits the material and finish of one Piece2D's design element. The constructor
 * builds the widgets, then bind() loads the piece's current material, a detached copy of its
 * material-type instance and the element's flags into fields and widgets. Widget listeners keep
 * those fields and the working copy up to date. The Façade, Caisson and Fond radios replace both
 * with the parent design's choices through select(). Nothing reaches the element until apply()
 * writes the flags, the finish and the material back.
 */
package dressing.ui;

import com.badlogic.gdx.math.Vector3;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.model.Piece2D;
import dressing.ui.components.TableComboViewerSearch;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFLabelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.ColorComposite;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.SingleImageItemLabelProvider;
import dressing.ui.util.StaticUiObjects;

import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.ResourceManager;

import param.Material;
import param.MaterialTypeInstance;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.impl.MaterialTypeImpl;

public class PieceMaterialConfig extends Composite {
	private DataBindingContext m_bindingContext;

	private Piece2D piece;
	private MechanicDesignElment element;
	/**
	 * Resolved once in the constructor; it supplies the material and finish that the Façade,
	 * Caisson and Fond radios copy.
	 */
	private MechanicDesign parentDesign;
	private PbrMaterial baseFinishMtl;
	/**
	 * These flags mirror the four material radios and the free-finish check box, and apply()
	 * writes them onto the element.
	 */
	private boolean isFacade;
	private boolean isBox;
	private boolean isBack;
	private boolean isFreeMtl;
	private boolean isFreeFinish;
	private boolean isColor;
	/**
	 * The material chosen in the searchable list or taken from the parent design; apply() stores
	 * it on the element.
	 */
	private Material productionMaterial;
	/**
	 * A detached working copy of the finish. The finish, texture and color listeners write into
	 * it, so it must be assigned before those listeners fire.
	 */
	private MaterialTypeInstance mtlTypeInstance;

	private TableComboViewerSearch materialSearchableViewer;
	private TableCombo materialTable;
	private Button btnListMaterial;
	private Button btnFree;
	private Button btnFacade;
	private Button btnCaisson;
	private Button btnBack;
	private Button btnFreeFinish;
	private Composite dynamicFinishContainer;
	private TableComboViewer tcvTexture;
	private ColorComposite grpColor;
	private ComboViewer cvFinish;
	private Button btnTexture;
	private Button btnColor;

	public PieceMaterialConfig(Composite parent, int style, Piece2D piece) {
		super(parent, style);

		this.piece = piece;
		// Both definitions are read through the piece, so it must be non-null here, unlike the
		// null check inside bind().
		this.parentDesign = piece.getParentdesign().getMechanicDesignDefinition();
		this.element = piece.getMechanicDesignElementDefinition();
		// The widgets must exist before bind(), because bind() selects values in them and toggles
		// their enabled state.
		createControl();
		bind();
	}

	private void createControl() {
		this.setLayout(new FillLayout());

		var container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(1, true));

		var materialContainer = new Composite(container, SWT.NONE);
		materialContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		// Seven columns hold the label, the searchable combo, the list button and the four radios
		// in one row.
		materialContainer.setLayout(new GridLayout(7, false));

		var lblMateriaux = new Label(materialContainer, SWT.NONE);
		lblMateriaux.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblMateriaux.setText("Matériaux");

		var matLabelProvider = SingleImageItemLabelProvider.getInstance();
		materialSearchableViewer = new TableComboViewerSearch(materialContainer, SWT.NONE);
		materialTable = materialSearchableViewer.getTableCombo();
		materialTable.setEditable(true);
		materialTable.setUpdateSelectionOnEnter(true);
		materialTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		materialTable.defineColumns(StaticUiObjects.getMaterialColumns());
		materialSearchableViewer.setContentProvider(ArrayContentProvider.getInstance());
		materialSearchableViewer.setLabelProvider(matLabelProvider);
		materialSearchableViewer.getTableCombo().setShowTableHeader(true);
		// The input is the shared material list from the resource manager; the list button reloads
		// it after its dialog closes.
		materialSearchableViewer.setInput(ResourceManagers.getIntance().getMaterials());

		materialSearchableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				var selection = materialSearchableViewer.getStructuredSelection();
				var selected = selection.getFirstElement();
				if (selected != null && selected instanceof Material m) {
					// Preselect the texture matching the material's image
					if (m.isApplyTexture() && m.getImage() != null && !m.getImage().isEmpty()) {
						// When no scene texture matches the material, the current texture
						// selection is left unchanged.
						var texture = ModelProvider.getMaterialSceneTexture(m);
						if (texture != null)
							tcvTexture.setSelection(new StructuredSelection(texture));
					}
					productionMaterial = m;
				}
			}
		});

		btnListMaterial = new Button(materialContainer, SWT.CENTER);
		var gd_btnList = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_btnList.widthHint = 30;
		gd_btnList.heightHint = 30;
		btnListMaterial.setLayoutData(gd_btnList);
		btnListMaterial.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog is opened in selection mode, so on OK it can return the material to
				// pick.
				ListEditorWindow listWindow = new MaterialListWindow(getShell());
				listWindow.create();
				listWindow.setSelect(true);
				int ret = listWindow.open();
				// The list is reloaded whatever button closed the dialog, so materials added or
				// removed there show up even after cancel.
				materialSearchableViewer.setInput(ResourceManagers.getIntance().getMaterials());
				materialSearchableViewer.refresh();
				if (ret == Window.OK) {
					// Selecting with reveal fires the listener above, which updates
					// productionMaterial and the texture.
					materialSearchableViewer.setSelection(new StructuredSelection(listWindow.getSelection()), true);
				}
			}
		});
		btnListMaterial.setImage(ResourceManager.getPluginImage("Dressing", "icons/list24.png"));

		// The four radios share one parent, so SWT keeps them mutually exclusive and also sends a
		// selection event to the radio that loses its selection. That is how isFreeMtl and the
		// other flags drop back to false.
		btnFree = new Button(materialContainer, SWT.RADIO);
		btnFree.setText("Libre");
		btnFree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isFreeMtl = btnFree.getSelection();
				if (materialTable != null)
					materialTable.setEnabled(isFreeMtl);
			}
		});

		btnFacade = new Button(materialContainer, SWT.RADIO);
		btnFacade.setText("Façade");
		btnFacade.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isFacade = btnFacade.getSelection();
				// Only the newly selected radio pulls the design's values; the deselect event just
				// clears the flag.
				if (isFacade)
					select(parentDesign.getFacadeMaterialType(), parentDesign.getFacadeMaterial());
			}
		});

		btnCaisson = new Button(materialContainer, SWT.RADIO);
		btnCaisson.setText("Caisson");
		btnCaisson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isBox = btnCaisson.getSelection();
				if (isBox)
					select(parentDesign.getPrincipalMaterialType(), parentDesign.getPrincipalmaterial());
			}
		});

		btnBack = new Button(materialContainer, SWT.RADIO);
		btnBack.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnBack.setText("Fond");
		btnBack.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isBack = btnBack.getSelection();
				if (isBack)
					select(parentDesign.getSecondMaterialType(), parentDesign.getSecondmaterial());
			}
		});

		var finishContainer = new Composite(container, SWT.NONE);
		finishContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		// Six columns hold the label, the finish combo, the two mode radios, the stacked
		// texture/color area and the free check box.
		finishContainer.setLayout(new GridLayout(6, false));

		var lblFinition = new Label(finishContainer, SWT.NONE);
		lblFinition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblFinition.setText("Finition");

		cvFinish = new ComboViewer(finishContainer, SWT.NONE);
		var combo = cvFinish.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cvFinish.setContentProvider(ArrayContentProvider.getInstance());
		cvFinish.setLabelProvider(ModelEMFLabelProvider.getInstance());
		cvFinish.setInput(ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes());
		cvFinish.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				var designMtl = (MaterialTypeImpl) cvFinish.getStructuredSelection().getFirstElement();
				// Runs on every selection change, including those made by bind() and select(),
				// which is why mtlTypeInstance is assigned before they set this viewer.
				mtlTypeInstance.setMaterial(designMtl);
			}
		});
		
		btnTexture = new Button(finishContainer, SWT.RADIO);
		btnTexture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnTexture.setText("Texture");
		btnTexture.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isColor = false;
				onFinishTypeModeChange(isColor);
			}
		});

		btnColor = new Button(finishContainer, SWT.RADIO);
		btnColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnColor.setText("Couleur");
		btnColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isColor = true;
				onFinishTypeModeChange(isColor);
			}
		});

		// A StackLayout shows only one child at a time; onFinishTypeModeChange picks the texture
		// or the color page.
		dynamicFinishContainer = new Composite(finishContainer, SWT.NONE);
		dynamicFinishContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dynamicFinishContainer.setLayout(new StackLayout());

		Composite textureComposite = new Composite(dynamicFinishContainer, SWT.NONE); // StackLayout Composite for texture
		textureComposite.setLayout(new GridLayout());

		Composite colorComposite = new Composite(dynamicFinishContainer, SWT.NONE); // StackLayout Composite for color
		colorComposite.setLayout(new GridLayout());
		
		// Only textures of the ELEMENT category are offered.
		ArrayList<SceneTexture> elementsTexture = ModelProvider.getTextures(SceneTexture.CATEGORY.ELEMENT);
		tcvTexture = new TableComboViewer(textureComposite, SWT.NONE);  // Add TableComboviewer for texture to the texture composite
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setInput(elementsTexture);
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				var albedo = (SceneTexture) tcvTexture.getStructuredSelection().getFirstElement();
				// The working copy stores the texture's path, which bind() and select() later
				// resolve back through ModelProvider.getSceneTexture.
				mtlTypeInstance.setTexture(albedo.getPath());
			}
		});
		
		grpColor = new ColorComposite(colorComposite, SWT.NONE);  // Add ColorComposite for color to the color composite
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpColor.getBtncolorChooser().setEnabled(true);
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpColor.addColorListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				var color = grpColor.getEmfColor();
				// The chooser's current color is written straight into the working copy.
				mtlTypeInstance.setColor(color);
			}
		});

		btnFreeFinish = new Button(finishContainer, SWT.CHECK);
		btnFreeFinish.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnFreeFinish.setText("Libre");
		btnFreeFinish.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean state = btnFreeFinish.getSelection();
				isFreeFinish = state;
				try {
					// Errors while toggling the finish controls are printed and swallowed, so the
					// flag is still set even if enabling fails.
					controlFinish(state);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void onFinishTypeModeChange(boolean isColor) {
		// Show either the color or the texture page of the stack
		var layout = (StackLayout)this.dynamicFinishContainer.getLayout();
		// The stack pages are the parents of the two editors, not the editors themselves.
		layout.topControl = isColor ? grpColor.getParent() : tcvTexture.getTableCombo().getParent();
		// Without a re-layout the StackLayout keeps showing the previous top control.
		this.dynamicFinishContainer.layout();
		// mtlTypeInstance is still null when the radios fire before the first bind(), so only the
		// page switches then.
		if(this.mtlTypeInstance != null) this.mtlTypeInstance.setIsColor(isColor);
	}
	
	public void bind() {
		// With no piece or element the widgets stay unselected and the fields keep their current
		// values.
		if (piece == null || element == null)
			return;
		this.productionMaterial = piece.getMaterial();
		// Editing a copy leaves the piece's own finish untouched until apply() runs.
		this.mtlTypeInstance = EcoreUtil.copy(piece.getMaterialType());
		var baseFinish = mtlTypeInstance.getMaterial();
		// The material row is found by its displayed name, so two materials sharing a name resolve
		// to the first match.
		var index = materialTable.indexOf(productionMaterial.getName());
		materialTable.select(index);
		// This fires the finish listener, which sets the same material back onto the copy.
		cvFinish.setSelection(new StructuredSelection(baseFinish));
		var albedoMapName = this.mtlTypeInstance.getTexture();
		if (albedoMapName != null) {
			var albedoMap = ModelProvider.getSceneTexture(albedoMapName);
			if(albedoMap != null)
				tcvTexture.setSelection(new StructuredSelection(albedoMap));
		}
		// The color is read from the piece's instance, which holds the same value the copy started
		// with.
		var color = this.piece.getMaterialType().getColor();
		this.grpColor.setColor(new Vector3(color.getR(), color.getG(), color.getB())); // Set color component value	
		boolean isColor = piece.getMaterialType().isIsColor();
		this.btnColor.setSelection(isColor);
		this.btnTexture.setSelection(!isColor);
		this.onFinishTypeModeChange(isColor); // Stack composite
		
		// These element flags restore which material source radio is checked.
		isFacade = element.isFaceMaterial();
		btnFacade.setSelection(isFacade);
		isBack = element.isBackMaterial();
		btnBack.setSelection(isBack);
		isBox = element.isPrimaryMaterial();
		btnCaisson.setSelection(isBox);
		isFreeMtl = element.isFreeMaterial();
		btnFree.setSelection(isFreeMtl);
		isFreeFinish = element.isMaterialTypeFree();
		btnFreeFinish.setSelection(isFreeFinish);
		materialTable.setEnabled(isFreeMtl);
		// Finish editing is enabled only when the element's finish is marked free.
		controlFinish(isFreeFinish);
	}

	/**
	 * Only the finish widgets are toggled; the free check box and the material controls keep their
	 * state.
	 */
	private void controlFinish(boolean enable) {
		cvFinish.getCombo().setEnabled(enable);
		btnTexture.setEnabled(enable);
		btnColor.setEnabled(enable);
		tcvTexture.getTableCombo().setEnabled(enable);
		grpColor.setEnabled(enable);
	}

	private void select(MaterialTypeInstance designMtl, Material productionMaterial) {
		// The design's instance is copied so that edits made in this panel never change the parent
		// design's own finish.
		this.mtlTypeInstance = EcoreUtil.copy(designMtl);
		var designMaterial = mtlTypeInstance.getMaterial();
		this.productionMaterial = productionMaterial;
		
		var albedoMapName = designMtl.getTexture();
		if (albedoMapName != null) {
			var albedoMap = ModelProvider.getSceneTexture(albedoMapName);
			if (albedoMap != null)
				tcvTexture.setSelection(new StructuredSelection(albedoMap));
		}
		var index = materialTable.indexOf(productionMaterial.getName());
		materialTable.select(index);
		cvFinish.setSelection(new StructuredSelection(designMaterial));
		// The color shown comes from the piece's material type, not from designMtl.
		var color = this.piece.getMaterialType().getColor();
		this.grpColor.setColor(new Vector3(color.getR(), color.getG(), color.getB())); // Set color component value
		
		boolean isColor = this.mtlTypeInstance.isIsColor();
		this.btnColor.setSelection(isColor);
		this.btnTexture.setSelection(!isColor);
		// The texture/color page and the working copy's color flag follow the design's mode.
		this.onFinishTypeModeChange(isColor); // Stack composite	
		
		// The material list stays editable only while the Libre radio is checked; after a design
		// radio it is therefore disabled.
		materialTable.setEnabled(isFreeMtl);
	}

	public void apply() {
		// All writes go to the piece's design element definition, not to the piece itself.
		element.setFreeMaterial(isFreeMtl);
		element.setFaceMaterial(isFacade);
		element.setBackMaterial(isBack);
		element.setPrimaryMaterial(isBox);
		element.setMaterialTypeFree(isFreeFinish);
		// the element holds its own finish: one held by the design stays there
		element.setMaterialType(mtlTypeInstance != null && mtlTypeInstance.eContainer() != null
				&& mtlTypeInstance.eContainer() != element ? EcoreUtil.copy(mtlTypeInstance) : mtlTypeInstance);
		// productionMaterial may be the parent design's material object, which is assigned without
		// copying.
		element.setMaterial(productionMaterial);
	}

	public Piece2D getPiece() {
		return piece;
	}

	public void setPiece(Piece2D piece) {
		this.piece = piece;
		// The element is re-resolved from the new piece before rebinding, while parentDesign keeps
		// the value read in the constructor.
		this.element = this.piece.getMechanicDesignElementDefinition();
		bind();
	}

}
