/*
 * Builds the floor settings panel: a combo of floor-category materials from the material service,
 * a thickness spinner counted in thousandths, and a button that shows the chosen material's albedo
 * texture as a preview. The constructor injects the service, builds the widgets, then bind
 * preselects the stored material and thickness. User edits update the floorMtl and thickness
 * fields and notify registered property listeners. apply writes both values back into the
 * preferences.
 */
package dressing.ui.engine3d.sceneconfig;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Configuration du sol
 *
 */
public class FloorSettingComposite extends Composite {
	/**
	 * Preferences read when the panel is filled; only apply writes to them.
	 */
	private ScenePreferences preferences;
	/**
	 * Currently chosen floor material; while it is null, hasValidInput returns false.
	 */
	private PbrMaterial floorMtl ;
	/**
	 * Thickness in the preferences' unit, which is the spinner value divided by 1000.
	 */
	private float thickness;
	private TableComboViewer tcvTexture;
	private Button btnPreview;
	private SingleImageItemLabelProvider  labelProvider;
	private Spinner spnThickness;
	private PropertyChangeSupport pcs;
	private IPbrMaterialService materialService;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param preferences
	 */
	public FloorSettingComposite(Composite parent, ScenePreferences preferences) {
		super(parent, SWT.NONE);
		// Must run before createControl, which calls materialService to fill the combo.
		OSGIUtilities.getInstance().injetcService(this,"materialService");
		this.preferences = preferences ;
		this.pcs = new PropertyChangeSupport(this);
		createControl();
		bind();
	}

	private void createControl() {
		// Provisional value; bind replaces it with the service's object of the same name so that
		// it matches an item in the combo.
		floorMtl = preferences.getFloorMtl() ;
		setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(this, SWT.NONE);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_container.heightHint = 343;
		container.setLayoutData(gd_container);
		container.setLayout(new GridLayout(2, false));
		
		labelProvider = SingleImageItemLabelProvider.getInstance();
		Label lblTexture = new Label(container, SWT.NONE);
		lblTexture.setText("Motif: ");
		
		tcvTexture = new TableComboViewer(container,SWT.NONE);
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				textureChanged();
				
			}
		});
		TableCombo tcTexture = tcvTexture.getTableCombo();
		tcTexture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setLabelProvider(labelProvider);
		// The combo's input is this floor list, and bind later selects an object taken from it.
		tcvTexture.setInput(materialService.getMaterialsByCategory(SceneTexture.CATEGORY.FLOOR));
		
		Label lblEpaisseur = new Label(container, SWT.NONE);
		lblEpaisseur.setText("Epaisseur: ");
		
		spnThickness = new Spinner(container, SWT.BORDER);
		spnThickness.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnThickness.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// The spinner holds thousandths, so a value of 25 gives 0.025.
				setThickness(spnThickness.getSelection()*.001f);
			}
		});
		
		btnPreview = new Button(container, SWT.NONE);
		btnPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		new Label(container, SWT.NONE);

		new Label(container, SWT.NONE);

	}

	private void bind() {
		try {
			PbrMaterial m = preferences.getFloorMtl();
			if(m != null) {
				// Looked up by name so the selection refers to an object in the combo input; with
				// no match, floorMtl keeps the preference object and nothing is selected.
				Optional<PbrMaterial> findMaterial = materialService.findMaterial(SceneTexture.CATEGORY.FLOOR, m.getName());
				if(findMaterial.isPresent()) {
					this.floorMtl = findMaterial.get();
					// Setting the selection notifies the viewer's listener, so textureChanged also
					// sets the preview image here.
					tcvTexture.setSelection(new StructuredSelection(floorMtl));
				}
			}
			// Reverse conversion: a stored 0.025 becomes spinner value 25.
			spnThickness.setSelection(Math.round(preferences.getFloorThickness()*1000));
		} catch (Exception e) {
			// Any failure is only printed, and the panel stays open with whatever was set before
			// it.
			e.printStackTrace();
		}
	}

	protected void textureChanged() {
		// An empty selection yields null, which leaves the preview and the listeners untouched.
		floorMtl = (PbrMaterial) tcvTexture.getStructuredSelection().getFirstElement();
		if(floorMtl !=  null) {
			btnPreview.setImage(ModelProvider.getTexture(floorMtl.getAlbedoMapPath()).getPreview());
			// With both old and new values null, PropertyChangeSupport always delivers the event,
			// so listeners get no values and must read the panel's state.
			pcs.firePropertyChange("plinth setting changed", null, null);
		}
	}

	public float getThickness() {
		return thickness;
	}

	public void setThickness(float thickness) {
		this.thickness = thickness;
		// Fired on every spinner modification, even when the value has not changed.
		pcs.firePropertyChange("plinth setting changed", null, null);
	}
	
	public void apply() {
		preferences.setFloorMtl(floorMtl);
		preferences.setFloorThickness(thickness);
	}
	
	public boolean hasValidInput() {
		// The comparison is strict: spinner value 1 (0.001) is rejected and 2 (0.002) is accepted.
		if (floorMtl != null && thickness > .001f)
			return true;
		return false; 
	}
	
	public void addPropertyChangeListener(PropertyChangeListener lsitener) {
		pcs.addPropertyChangeListener(lsitener);
	}
	
	public void clearListeners() {
		// getPropertyChangeListeners returns an array, so removing listeners inside this loop does
		// not disturb the iteration.
		for (PropertyChangeListener listner : pcs.getPropertyChangeListeners()) {
			pcs.removePropertyChangeListener(listner);
		}
	}
}
