/*
 * Builds the editor for one DoorHandle, with a pattern combo listing profiles or handles depending
 * on whether the handle is a Profile, and a knob-colour combo fed by an injected material service.
 * For non-profile handles it adds dimension spinners plus position and orientation combos, all
 * beside a preview button. Choices are held in tmpDoorHandle, mtl and size, and are copied onto
 * the edited handle only when updateDoorHandle runs. createControl ends by calling bind, which
 * selects the handle's current pattern and material and runs the pattern listener by hand so the
 * preview and spinners match.
 */
package dressing.ui.caisson;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.Profile;
import melrorio.shaders.PbrMaterial;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import zaldalix.provider.FacadeHandleProvider;

public class FacadeHandleConfigurer extends Composite {
	private DoorHandle doorHandle;
	private TableComboViewer tableComboViewer;
	private Spinner widthSpinner;
	private Spinner heightSpinner;
	private Spinner depthSpinner;
	private Button btnPreview;
	private TableComboViewer tcvTexture;
	/**
	 * Dimensions as fractions, where the spinners hold thousandths (spinner 350 gives 0.35f);
	 * filled by the spinner modify listeners and read only by updateDoorHandle.
	 */
	private final Vector3 size = new Vector3();
	private PbrMaterial mtl;
	/**
	 * Pattern chosen in the combo; updateDoorHandle leaves the handle untouched while it is null.
	 */
	private DoorHandle tmpDoorHandle;
	private Combo hCombo;
	private Combo vCombo;
	private Combo rotCombo;

	/**
	 * Fixed in the constructor; when true the spinners and position and orientation combos are
	 * never created, so every later use of them is guarded by this flag.
	 */
	private boolean isProfile;
	private IPbrMaterialService materialService;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param doorHandle
	 */
	public FacadeHandleConfigurer(Composite parent, DoorHandle doorHandle) {
		super(parent, SWT.NONE);
		// Must run before createControl, which queries the service to fill the colour combo.
		OSGIUtilities.getInstance().injetcService(this, "materialService");
		this.doorHandle = doorHandle;
		this.isProfile = doorHandle instanceof Profile;
		createControl();
	}

