/*
 * Wizard page that turns a drawn compound shape into an LED strip. The constructor puts the LED
 * material on the shape's border and wraps the shape in a Led object. The settings composite edits
 * that object, and onHide places it in the scene. The Finish state follows the composite's
 * validity. The page has no next page and goes back to the wizard's starting page.
 */
package dressing.ui.project;

import dressing.ui.shapedrawer.FinalPage;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.Led;
import melrorio.scenes.Scene;
import melrorio.shaders.PbrMaterial;

import geometry.CompoundObject;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class LedWizardPage extends WizardPage implements FinalPage {

	private LedSettingComposite composite;
	private Led ledObject;
	private CompoundObject geometry;
	private Scene scene;

	public LedWizardPage(CompoundObject geometry, Scene scene) {
		super("Bande lumineuse Led");
		this.scene = scene;
		this.geometry = geometry;
		createNewLed();
	}

	private void createNewLed() {
		try {
			// The material goes on the border before the Led is built from the same geometry.
			PbrMaterial material = AssetsTextures.getInstance().getMaterial("Led").cpy();
			geometry.getBorder().setMaterial(material);
			ledObject = new Led(geometry);
		} catch (Exception e) {
			System.err.println("failed to create new plinth");
			e.printStackTrace();
		}

	}

	@Override
	public void createControl(Composite parent) {
		composite = new LedSettingComposite(parent, SWT.CENTER, ledObject, null, false);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setParent(parent);
		// Each change in the composite makes the container ask isPageComplete again, enabling or
		// disabling Finish.
		composite.addListener(e -> getWizard().getContainer().updateButtons());
		setControl(composite);
	}

	public void onHide() {
		scene.addActor(ledObject, true);
	}

	@Override
	public IWizardPage getNextPage() {
		return null;
	}

	@Override
	public IWizardPage getPreviousPage() {
		if (getWizard() == null) {
			return null;
		}
		return getWizard().getStartingPage();
	}

	@Override
	public boolean isPageComplete() {
		return composite.hasValidInput();
	}
}
