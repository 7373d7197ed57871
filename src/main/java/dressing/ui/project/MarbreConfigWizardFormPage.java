/*
 * Wizard page that sets up a worktop slab from a drawn compound shape. The constructor wraps the
 * shape in a GeometryObject and gives it the scene's marble material, marble thickness and height,
 * then listens to it for property changes. The settings composite lists the marble-category
 * materials from the injected material service. Changes in either the object or the composite
 * refresh the wizard buttons. onHide applies the composite, detaches the listener and adds the
 * object to the scene. With a null shape no object is built and navigation uses the wizard's
 * default page order.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.LibraryInfo;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.shapedrawer.FinalPage;

import melrorio.object3d.GeometryObject;
import melrorio.scenes.Scene;
import melrorio.scenes.ScenePreferences;

import geometry.CompoundObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MarbreConfigWizardFormPage extends WizardPage implements PropertyChangeListener, FinalPage {

	private GeometricObjectSettingComposite composite;
	private String description;
	private GeometryObject worldobject;
	private Scene scene;
	private IPbrMaterialService materialService;

	public GeometricObjectSettingComposite getComposite() {
		return composite;
	}

	public void setComposite(GeometricObjectSettingComposite composite) {
		this.composite = composite;
	}

	protected MarbreConfigWizardFormPage(String title, CompoundObject geometry, Scene scene) {
		super("");
		// Fills materialService by field name; createControl relies on it being set here.
		OSGIUtilities.getInstance().injetcService(this, "materialService");
		setTitle("Créer un Plan de Travail");
		if (geometry != null) {
			this.scene = scene;
			this.worldobject = new GeometryObject(geometry);
			ScenePreferences pref = scene.getPreferences();
			geometry.getBorder().setMaterial(scene.getPreferences().getMarbleMtl());
			float thickness = pref.getMarbleThickness();
			worldobject.getRealWorldDimension().y = thickness;
			// Height is the cabinet height plus plinth height plus half the slab thickness,
			// putting the slab's centre there. Example: 0.9 + 0.1 + 0.04 / 2 = 1.02.
			float elevation = LibraryInfo.getInstance().getBaseCabinetDefaultHeight();
			elevation += pref.getPlinthHeight();
			elevation += thickness / 2;
			worldobject.getRealWorldPosition().y = elevation;
			worldobject.addPropertyChangeListener(this);
			worldobject.setUserData("MARBLE");
		}

	}

	@Override
	public void createControl(Composite parent) {
		composite = new GeometricObjectSettingComposite(parent, SWT.CENTER,
				worldobject, materialService.getMaterialsByCategory(SceneTexture.CATEGORY.MARBLE));
		composite.addPropertyChangeListener(event -> getWizard().getContainer().updateButtons());
		setControl(composite);
	}

	public void clearlistners() {
		if (worldobject != null) {
			worldobject.removePropertyChangeListener(this);
		}
	}

	@Override
	public boolean isPageComplete() {
		return composite.hasValidInput();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the page on screen updates its completion state and the container buttons.
		if (isCurrentPage() && this != null) {
			setPageComplete(isPageComplete());
			if (getWizard().getContainer() != null) {
				getContainer().updateButtons();
			}
		}
	}

	public void onHide() {
		// The listener is removed only after apply(), so any property changes apply() fires still
		// reach propertyChange.
		composite.apply();
		clearlistners();
		if (worldobject != null)
			scene.addActor(worldobject, true);
	}

	@Override
	public IWizardPage getNextPage() {
		// Without geometry the page follows the wizard's normal order; with geometry it is the
		// last page.
		if (worldobject == null) {
			return super.getNextPage();
		}
		return null;
	}

	@Override
	public IWizardPage getPreviousPage() {
		// With geometry, Back always returns to the wizard's starting page.
		if (worldobject == null) {
			return super.getPreviousPage();
		}
		return getWizard().getStartingPage();
	}
}