	private void createControl() {
		setLayout(new GridLayout(1, false));

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite paramComposite = new Composite(composite, SWT.NONE);
		paramComposite.setLayout(new GridLayout(2, false));
		paramComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		Label lblMotif = new Label(paramComposite, SWT.NONE);
		lblMotif.setText("Motif");

		tableComboViewer = new TableComboViewer(paramComposite, SWT.READ_ONLY);
		TableCombo tableCombo = tableComboViewer.getTableCombo();
		tableCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		tableCombo.setEditable(false);

		tableComboViewer.setContentProvider(ArrayContentProvider.getInstance());

		Object input = isProfile ? FacadeHandleProvider.getInstance().getProfiles()
				: FacadeHandleProvider.getInstance().getHandlers();
		tableComboViewer.setInput(input);

		tableCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tmpDoorHandle = (DoorHandle) tableComboViewer.getStructuredSelection().getFirstElement();
				// An empty selection keeps the previous preview and dimensions.
				if(tmpDoorHandle == null) { return;}
				Image img = getImage(tmpDoorHandle);
				if (img != null) {
					btnPreview.setImage(img);
				}
				// Profiles have no spinners, so only handle patterns push their dimensions into
				// them.
				if (!isProfile) {
					updateDimsCompnents(tmpDoorHandle.getDimension());
				}

			}
		});

		Label lblCouleur = new Label(paramComposite, SWT.NONE);
		lblCouleur.setText("Couleur");

		tcvTexture = new TableComboViewer(paramComposite, SWT.READ_ONLY);
		TableCombo tcTexture = tcvTexture.getTableCombo();
		tcTexture.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		// distinct() removes duplicate materials (by equals) before they are listed.
		tcvTexture.setInput(materialService.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS).stream().distinct().toList());
		
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Any selection change replaces mtl; an empty selection sets it to null, which
				// makes updateDoorHandle do nothing.
				mtl = (PbrMaterial) event.getStructuredSelection().getFirstElement();				
			}
		});

		if (!isProfile) {

			Label lblDimension = new Label(paramComposite, SWT.NONE);
			lblDimension.setText("Dimensions");

			Composite composite_4 = new Composite(paramComposite, SWT.NONE);
			composite_4.setLayout(new RowLayout(SWT.HORIZONTAL));

			Label lblX = new Label(composite_4, SWT.NONE);
			lblX.setText("L:");

			widthSpinner = new Spinner(composite_4, SWT.BORDER);
			// Range 0 to 1000 thousandths caps each dimension at 1.0.
			widthSpinner.setMaximum(1000);
			widthSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					size.x = widthSpinner.getSelection() / 1000.0f;
				}
			});

			Label lblY = new Label(composite_4, SWT.NONE);
			lblY.setText("H:");

			heightSpinner = new Spinner(composite_4, SWT.BORDER);
			heightSpinner.setMaximum(1000);
			heightSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					size.y = heightSpinner.getSelection() / 1000.0f;
				}
			});

			Label lblX_1_1 = new Label(composite_4, SWT.NONE);
			lblX_1_1.setText("P:");

			depthSpinner = new Spinner(composite_4, SWT.BORDER);
			depthSpinner.setMaximum(1000);
			depthSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					size.z = depthSpinner.getSelection() / 1000.0f;
				}
			});

			Label lblPosition = new Label(paramComposite, SWT.NONE);
			lblPosition.setText("Position");
			Composite composite_3 = new Composite(paramComposite, SWT.NONE);
			composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			composite_3.setLayout(new GridLayout(2, false));

			hCombo = new Combo(composite_3, SWT.READ_ONLY);
			hCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Item order encodes relative positions -1, 0, 1: updateDoorHandle subtracts one from
			// the index and bind adds one, so "Droite" (index 2) becomes h = 1.
			hCombo.setItems("Gauche", "Centre", "Droite");

			vCombo = new Combo(composite_3, SWT.READ_ONLY);
			vCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			vCombo.setItems("Bas", "Centre", "Haut");

			Label lblOrientation = new Label(paramComposite, SWT.NONE);
			lblOrientation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblOrientation.setText("Orientation");

			rotCombo = new Combo(paramComposite, SWT.READ_ONLY);
			rotCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			// Index 0 means rotation 0 and any other index 90; bind maps every non-zero rotation
			// back to "Verticale".
			rotCombo.setItems("Horizontale", "Verticale");
		}

		Composite modelPreview = new Composite(composite, SWT.SHADOW_OUT);
		GridData gd_modelPreview = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_modelPreview.heightHint = 200;
		gd_modelPreview.widthHint = 200;
		modelPreview.setLayoutData(gd_modelPreview);
		modelPreview.setLayout(new GridLayout(1, false));

		btnPreview = new Button(modelPreview, SWT.CENTER);
		btnPreview.setText("");
		btnPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		bind();
	}

	public void bind() {
		// The catalog entry matching the handle's model id is selected so the combo shows the
		// provider's instance.
		DoorHandle handle = FacadeHandleProvider.getInstance().getHandleById(doorHandle.getModelId());				
		tableComboViewer.setSelection(new StructuredSelection(handle));
		// Selecting through the viewer does not raise the widget's SWT.Selection event, so it is
		// sent by hand to run the listener that sets tmpDoorHandle, the preview and the spinners.
		tableComboViewer.getTableCombo().notifyListeners(SWT.Selection, null);;		
		if (!isProfile && doorHandle.getDimension() != null)
			updateDimsCompnents(doorHandle.getDimension());
		
		if (doorHandle.getMaterial() != null) {try {
			List<PbrMaterial> materials = materialService.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS);			
			for (PbrMaterial mtlX : materials) {					
					// Materials are matched by name, not identity, so the combo shows the catalog
					// instance; with no match mtl stays null, and any exception is printed.
					if(mtlX.getName().equals(doorHandle.getMaterial().getName())) {
						tcvTexture.setSelection(new StructuredSelection(mtlX));
						this.mtl = mtlX;
						break;
					}					
				}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		}
		
		if (!isProfile) {
			// Relative positions -1..1 become combo indices 0..2.
			hCombo.select(doorHandle.getRelativePosition()[0] + 1);
			vCombo.select(doorHandle.getRelativePosition()[1] + 1);
			int rot = doorHandle.getRotation();
			rotCombo.select(rot == 0 ? 0 : 1);
		}
	}

	public void updateDoorHandle() {
		// Both a pattern and a colour are required; otherwise the edited handle keeps all its
		// values.
		if (tmpDoorHandle == null || mtl == null) {
			return;
		}
		// Identity, name, price and preview path come from the chosen pattern, and the model
		// reference is cleared.
		doorHandle.setModelId(tmpDoorHandle.getModelId());
		doorHandle.setModel(null);
		doorHandle.setMaterial(mtl);
		doorHandle.setName(tmpDoorHandle.getName());
		doorHandle.setPrice(tmpDoorHandle.getPrice());
		doorHandle.setPreviewPath(tmpDoorHandle.getPreviewPath());
		if (!isProfile) {
			doorHandle.setDimension(size.x, size.y, size.z);
			int v = vCombo.getSelectionIndex() - 1;
			int h = hCombo.getSelectionIndex() - 1;
			// Horizontal index goes first, matching getRelativePosition()[0] in bind.
			doorHandle.setRelativePosition(h, v);
			int rot = rotCombo.getSelectionIndex() == 0 ? 0 : 90;
			doorHandle.setRotation(rot);
		}
	}

	protected void textureChanged() {
		mtl = (PbrMaterial) tcvTexture.getStructuredSelection().getFirstElement();
	}

	protected Image getImage(DoorHandle doorHandle) {
		return doorHandle.getPreviewImg();
	}

	protected void updateDimsCompnents(Vector3 dims) {
		// Values are truncated to whole thousandths (0.0355 gives 35), and SWT clamps anything
		// outside 0 to 1000 into that range.
		widthSpinner.setSelection((int) (dims.x * 1000));
		heightSpinner.setSelection((int) (dims.y * 1000));
		depthSpinner.setSelection((int) (dims.z * 1000));
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public DoorHandle getTmpDoorHandle() {
		return tmpDoorHandle;
	}

	public void setTmpDoorHandle(DoorHandle tmpDoorHandle) {
		this.tmpDoorHandle = tmpDoorHandle;
	}

	public PbrMaterial getMtl() {
		return mtl;
	}

	public void setMtl(PbrMaterial mtl) {
		this.mtl = mtl;
	}

	public DoorHandle getDoorHandle() {
		return doorHandle;
	}

	public void setDoorHandle(DoorHandle doorHandle) {
		this.doorHandle = doorHandle;
	}

}
