/*
 * Lets the user choose a finish for a PbrMaterial: a material type from a combo, then either a
 * texture or a plain colour, picked with two radio buttons that swap a stacked panel. Widget
 * listeners feed each pick into setMtlType, setAlbedo or setAlbedoMap, which store it and notify
 * listeners registered through addListener. The material itself is untouched until apply() copies
 * the stored picks into it. The constructor builds the widgets and then calls bind(), which loads
 * the material's current state into them, and setMaterial repeats that binding for a new material.
 */
package com.gardaria.zaldalix.ui.components;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFLabelProvider;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.ColorComposite;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import param.MaterialType;
import param.impl.MaterialTypeImpl;

/**
 * Utils composite for finish configuration (color or texture)
 *
 */
public class FinishConfigComposite extends Composite {
	
	/**
	 * Material written by apply(); while it is null, bind() returns at once and leaves every
	 * control unset.
	 */
	private PbrMaterial material;
	private MaterialType mtlType;
	/**
	 * True when colour mode is active; it decides whether hasValidInput checks albedo or albedoMap
	 * and which one apply() writes.
	 */
	protected boolean isColor;
	protected Vector3 albedo;
	private SceneTexture albedoMap;
	
	// Controls
	private ComboViewer cvFinish;
	private Button btnTexture;
	private Button btnColor;
	private Composite dynamicFinishContainer;
	private TableComboViewer tcvTexture;
	private ColorComposite grpColor;

	/**
	 * Notifies listeners added through addListener whenever a finish, colour or texture pick is
	 * stored.
	 */
	private PropertyChangeSupport pcs;
	/**
	 * Create the composite.
	 * @param parent
	 */
	public FinishConfigComposite(Composite parent) {
		// Starts from a new default PbrMaterial instead of null, so bind() has a material to read.
		this(parent, new PbrMaterial());
	}
	
	public FinishConfigComposite(Composite parent, PbrMaterial mtl) {
		super(parent, SWT.NONE);
		this.material = mtl;
		pcs = new PropertyChangeSupport(this);
		// createControl must run first because bind(), called at its end, reads and sets the
		// viewers it creates.
		createControl(parent);
	}
	
