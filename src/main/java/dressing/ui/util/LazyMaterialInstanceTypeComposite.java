/*
 * Lets the user edit a material instance's finish, texture and color without touching the instance
 * until apply() is called. bind() takes an EMF copy of the instance and loads the widgets from it.
 * Every widget listener writes only into that copy. apply() copies the edited fields back onto the
 * referenced instance. A StackLayout shows either the texture picker or the color picker,
 * following two radio buttons that also set the copy's color flag.
 */
package dressing.ui.util;

import com.badlogic.gdx.math.Vector3;

import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.emf.MechanicdesignLibrary.ModelEMFLabelProvider;
import dressing.ui.engine3d.SceneTexture;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.emf.ecore.util.EcoreUtil;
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
import param.MaterialTypeInstance;
import param.Vertice3;
import param.impl.MaterialTypeImpl;

/**
* Swt composite permettant la saisie dans une version allegee de l'interface des parametres de type material :
* <ul>
* <li>Choix du materiau</li>
* <li>Choix de la texture ou bien d'une couleur</li>
* </ul>
*/
public class LazyMaterialInstanceTypeComposite extends Composite
{
	/**
	 * The referenced instance that apply() writes into; bind() also reads its material and texture
	 * to preselect the combos.
	 */
	private MaterialTypeInstance mtlTypeInstance;
	private MaterialTypeInstance tmpMaterial; // matérial TEMPORAIRE à utiliser dans le composite à la place du materiel référencé directement .
	private ComboViewer cvFinish;
	private Button btnTexture;
	private Button btnColor;
	private Composite dynamicFinishContainer;
	private TableComboViewer tcvTexture;
	private ColorComposite grpColor;

