/*
 * Dialog panel for the ceiling's material and thickness, edited on a ScenePreferences object. The
 * constructor injects the material service, builds the widgets from the ceiling-category
 * materials, then copies the current preferences into them. The order matters because
 * createControl needs the service and bind needs the widgets. User edits update the material and
 * thickness fields and notify the registered PropertyChangeListeners. Nothing is written back to
 * the preferences until apply is called.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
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

public class SceneCeilingSettingComposite extends Composite{
    
    private ScenePreferences preferences;
    private PbrMaterial material;
    /**
     * Thickness in preference units, kept in step with the spinner only by its modify listener;
     * the spinner holds thousandths, so a spinner value of 250 gives 0.25.
     */
    private float thickness;
    private Spinner SPepaisseur;
    private TableComboViewer tcvMaterial;
    private Button btnPreview;
    /**
     * Notifications carry null old and new values, and java.beans still delivers them because it
     * only suppresses equal non-null values.
     */
    PropertyChangeSupport pcs ;
    private IPbrMaterialService materialService; 
    
    public SceneCeilingSettingComposite(Composite parent, ScenePreferences preferences) {
        super(parent, SWT.NONE);
        // Must run before createControl, which calls materialService to fill the combo.
        OSGIUtilities.getInstance().injetcService(this, "materialService");
        this.preferences = preferences;
        pcs = new PropertyChangeSupport(this);
        createControl();
        bind();
    }

    private void createControl() {
        // Only ceiling-category materials are offered, and bind looks up the stored material in
        // the same category.
        List<PbrMaterial> materials = materialService.getMaterialsByCategory(SceneTexture.CATEGORY.CEILING);
        final SingleImageItemLabelProvider labelProvider = SingleImageItemLabelProvider.getInstance();
        
        setLayout(new GridLayout(1, false));

        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        final Composite ceilingContainer = new Composite(composite, SWT.NONE);
        ceilingContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        ceilingContainer.setLayout(new GridLayout(2, false));

        
        // combo box
        final Label lblMotif = new Label(ceilingContainer, SWT.NONE);
        lblMotif.setText("Motif: ");
        
        tcvMaterial = new TableComboViewer(ceilingContainer, SWT.NONE);
        TableCombo tcMaterial = tcvMaterial.getTableCombo();
        tcMaterial.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        tcvMaterial.setContentProvider(ArrayContentProvider.getInstance());
        tcvMaterial.setLabelProvider(labelProvider);
        tcvMaterial.setInput(materials);        

        
        tcvMaterial.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                materialChanged();
            }
        });
        
        // épaisseur
        final Label lblEpaisseur = new Label(ceilingContainer, SWT.NONE);
        lblEpaisseur.setText("Épaisseur: ");
        
        SPepaisseur = new Spinner(ceilingContainer, SWT.BORDER);
        SPepaisseur.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The range 100 to 1000 thousandths gives 0.1 to 1.0, so the minimum matches the 0.1 lower
        // bound checked by hasValidInput.
        SPepaisseur.setMaximum(1000);
        SPepaisseur.setMinimum(100);
       

        
        btnPreview = new Button(ceilingContainer, SWT.NONE);
        // Spans both grid columns so the albedo preview sits under the two label and control rows.
        btnPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        
        // Two empty labels fill one more row of the two-column grid.
        new Label(ceilingContainer, SWT.NONE);
        new Label(ceilingContainer, SWT.NONE);
        
        SPepaisseur.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
            	// Converts thousandths to preference units, so 350 becomes 0.35.
            	thickness = SPepaisseur.getSelection() / 1000f;
            	// The event carries no values, so listeners learn only that something changed.
            	pcs.firePropertyChange("plinth setting changed", null, null);
            }
        });
    }
    
    private void bind() {
        Optional<PbrMaterial> requestedMaterial = null;
        
        // If the stored material is not found in the ceiling category, material stays null and
        // hasValidInput fails until the user picks one.
        requestedMaterial = materialService.findMaterial(SceneTexture.CATEGORY.CEILING, preferences.getCeilingMaterial().getName());
        if(requestedMaterial.isPresent()) {
            material = requestedMaterial.get();
            // Setting the viewer selection runs the selection listener, so materialChanged also
            // sets the preview image; its event reaches no one, because listeners can only be
            // added after construction.
            tcvMaterial.setSelection(new StructuredSelection(material));
        }

        // Local copy only; the thickness field is updated only by the spinner's modify listener.
        float thickness = preferences.getCeilingThickness();
        // A preference of 0.25 becomes round(250.0) = 250; the spinner clamps values outside 100
        // to 1000 into that range.
        SPepaisseur.setSelection(org.joml.Math.round(thickness*1000f));
        
    }
    
    protected void materialChanged() {
        // Takes the first selected element; an empty selection gives null, which leaves the
        // preview unchanged and fires nothing.
        material = (PbrMaterial) tcvMaterial.getStructuredSelection().getFirstElement();
        if (material != null) {
            if(btnPreview != null) {
                btnPreview.setImage(ModelProvider.getTexture(material.getAlbedoMapPath()).getPreview());
            }
            pcs.firePropertyChange("ceiling setting changed" , null , null);
        }
    }
    
    /**
     * Requires a chosen material and a thickness of at least 0.1; the spinner minimum of 100 maps
     * to exactly 0.1f, so it passes.
     */
    public boolean hasValidInput() {
        if(material != null && thickness >= 0.1f) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the edited values into the preferences given to the constructor, with no checks of
     * its own.
     */
    public void apply() {
        preferences.setCeilingMaterial(material);
        preferences.setCeilingThickness(thickness);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener lsitener) {
    	pcs.addPropertyChangeListener(lsitener);
    }
    
    /**
     * Removes every listener the support reports, so later edits notify no one.
     */
    public void clearListeners() {
    	for(PropertyChangeListener listner : pcs.getPropertyChangeListeners())
    		pcs.removePropertyChangeListener(listner);
    }
}
