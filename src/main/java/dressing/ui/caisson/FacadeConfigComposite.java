/*
 * Builds an SWT panel that configures one facade piece of a kitchen element. It holds a read-only
 * combo of parametric models from an injected service, the chosen model's parameter UI, one
 * material group per model part, and an optional door-handle group. Picking a model rebuilds the
 * parameter and material UIs and fires a "resize" property change. Nothing is written back until
 * update() runs, which stores the model, runs the queued per-part material actions, and pushes the
 * free-type flag and handle settings.
 */
package dressing.ui.caisson;

import com.gardaria.zaldalix.parametric_model.api.core.IParametricModelService;
import com.gardaria.zaldalix.parametric_model.api.core.ModelPart;
import com.gardaria.zaldalix.parametric_model.api.core.ParametricModel;
import com.gardaria.zaldalix.parametric_model.api.core.ParametricModelService;
import com.gardaria.zaldalix.parametric_model.api.ui.ParametricModelUIFactory;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.Piece2D;
import dressing.ui.PieceMaterialConfig;
import dressing.ui.util.LazyMaterialInstanceTypeComposite;
import dressing.ui.util.MaterialTypeInstanceComposite;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.KitchenElement;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import param.MaterialTypeInstance;
import param.MechanicDesignElment;
import param.TypeDefElement;
import param.impl.TypeDefElementImpl;

/**
 * 
 * @category facade and handles configuration panel
 *
 */
public class FacadeConfigComposite extends Composite {
	private DataBindingContext m_bindingContext;
	private KitchenElement element;
	private Piece2D facade;
	private DoorHandle handle;
	private ParametricModel model;
	/**
	 * Filled in by reflection in the constructor through its literal name "modelServcie", so
	 * renaming this field breaks the injection.
	 */
	private ParametricModelService modelServcie;
	private ParametricModelUIFactory pramertersUIFactory = new ParametricModelUIFactory();

	/**
	 * Mirrors the panel-level Libre checkbox and is written to the facade's mechanic design
	 * definition only in update().
	 */
	private boolean freeMaterialType;
	private FacadeHandleConfigurer handleConfigurer;
	private ComboViewer typeCombo;
	private Composite modelParameterContainer;
	private TypeDefElementImpl type;
	private LazyMaterialInstanceTypeComposite vitreMaterialType;
	private Button btnLibre;
	private Combo combo_PorteType;
	private Button btnLibre_2;
	private Group grpPoigne;
	private Composite materialUIContainer;
	
	/**
	 * Used only to announce "resize"; with both values null, PropertyChangeSupport still fires the
	 * event to every listener.
	 */
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Deferred writes for the current material groups, rebuilt by createMaterialUI() and run in
	 * order by update().
	 */
	private List<Runnable> updateAction = new ArrayList<Runnable>();

	public FacadeConfigComposite(Composite parent, Piece2D piece, KitchenElement element) {
		super(parent, SWT.NONE);
		
        try {
            // If the field lookup fails, the exception is only printed and the service stays null,
            // so the type combo gets no content provider or input.
            Field field = this.getClass().getDeclaredField("modelServcie");
            OSGIUtilities.getInstance().injetcService(this, field, IParametricModelService.class);
        } catch (NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        }
		this.element = element;
		this.facade = piece;
		// The handle is looked up by piece name and the model by piece ID; either may be null,
		// which skips the handle group or the initial parameter UI.
		this.handle = element.getDoorHandle(facade.getName());
		this.model = element.getFacadeModel(facade.getID());
		createControl();
		
	}