	/**
	 * Construction ends with bind() on mtl, so the widgets are filled before the constructor
	 * returns.
	 */
	public LazyMaterialInstanceTypeComposite(Composite parent, MaterialTypeInstance mtl)
	{
		super(parent, SWT.NONE);
		mtlTypeInstance = mtl;
		createControl();
	}
	public void createControl()
	{
		// Six columns fill one row: label, finish combo, texture radio, color radio, stacked
		// finish container and a trailing empty label.
		this.setLayout(new GridLayout(6, false));

		Label lblFinition = new Label(this, SWT.NONE);
		lblFinition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblFinition.setText("Finition");

		cvFinish = new ComboViewer(this, SWT.NONE);
		Combo combo = cvFinish.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		cvFinish.setContentProvider(ArrayContentProvider.getInstance());
		cvFinish.setLabelProvider(ModelEMFLabelProvider.getInstance());
		cvFinish.setInput(ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes());
		// Choosing a finish changes only the copy; the referenced instance sees it only after
		// apply().
		cvFinish.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				MaterialTypeImpl designMtl = (MaterialTypeImpl)cvFinish.getStructuredSelection().getFirstElement();
				tmpMaterial.setMaterial(designMtl);
			}
		});

		btnTexture = new Button(this, SWT.RADIO);
		btnTexture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnTexture.setText("Texture");

		// The texture radio passes false and the color radio passes true to
		// onFinishTypeModeChange.
		btnTexture.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				onFinishTypeModeChange(false);
			}
		});

		btnColor = new Button(this, SWT.RADIO);
		btnColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnColor.setText("Couleur");

		btnColor.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				onFinishTypeModeChange(true);
			}
		});

		//Composite contenant le composite texture ou le composite color
		dynamicFinishContainer = new Composite(this, SWT.NONE);
		dynamicFinishContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// StackLayout shows one child at a time; onFinishTypeModeChange picks which one by setting
		// topControl.
		dynamicFinishContainer.setLayout(new StackLayout());

		//deux composites container pour texture et couleur
		Composite textureComposite = new Composite(dynamicFinishContainer, SWT.NONE);
		textureComposite.setLayout(new GridLayout());

		Composite colorComposite = new Composite(dynamicFinishContainer, SWT.NONE);
		colorComposite.setLayout(new GridLayout());

		//elements composite texture
		ArrayList<SceneTexture> elementsTexture = ModelProvider.getTextures(SceneTexture.CATEGORY.ELEMENT);

		tcvTexture = new TableComboViewer(textureComposite, SWT.NONE);
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setInput(elementsTexture);
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Stores the path of the chosen texture in the copy, not the texture object itself.
		tcvTexture.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				final SceneTexture albedo = (SceneTexture)tcvTexture.getStructuredSelection().getFirstElement();
				tmpMaterial.setTexture(albedo.getPath());
			}
		});

		//elements composite couleur
		grpColor = new ColorComposite(colorComposite, SWT.NONE);
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpColor.getBtncolorChooser().setEnabled(true);
		grpColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		//cellule vide completant la ligne de la grille
		new Label(this, SWT.NONE);
		// Each color change is read back as an EMF Vertice3 and stored in the copy.
		grpColor.addColorListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				Vertice3 color = grpColor.getEmfColor();
				tmpMaterial.setColor(color);
			}
		});

		// Runs last because bind() sets selections on viewers and buttons that must already exist.
		bind(mtlTypeInstance);
	}

	public void onFinishTypeModeChange(boolean isColor)
	{
		StackLayout layout = (StackLayout)dynamicFinishContainer.getLayout();
		// topControl must be a direct child of the stacked container, so the parent of each picker
		// is used rather than the picker itself; layout() is then needed for the switch to show.
		layout.topControl = isColor? grpColor.getParent(): tcvTexture.getTableCombo().getParent();
		dynamicFinishContainer.layout();

		// The copy is null before the first bind(), so a mode switch then changes only the visible
		// panel.
		if(tmpMaterial != null)
			tmpMaterial.setIsColor(isColor);
	}

	public void bind(MaterialTypeInstance material)
	{
		// The copy is made before the selections below, so any selection listener they trigger
		// writes into this new copy and not the previous one.
		tmpMaterial = EcoreUtil.copy(material);

		//selection combo materiau
		MaterialType baseFinish = mtlTypeInstance.getMaterial();
		cvFinish.setSelection(new StructuredSelection(baseFinish));

		//selection composite texture
		String albedoMapName = mtlTypeInstance.getTexture();
		// With no texture name, the texture combo keeps whatever selection it already had.
		if(albedoMapName != null)
		{
			SceneTexture albedoMap = ModelProvider.getSceneTexture(albedoMapName);
			tcvTexture.setSelection(new StructuredSelection(albedoMap));
		}

		//bind couleur
		Vertice3 color = tmpMaterial.getColor();
		// The color's R, G and B become the vector's x, y and z for the color widget.
		grpColor.setColor(new Vector3(color.getR(), color.getG(), color.getB()));

		//bind activation couleur
		boolean isColor = tmpMaterial.isIsColor();
		// The radio states are set directly and onFinishTypeModeChange is called by hand, since
		// SWT's programmatic setSelection does not fire the buttons' selection listeners.
		btnColor.setSelection(isColor);
		btnTexture.setSelection(!isColor);
		onFinishTypeModeChange(isColor);
	}

	public void apply()
	{
		// Writes back exactly the four fields the composite edits: material, color, color mode and
		// texture.
		mtlTypeInstance.setMaterial(tmpMaterial.getMaterial());
		mtlTypeInstance.setColor(tmpMaterial.getColor());
		mtlTypeInstance.setIsColor(tmpMaterial.isIsColor());
		mtlTypeInstance.setTexture(tmpMaterial.getTexture());
	}
	public MaterialTypeInstance getMtlTypeInstance()
	{
		return mtlTypeInstance;
	}
	public void setMtlTypeInstance(MaterialTypeInstance mtlTypeInstance)
	{
		this.mtlTypeInstance = mtlTypeInstance;
		// Rebinding replaces the copy, so any edits not yet applied are dropped.
		bind(mtlTypeInstance);
	}
}
