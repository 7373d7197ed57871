/*
 * Supplies cell text showing where a design object's matching kitchen element sits in the current
 * scene, as X/Y/Z coordinates with two decimals in a small italic font. getStyledText gets the
 * scene through getProjectService, finds the element by the object's ID and formats its real-world
 * position. Any missing step (wrong element kind, no scene, no matching element) yields a
 * single-space label.
 */
package dressing.ui.modelprovders;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Usinage;

import melrorio.object3d.KitchenElement;

import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.e4.core.di.extensions.Service;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

public class PositionLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	@Inject
	@Service
	private IProjectService projectService;
	/**
	 * Fonts built in applyStyles are created through this manager, not allocated directly.
	 */
	private final LocalResourceManager resManager = new LocalResourceManager(JFaceResources.getResources());

	@Override
	public StyledString getStyledText(Object element) {
		// Anything that is not a DesignObject3D, and Piece2D or Usinage elements, get a blank cell
		// rather than a position.
		if (element == null || !(element instanceof DesignObject3D) || (element instanceof Piece2D) || (element instanceof Usinage)) {
			return new StyledString(" ");
		}

		var piece = (DesignObject3D) element;

		var currentScene = getProjectService().getCurrentScene();
		if (!currentScene.isPresent()) {
			return new StyledString(" ");
		}

		// Lookup is by the design object's ID, so an object with no counterpart in the scene shows
		// blank.
		Optional<KitchenElement> kitchenElement = currentScene.get().findElementbyDesignID(piece.getID());

		if (!kitchenElement.isPresent()) {
			return new StyledString(" ");
		}

		Vector3 position = kitchenElement.get().getRealWorldPosition();

		// For example, a position of (1.234, 0, 2.5) becomes "X: 1.23, Y: 0.00, Z: 2.50", with the
		// decimal separator taken from the default locale.
		String value = String.format("X: %.2f, Y: %.2f, Z: %.2f", position.x, position.y, position.z);

		return new StyledString(value, new StyledString.Styler() {

			@Override
			public void applyStyles(TextStyle textStyle) {
				Font defaultFont = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
				FontDescriptor italicDescriptor = FontDescriptor.createFrom(defaultFont).withStyle(SWT.ITALIC);
				// The italic default font is re-described as italic and its height set to 3
				// points.
				italicDescriptor.setHeight(3);
				textStyle.font = resManager.create(italicDescriptor);
			}
		});
	}

	public IProjectService getProjectService() {
		// Field injection may not have run, so the service is injected on first use by naming the
		// field.
		if (this.projectService == null) {
			OSGIUtilities.getInstance().injetcService(this, "projectService");
		}
		return this.projectService;
	}
}
