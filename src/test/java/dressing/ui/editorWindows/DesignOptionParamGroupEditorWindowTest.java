/*
 * Tests DesignOptionParamGroupEditorWindow in two ways. The first opens it without blocking on an
 * option group that has no name, presses Valider by sending a selection event, and expects the
 * window to stay open with an error label. The second gives a design a primary and a secondary
 * option group and calls verifyOpionsParamsAccessoires. It expects a sub-accessory whose depth
 * matches the injected parameter to stay where it is and not be added to the shared accessory
 * library.
 */
package dressing.ui.editorWindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import dressing.config.persistence.ResourceManagers;
import param.Accessoire;
import param.MechanicDesign;
import param.Option;
import param.OptionGroup;
import param.ParamFactory;
import reporting.KitchenFixture;

/**
 * The option group editor (EditorWindow) refuses Valider while the group has no name, and says why; verifying the
 * accessories adds to the library only the sub-accessories it creates.
 */
class DesignOptionParamGroupEditorWindowTest {

	/**
	 * Searches depth first for the first control that is an instance of the type and has exactly
	 * the given text. Any match that is not a Label is read as a Button, so the type must be one
	 * of those two. Returns null when nothing matches.
	 */
	private static Control find(Composite parent, Class<?> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && text.equals(child instanceof Label l ? l.getText() : ((Button) child).getText()))
				return child;
			if (child instanceof Composite c) {
				Control found = find(c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void refusesAnEmptyName() {
		// the workbench runs the windows inside the display's default data binding realm
		org.eclipse.core.databinding.observable.Realm.runWithDefault(
				org.eclipse.jface.databinding.swt.DisplayRealm.getRealm(Display.getDefault()), this::openWithEmptyName);
	}

	private void openWithEmptyName() {
		// The editor's shell is a child of this parent, so disposing the parent in finally also
		// closes the editor.
		Shell parent = new Shell(Display.getDefault());
		try {
			MechanicDesign design = ParamFactory.eINSTANCE.createMechanicDesign();
			design.setAccessoires(ParamFactory.eINSTANCE.createAccessoireInstanceGroup());
			OptionGroup group = ParamFactory.eINSTANCE.createOptionGroup();
			design.getOptionsParams().add(group);
			DesignOptionParamGroupEditorWindow window = new DesignOptionParamGroupEditorWindow(parent, 3, group);
			// Without blocking, open returns at once, so the test can press buttons and inspect
			// the shell while it is open.
			window.setBlockOnOpen(false);
			window.open();
			Shell shell = window.getShell();
			((Button) find(shell, Button.class, "Valider")).notifyListeners(SWT.Selection, null);
			// A shell that is still open means Valider refused to close the window.
			assertFalse(shell.isDisposed());
			assertNotNull(find(shell, Label.class, "Le nom est obligatoire"));
		} finally {
			parent.dispose();
		}
	}

	@Test
	void subAccessoryOfTheDepthThatExistsIsNotAddedToTheLibraryAgain() {
		ParamFactory f = ParamFactory.eINSTANCE;
		ResourceManagers manager = ResourceManagers.getIntance();
		// The application and its accessory group are created only if missing, because the
		// ResourceManagers singleton is shared with other tests.
		if (manager.getApplication() == null)
			manager.setApplication(f.createApplication());
		if (manager.getApplication().getAccesoires() == null)
			manager.getApplication().setAccesoires(f.createAccessoireGroup());
		MechanicDesign design = f.createMechanicDesign();
		OptionGroup primary = f.createOptionGroup(), secondary = f.createOptionGroup();
		primary.setPrimaryOption(true);
		secondary.setSecondaryOption(true);
		// Both groups get an article instance and are added to the same design, so verification
		// started from primary can also see secondary's options.
		for (OptionGroup group : List.of(primary, secondary)) {
			group.setArticleInstance(f.createAccessoireInstance());
			design.getOptionsParams().add(group);
		}
		Accessoire profile = f.createAccessoire(), deep = f.createAccessoire();
		// The sub-accessory's depth of 500 matches the profile.p = 500 that the secondary option
		// injects.
		deep.setDepth(500);
		profile.getSubAccessoires().add(deep);
		Option primaryOption = f.createOption(), secondaryOption = f.createOption();
		primaryOption.setArticle(profile);
		primary.getOptions().add(primaryOption);
		secondaryOption.setInjectedPublicParam(f.createPublicParamGroup());
		secondaryOption.getInjectedPublicParam().getMechanicpublicparam().add(KitchenFixture.param("profile.p", "500"));
		secondary.getOptions().add(secondaryOption);

		// The window is never opened and has no parent shell; only the verification runs.
		new DesignOptionParamGroupEditorWindow(null, 3, primary).verifyOpionsParamsAccessoires();

		// The profile's sub-accessory list still holds exactly the original deep accessory.
		assertEquals(List.of(deep), profile.getSubAccessoires());
		assertFalse(manager.getAccessoireGroup().getAccessoires().contains(deep));
	}
}
