/*
 * Builds a configuration panel for one GeometryObject: a read-only category combo on top, a
 * GeometricObjectSettingComposite in the middle, and Annuler and Modifier buttons at the bottom.
 * Choosing a category asks the injected material service for that category's materials, sorts them
 * by name and hands them to the setting composite. bind pushes the object's stored category and
 * the object itself into the widgets. It runs at the end of construction and again whenever
 * setGeometryObject swaps the object. Both buttons forward to the owning
 * GeometricObjectConfigWindow, and Modifier first applies the composite's edits.
 */
package dressing.ui.util;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.project.GeometricObjectSettingComposite;

import melrorio.object3d.GeometryObject;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite reprenant le comportement de {@link GeometricObjectSettingComposite} auquel on ajoute le comportement
 * specifique a une fenetre de configuration (choix de la nature des materiaux, boutons Annuler / Modifier).
 */
public class GeometryObjectSettingWindowComposite extends Composite
{
	private GeometryObject geometryObject;
	private GeometricObjectConfigWindow window;
	private GeometricObjectSettingComposite settingComposite;
	private ComboViewer cmbVierwerCategory;
	private IPbrMaterialService materialService;
	/**
	* Initialise une instance de <code>GeometryObjectSettingWindowComposite</code>
	*/
	public GeometryObjectSettingWindowComposite(Composite parent, GeometricObjectConfigWindow geometricObjectConfigWindow, GeometryObject geometry)
	{
		super(parent, SWT.NONE);
		// Fills materialService by field name. It has to run before the setting composite is built
		// and before bind selects a category, because both of those reach the service.
		OSGIUtilities.getInstance().injetcService(this, "materialService");
		window = geometricObjectConfigWindow;
		geometryObject = geometry;
		setLayout(new GridLayout(1, false));

		Composite compTop = new Composite(this, SWT.NONE);
		compTop.setLayout(new GridLayout(2, false));
		compTop.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label lblNature = new Label(compTop, SWT.NONE);
		lblNature.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNature.setText("Nature: ");

		cmbVierwerCategory = new ComboViewer(compTop, SWT.READ_ONLY);
		Combo combo = cmbVierwerCategory.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		

		//Categories proposees dans le cmbViewer : sol, marbre et plafond
		SceneTexture.CATEGORY[] cats = new SceneTexture.CATEGORY[] 
				{
					SceneTexture.CATEGORY.FLOOR, 
					SceneTexture.CATEGORY.MARBLE, 
					SceneTexture.CATEGORY.CEILING
				};

		cmbVierwerCategory.setContentProvider(ArrayContentProvider.getInstance());
		cmbVierwerCategory.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				if(element instanceof SceneTexture.CATEGORY)
					return ((SceneTexture.CATEGORY)element).getDisplayName();
				return super.getText(element);
			}
		});
		cmbVierwerCategory.addSelectionChangedListener(new ISelectionChangedListener()
		{


			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				SceneTexture.CATEGORY cat =  (SceneTexture.CATEGORY)cmbVierwerCategory.getStructuredSelection().getFirstElement();
				// The sort works on a fresh copy, never on the collection the service returned.
				List<PbrMaterial> materials = new ArrayList<>(materialService.getMaterialsByCategory(cat));
				materials.sort(new Comparator<PbrMaterial>(){

					@Override
					public int compare(PbrMaterial o1, PbrMaterial o2)
					{
						return o1.getName().compareTo(o2.getName());
					}
				});
				// settingComposite is only assigned further down in the constructor. This works
				// because the first selection change comes from bind, which runs after the
				// composite exists.
				settingComposite.setMaterialsList(materials);								 
			}
		});
		// The input is the three-category array above; nothing is selected until bind runs.
		cmbVierwerCategory.setInput(cats);

		Composite compCenter = new Composite(this, SWT.NONE);
		compCenter.setLayout(new GridLayout(1, false));
		compCenter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The composite starts with every material from the service, and bind's category selection
		// then narrows that list.
		settingComposite = new GeometricObjectSettingComposite(compCenter, SWT.NONE, geometryObject, materialService.getAll());
		settingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 0, 0));

		Composite compBottom = new Composite(this, SWT.NONE);
		compBottom.setLayout(new GridLayout(2, false));
		compBottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Button btnAnnuler = new Button(compBottom, SWT.NONE);
		btnAnnuler.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				cancel();
			}
		});
		btnAnnuler.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnAnnuler.setText("Annuler");

		Button btnModifier = new Button(compBottom, SWT.NONE);
		btnModifier.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				updateGeometry();
			}
		});
		btnModifier.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnModifier.setText("Modifier");
		// bind must stay after settingComposite is created, since selecting a category fires the
		// listener that fills the composite's material list.
		bind();

		pack();
	}
	private void bind()
	{
		Object userData = geometryObject.getUserData();
		// userData is read as a category constant name, so "FLOOR" gives FLOOR. Without user data
		// MARBLE is used, and a string naming no constant makes valueOf throw
		// IllegalArgumentException.
		SceneTexture.CATEGORY cat = userData != null ? SceneTexture.CATEGORY.valueOf((String) userData)
				: SceneTexture.CATEGORY.MARBLE;
		cmbVierwerCategory.setSelection(new StructuredSelection(cat));
		settingComposite.setWorldObject(geometryObject);
	}
	protected void updateGeometry()
	{
		// The composite's edits reach the object before the window is told to update it.
		settingComposite.apply();
		window.updateObject();
	}
	protected void cancel()
	{
		window.cancel();	 
	}
	public GeometryObject getGeometryObject()
	{
		return geometryObject;
	}
	public void setGeometryObject(GeometryObject geometryObject)
	{
		this.geometryObject = geometryObject;
		// Rebinding reselects the new object's category and reloads the composite with that
		// object.
		bind();
	}

	public ComboViewer getCmbVierwerCategory()
	{
		return cmbVierwerCategory;
	}
}
