/*
 * An SWT panel that lets the user choose a door handle model, a knob material and three
 * dimensions, then writes those choices into a bound DoorHandle. The constructor builds a form on
 * the left, with two table combos and three spinners, and a preview button on the right. bind()
 * selects the model and material that match a given handle, and updateDoorHandle() copies the
 * staged choices into it. Choosing a model swaps the preview image and resets the spinners from
 * that model. Each material change is published to listeners as a "material" property event.
 */
package dressing.ui.engine3d.sceneconfig;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.object3d.DoorHandle;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CBanner;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import zaldalix.provider.FacadeHandleProvider;

public class HandlerConfigComposite extends Composite {
	private TableComboViewer tableComboViewer;
	private Spinner widthSpinner;
	private Spinner heightSpinner;
	private Spinner depthSpinner;
	private Button btnPreview;
	private TableComboViewer tcvTexture;
	private DoorHandle doorHandle;
	/**
	 * Staged dimensions, written by the three spinner modify listeners and read by
	 * updateDoorHandle; each spinner unit is a thousandth of a unit here.
	 */
	private final Vector3 size = new Vector3();
	private PbrMaterial mtl;
	/**
	 * Catalogue entry picked in the model combo; updateDoorHandle copies only its id, name, price
	 * and preview path into the bound handle, never the object itself.
	 */
	private DoorHandle tmpDoorHandle;
	private PropertyChangeSupport pcs;
	private IPbrMaterialService materialService;
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public HandlerConfigComposite(Composite parent, int style) {
		super(parent, style);
		// Must run before the texture combo is filled further down, because that step calls
		// materialService.
		OSGIUtilities.getInstance().injetcService(this,"materialService");
		this.pcs = new PropertyChangeSupport(this);
		setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		CBanner banner = new CBanner(composite, SWT.NONE);
		banner.setRightMinimumSize(new Point(300, 300));
		banner.setRightWidth(300);
		
		Composite composite_1 = new Composite(banner, SWT.NONE);
		banner.setLeft(composite_1);
		GridLayout gl_composite_1 = new GridLayout(2, false);
		gl_composite_1.marginTop = 80;
		composite_1.setLayout(gl_composite_1);
		
		Label lblMotif = new Label(composite_1, SWT.NONE);
		lblMotif.setText("Motif");
		
		tableComboViewer = new TableComboViewer(composite_1, SWT.NONE);
		TableCombo tableCombo = tableComboViewer.getTableCombo();
		tableCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tableComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableComboViewer.setInput(FacadeHandleProvider.getInstance().getHandlers());
		
		tableCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each model selection creates a fresh Image from a file, so the previous one is
				// disposed here to release its OS resource before it is replaced.
				Image old =  btnPreview.getImage();
				if(old != null && !old.isDisposed())
					old.dispose();
				tmpDoorHandle = (DoorHandle) tableComboViewer.getStructuredSelection().getFirstElement();
				Image newImage = getImage(tmpDoorHandle);
				btnPreview.setImage(newImage);
				// The spinners are set from the catalogue model's dimensions, and size reads them
				// back through the spinner modify listeners.
				updateDimsCompnents(tmpDoorHandle.getDimension());
			}
		});

		
		Label lblCouleur = new Label(composite_1, SWT.NONE);
		lblCouleur.setText("Couleur");
		
		tcvTexture = new TableComboViewer(composite_1,SWT.NONE);
		TableCombo tcTexture = tcvTexture.getTableCombo();
		tcTexture.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.setInput(materialService.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS));
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				mtl = (PbrMaterial) tcvTexture.getStructuredSelection().getFirstElement();
				// Because the old value is null, PropertyChangeSupport fires this event on every
				// selection, even when the same material is chosen again.
				pcs.firePropertyChange("material", null, mtl);
			}
		});

		Label lblDimension = new Label(composite_1, SWT.NONE);
		lblDimension.setText("Dimensions");
		new Label(composite_1, SWT.NONE);
		
		Composite composite_4 = new Composite(composite_1, SWT.NONE);
		composite_4.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true, 2, 1));
		composite_4.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label lblX = new Label(composite_4, SWT.NONE);
		lblX.setText("L:");
		
		widthSpinner = new Spinner(composite_4, SWT.BORDER);
		// Caps the width at 1000, which is 1.0 after the division below; the spinners keep SWT's
		// default minimum.
		widthSpinner.setMaximum(1000);
		widthSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// For example, a width of 45 in the spinner stores 0.045f in size.x.
				size.x = widthSpinner.getSelection()/1000f;
			}
		});
		
		Label lblY = new Label(composite_4, SWT.NONE);
		lblY.setText("H:");
		
		heightSpinner = new Spinner(composite_4, SWT.BORDER);
		heightSpinner.setMaximum(1000);
		heightSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				size.y = heightSpinner.getSelection()/1000f;
			}
		});
		
		Label lblX_1_1 = new Label(composite_4, SWT.NONE);
		lblX_1_1.setText("P:");
		
		depthSpinner = new Spinner(composite_4, SWT.BORDER);
		depthSpinner.setMaximum(1000);
		depthSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				size.z = depthSpinner.getSelection()/1000f;
			}
		});
		
		// SWT.CENTER is the bit of SWT.EMBEDDED for a composite, which GTK leaves unpainted
		Composite composite_2 = new Composite(banner, SWT.NONE);
		banner.setRight(composite_2);
		composite_2.setSize(400, 400);
		composite_2.setLayout(new GridLayout(1, false));
		
		btnPreview = new Button(composite_2, SWT.CENTER);
		GridData gd_btnPreview = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_btnPreview.heightHint = 215;
		btnPreview.setLayoutData(gd_btnPreview);
		
		Composite composite_3 = new Composite(banner, SWT.NONE);
		banner.setBottom(composite_3);
		// Frees the last preview image, which the model selection listener never disposes because
		// only replaced images are freed there.
		btnPreview.addDisposeListener(e -> {
			Image img =  btnPreview.getImage();
			if(img != null && !img.isDisposed() )
				img.dispose();
		});
	}
	
	/**
	 * Sets up the panel from an existing handle. The handle is looked up by model id so the
	 * selection is an element of the combo's own input. notifyListeners is needed because a
	 * programmatic selection does not fire SWT widget events. The selection listener then sets
	 * tmpDoorHandle, the preview and the spinners, so the spinners show the catalogue dimensions,
	 * not the bound handle's own.
	 */
	public void bind(DoorHandle doorhandle) {
		this.doorHandle = doorhandle;
		DoorHandle handle = FacadeHandleProvider.getInstance().getHandleById(doorHandle.getModelId());
		tableComboViewer.setSelection(new StructuredSelection(handle));
		tableComboViewer.getTableCombo().notifyListeners(SWT.Selection, null);

		if (doorhandle.getMaterial() != null) {
			try {
				// Materials are matched by name, so a different instance with the same name still
				// selects the list entry. The viewer's selection change then sets mtl. If no name
				// matches, mtl keeps its earlier value.
				for(PbrMaterial mtlX : materialService.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS)) {
					if(mtlX.getName().equals(doorhandle.getMaterial().getName())){
						this.tcvTexture.setSelection(new StructuredSelection(mtlX));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without a material, the first KNOBS material is selected by default, which requires
			// that category to be non-empty.
			tcvTexture.setSelection(new StructuredSelection(materialService.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS).get(0)));
		}
	}
	
	
	/**
	 * Returns without changing anything until both a model and a material are chosen; the
	 * dimensions come from size, not from the model.
	 */
	public void updateDoorHandle() {
		if(!hasValidUserInput()) return ; 
		doorHandle.setModelId(tmpDoorHandle.getModelId());
		doorHandle.setMaterial(mtl);
		doorHandle.setDimension(size.x, size.y, size.z);
		doorHandle.setName(tmpDoorHandle.getName());
		doorHandle.setPrice(tmpDoorHandle.getPrice());
		doorHandle.setPreviewPath(tmpDoorHandle.getPreviewPath());
	}
	
	protected Image getImage(DoorHandle doorHandle) {
		// Returns a new Image on each call; the caller owns it and must dispose it.
		return new Image(getDisplay(),doorHandle.getPreviewPath());
	}
	
	protected void updateDimsCompnents(Vector3 dims) {
		// The cast truncates, so 0.1234 becomes 123.
		widthSpinner.setSelection((int) (dims.x*1000));
		heightSpinner.setSelection((int) (dims.y*1000));
		depthSpinner.setSelection((int) (dims.z*1000));
	}

	public void addPropertyChangeListenert(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	public void remove(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);;
	}

	/**
	 * Copies the listener array first, then removes each listener, so nothing is left registered
	 * on pcs.
	 */
	public void clear() {
		Arrays.asList(pcs.getPropertyChangeListeners()).forEach(l -> pcs.removePropertyChangeListener(l));
	}

	@Override
	public void dispose() {
		// Drops every property listener before the widget tree is disposed.
		clear();
		super.dispose();
	}
	
	/**
	 * The dimensions are not checked, so spinners left at zero still count as valid.
	 */
	public boolean hasValidUserInput() {
		return tmpDoorHandle != null && mtl != null; 
	}

	public DoorHandle getDoorHandle() {
		return doorHandle;
	}
	
	/**
	 * Unlike bind, this only replaces the target handle and leaves the widgets and staged values
	 * as they are.
	 */
	public void setDoorHandle(DoorHandle doorHandle) {
		this.doorHandle = doorHandle;
	}
}