	void createControl(Composite parent) {
		this.setLayout(new GridLayout(1, false));
		
		Composite finishContainer = new Composite(this, SWT.NONE);
		finishContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		finishContainer.setLayout(new GridLayout(6, false));
		
		Label lblFinition = new Label(finishContainer, SWT.NONE);
		lblFinition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblFinition.setText("Finition");
		
		cvFinish = new ComboViewer(finishContainer, SWT.NONE);
		Combo combo = cvFinish.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cvFinish.setContentProvider(ArrayContentProvider.getInstance());
		cvFinish.setLabelProvider(ModelEMFLabelProvider.getInstance());
		// The combo lists the same material-type list that bind() searches by name, so a bound
		// selection is one of the combo's own elements.
		cvFinish.setInput(ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes());
		cvFinish.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The element is stored as the current finish whether the change came from the
				// user or from bind(), since a JFace viewer's setSelection also notifies its
				// selection listeners.
				MaterialTypeImpl selection = (MaterialTypeImpl) cvFinish.getStructuredSelection().getFirstElement();
				setMtlType(selection);
			}
		});
		
		btnTexture = new Button(finishContainer, SWT.RADIO);
		btnTexture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnTexture.setText("Texture");
		btnTexture.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A mode change only sets the flag and swaps the panel; it fires no property
				// change, so listeners learn of it only at the next pick.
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
		
		dynamicFinishContainer = new Composite(finishContainer, SWT.NONE);
		dynamicFinishContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The two child composites below are stacked, and onFinishTypeModeChange picks which one
		// is on top.
		StackLayout layout = new StackLayout();
		dynamicFinishContainer.setLayout(layout);
		
		Composite textureComposite = new Composite(dynamicFinishContainer, SWT.NONE);
		textureComposite.setLayout(new GridLayout());
		
		Composite colorComposite = new Composite(dynamicFinishContainer, SWT.NONE);
		colorComposite.setLayout(new GridLayout());
		
		ArrayList<SceneTexture> elementsTexture = ModelProvider.getTextures(SceneTexture.CATEGORY.ELEMENT);
		
		tcvTexture = new TableComboViewer(textureComposite, SWT.NONE);
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setInput(elementsTexture);
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				SceneTexture selection = (SceneTexture) tcvTexture.getStructuredSelection().getFirstElement();
				setAlbedoMap(selection);
			}
		});
		
		grpColor = new ColorComposite(colorComposite, SWT.NONE);
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpColor.getBtncolorChooser().setEnabled(true);
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpColor.addColorListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Color color = grpColor.getGDXColor();
				// Only the RGB channels are kept; the chooser's alpha is dropped.
				Vector3 selection = new Vector3(color.r, color.g, color.b);
				setAlbedo(selection);
			}
		});
		
		this.bind();
	}
	
	/**
	 * Pushes the material's state into the controls: the finish whose name equals the material's
	 * name, its albedo colour, and texture mode when it has an albedo map path, colour mode
	 * otherwise. Selecting in the finish and texture viewers goes through their listeners, so
	 * mtlType and albedoMap are set as a side effect, while albedo is assigned directly.
	 */
	public void bind() {
		if(material == null) return;
		
		// Bind material Type
		EList<MaterialType> finishs = ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes();
		Optional<MaterialType> finish = finishs.stream().filter(mtl -> mtl.getName().equals(material.getName())).findFirst();
		// If no type has a matching name, the combo is left as it was and mtlType keeps its
		// previous value, null on the first bind, so hasValidInput stays false until the user
		// picks one.
		if(finish.isPresent()) cvFinish.setSelection(new StructuredSelection(finish.get()));
		
		// Bind pbr material
		grpColor.setColor(material.getAlbedo());
		albedo = material.getAlbedo();
		String albedoTexturePath = material.getAlbedoMapPath();
		if(albedoTexturePath != null)  {
			SceneTexture selection = ModelProvider.getTexture(albedoTexturePath);
			tcvTexture.setSelection(new StructuredSelection(selection));
			btnTexture.setSelection(true);
			isColor = false;
		} else {
			btnColor.setSelection(true);
			isColor = true;
		}
		// The panel has to be switched here because setting a radio button programmatically does
		// not fire its selection listener.
		this.onFinishTypeModeChange(isColor);
	}
	
	/**
	 * The parameter, not the field, picks the panel; the top control is the parent composite of
	 * either the colour group or the texture combo. layout() is needed for the StackLayout to show
	 * the new top control.
	 */
	public void onFinishTypeModeChange(boolean isColor) {
		StackLayout layout = (StackLayout) dynamicFinishContainer.getLayout();
		layout.topControl = isColor ? grpColor.getParent() : tcvTexture.getTableCombo().getParent();
		dynamicFinishContainer.layout();
	}
	
	/**
	 * Writes the stored picks into the material and returns that same object. The type is applied
	 * first so the colour or texture that follows overrides it. In colour mode every texture
	 * reference, including the Diffuse texture attribute, is removed so the plain albedo shows; in
	 * texture mode only the map path is set and albedo is left as it is. Call only after
	 * hasValidInput() returns true, since mtlType and the pick for the active mode are both used.
	 */
	public PbrMaterial apply() {
		material.setFromMaterialType(mtlType);
		if(isColor) {
			material.setAlbedo(albedo);
			material.setAlbedoMapPath(null);
			material.setAlbedoMap(null);
			material.remove(TextureAttribute.Diffuse);
		}
		else material.setAlbedoMapPath(albedoMap.getPath());
		return material;
	}
	
	/**
	 * True only when a finish type is chosen and the active mode has its pick, an albedo in colour
	 * mode or a texture in texture mode; the other mode's value is ignored.
	 */
	public boolean hasValidInput() {
		if(mtlType == null)
			return false;
		if(isColor) {
			if(albedo == null)
				return false;
			else
				return true;
		} else {
			if(albedoMap == null)
				return false;
			else
				return true;
		}
	}

	public void addListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	private void clearListeners() {
		// Listeners are removed while walking a copied array, so the support's own list is not
		// changed during the walk.
		Arrays.asList(pcs.getPropertyChangeListeners()).forEach(l -> pcs.removePropertyChangeListener(l));
	}

	public PbrMaterial getMaterial() {
		return material;
	}

	public void setMaterial(PbrMaterial material) {
		this.material = material;
		// Rebinding makes the controls show the new material at once.
		bind();
	}

	public MaterialType getMtlType() {
		return mtlType;
	}

	public void setMtlType(MaterialType mtlType) {
		this.mtlType = mtlType;
		// Passing null as the old value makes the event fire on every call, even when the same
		// type is chosen again.
		pcs.firePropertyChange("mtlType", null, this.mtlType);
	}

	public Vector3 getAlbedo() {
		return albedo;
	}

	public void setAlbedo(Vector3 albedo) {
		// A colour equal to the current one within libGDX's epsilon is ignored, so repeated
		// chooser events raise no notification.
		if(!albedo.epsilonEquals(this.albedo)) {
			this.albedo = albedo;
			pcs.firePropertyChange("albedo", null, this.albedo);
		}
	}

	public SceneTexture getAlbedoMap() {
		return albedoMap;
	}
	
	public void setAlbedoMap(SceneTexture albedoMap) {
		// Only a different texture is stored and announced; the null old value means a real change
		// always fires.
		if(!albedoMap.equals(this.albedoMap)) {
			this.albedoMap = albedoMap;
			pcs.firePropertyChange("albedoMap", null, this.albedoMap);
		}
	}
	
	@Override
	public void dispose() {
		// Listeners are cleared once the widget is disposed, so none stays attached to this
		// instance.
		super.dispose();
		this.clearListeners();
	}

}