	private void createControl() {
		setLayout(new GridLayout(1, false));
		Composite mainContainer = new Composite(this, SWT.NONE);
		mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Five columns: the label, the combo spanning three, and the Libre checkbox; each
		// container below spans all five.
		mainContainer.setLayout(new GridLayout(5, false));
		
		Label lblType = new Label(mainContainer, SWT.NONE);
		lblType.setText("Type");
		
		typeCombo = new ComboViewer(mainContainer, SWT.READ_ONLY);
		combo_PorteType = typeCombo.getCombo();
		combo_PorteType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		if(modelServcie != null) {
			List<ParametricModel> models = modelServcie.getAll();
			
			typeCombo.setContentProvider(ArrayContentProvider.getInstance());
			typeCombo.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof ParametricModel) {
						// Model names are shown upper-cased, so "simple" appears as "SIMPLE".
						return ((ParametricModel) element).getName().toUpperCase();
					}
					return super.getText(element);
				}
			});
			typeCombo.setInput(models);
			typeCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					try {
						// Any exception here, including a failed cast, is printed and swallowed so
						// the viewer's listener call does not propagate it.
						Object selection = ((StructuredSelection) event.getSelection()).getFirstElement();
						if(selection != null && selection instanceof ParametricModel) {
							setModel((ParametricModel)selection);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		

		btnLibre = new Button(mainContainer, SWT.CHECK);
		btnLibre.setText("Libre");

		btnLibre.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking Libre enables the type combo and unchecking disables it.
				setFreeMaterialType(btnLibre.getSelection());
			}
		});

		modelParameterContainer = new Composite(mainContainer, SWT.NONE);
		modelParameterContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));
		modelParameterContainer.setLayout(new FillLayout());

		if (model != null) {
			pramertersUIFactory.createUI(model, modelParameterContainer);
		}
		
		materialUIContainer = new Composite(mainContainer, SWT.NONE);
		materialUIContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 5, 1));
		materialUIContainer.setLayout(new GridLayout(1, false));
		
		createMaterialUI();

		Composite handleConfigurerContainer = new Composite(mainContainer, SWT.NONE);
		handleConfigurerContainer.setLayout(new FillLayout(SWT.HORIZONTAL));
		handleConfigurerContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		if (handle != null) {
			grpPoigne = new Group(handleConfigurerContainer, SWT.NONE);
			grpPoigne.setText("Poignée");
			grpPoigne.setLayout(new FillLayout(SWT.HORIZONTAL));
			handleConfigurer = new FacadeHandleConfigurer(grpPoigne, handle);
		}
		// Runs last because it selects in the combo, which can fire the listener above and needs
		// every container to exist.
		bind();
	}
	
	protected void setModel(ParametricModel selection) {
		// Rebuilds only when no model is set or the selection differs by equals(), and keeps what
		// cpy() returns rather than the listed instance.
		if ( model == null || !model.equals(selection)) {
			model = selection.cpy();
			createModelParametersUI();
		}
	}

	private void createModelParametersUI() {
		// Old parameter widgets are disposed first so the FillLayout holds only the new model's
		// UI.
		for (Control child : modelParameterContainer.getChildren()) {
			child.dispose();
		}
		pramertersUIFactory.createUI(model, modelParameterContainer);
		createMaterialUI();
		// the handle group only exists when the facade has a door handle
		if (grpPoigne != null) {
			grpPoigne.setVisible(model.isKnobbed());
		}
		// Deep relayout recomputes the nested containers, and "resize" lets listeners resize the
		// enclosing window.
		layout(true, true);
		pcs.firePropertyChange("resize", null, null);
	}
	
	private void createMaterialUI() {		
		for (Control child : materialUIContainer.getChildren()) {
			child.dispose();
		}
		// Actions tied to the disposed widgets are dropped so update() never runs them.
		updateAction.clear();
		
		if (model != null) {
			for (ModelPart part : model.getParts()) {
				Group mtlGrp = new Group(materialUIContainer, SWT.NONE);
				mtlGrp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				mtlGrp.setText(part.getName());
				String ref = part.getMaterialRef();
				// The part's material reference picks the UI: "Inherited" edits the piece's own
				// material, "Vitre" edits the definition's glass material type, and any other
				// value shows the reference text with a material composite and a Libre checkbox.
				if(ref.equals("Inherited")) {
					mtlGrp.setLayout(new GridLayout(1, false));
					PieceMaterialConfig mtlConfig = new PieceMaterialConfig(mtlGrp, SWT.NONE, facade);
					mtlConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1 ,1));
					updateAction.add(() -> mtlConfig.apply());
				}else if (ref.equals("Vitre")) {
					MechanicDesignElment elementDesign = facade.getMechanicDesignElementDefinition();
					MaterialTypeInstance vitrMtlType = elementDesign.getVitreMaterialType();
					mtlGrp.setLayout(new GridLayout(2, false));
					vitreMaterialType = new LazyMaterialInstanceTypeComposite(mtlGrp, vitrMtlType);
					vitreMaterialType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					btnLibre_2 = new Button(mtlGrp, SWT.CHECK);
					btnLibre_2.setText("Libre");
					btnLibre_2.setSelection(elementDesign.isVitreMaterialTypeFree());
					
					// The lambda reads the fields btnLibre_2 and vitreMaterialType when it runs,
					// not when it is queued.
					updateAction.add(() -> {
						elementDesign.setVitreMaterialTypeFree(btnLibre_2.getSelection());
						vitreMaterialType.apply();
					});
				} else{
					mtlGrp.setLayout(new GridLayout(3, false));
					Label lbl = new Label(mtlGrp, SWT.NONE);
					lbl.setText(part.getMaterialRef());
					new MaterialTypeInstanceComposite(mtlGrp, SWT.NONE);
					Button btn = new Button(mtlGrp, SWT.CHECK);
					btn.setText("Libre");

				}
			}
			materialUIContainer.layout(true, true);
		}
	}

	private void bind() {
		Optional<ParametricModel> selection = null;
		if (model != null) {
			// An existing model is reselected by its ID; without one the entry named "Simple" is
			// the default, and if neither is found the combo stays unselected.
			selection = modelServcie.findModelById(model.getId());
		} else{
			selection = modelServcie.findModelByName("Simple");
		}
		if (selection.isPresent()) {
			typeCombo.setSelection(new StructuredSelection(selection.get()));
		}
		
		// Sets the field and the combo's enabled state from the stored facade-type-free flag.
		setFreeMaterialType(facade.getMechanicDesignElementDefinition().isFacadeTypeFree());
	}

	@Override
	public void update() {
		if(model != null) {
			// The current model is stored under the facade ID before the part actions run.
			element.addFacadeConfiguration(facade.getID(), model);
		}
		for (Runnable action : updateAction) {
			action.run();		
		}
		
		facade.getMechanicDesignElementDefinition().setFacadeTypeFree(freeMaterialType);
		TypeDefElement facadeType = facade.getMechanicDesignElementDefinition().getFacadeType();
		// The type is written only when free mode is on, a type is set, and the stored type is
		// null or differs by equals().
		if(freeMaterialType && type != null && ( facadeType == null || !facade.getMechanicDesignElementDefinition().getFacadeType().equals(type)) ) {
			facade.getMechanicDesignElementDefinition().setFacadeType(type);
		}		
		if (handle != null) {
			// handleConfigurer is created in createControl exactly when handle is non-null, so
			// this guard covers it.
			handleConfigurer.updateDoorHandle();
		}
	}
	
	private void setFreeMaterialType(boolean isFree) {
		this.freeMaterialType = isFree;
		combo_PorteType.setEnabled(isFree);
	}
	
	/**
	 * Listeners receive the "resize" events fired after a model change.
	 */
	public void registerPropertyChnageListener(PropertyChangeListener listener) {		
		pcs.addPropertyChangeListener(listener);
	}

}
