/*
 * Supplies the names, icons, colours and tooltips of tree nodes. Text comes from a TreeElement's
 * node name or a DesignObject3D's name. Icons are chosen by element kind and, for Piece2D, by
 * piece type, then loaded from the workspace icons folder through a lazily created resource
 * manager that dispose releases. Design objects flagged with an error get a red background, and
 * their error message as the tooltip.
 */
package dressing.ui.modelprovders;

import dressing.config.WorkspaceConfiguration;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Space3DFree;
import dressing.model.TreeElement;
import dressing.model.types.PieceType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IToolTipProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class TreeElementLabelProvider extends LabelProvider implements IColorProvider, DelegatingStyledCellLabelProvider.IStyledLabelProvider, IToolTipProvider {
	/**
	 * Holds every image handed out by getImage; disposing it releases them, and nulling it lets a
	 * later getImage build a fresh one.
	 */
	private ResourceManager rsmanager;

	@Override
	public void dispose() {
		if (rsmanager != null) {
			rsmanager.dispose();
			rsmanager = null;
		}
		super.dispose();
	}
	@Override
	public StyledString getStyledText(Object element) {
		// Kept when the element is neither a TreeElement nor a DesignObject3D, including null.
		String label = "unnamed";
		if (element != null && element instanceof TreeElement) {
			label = ((TreeElement) element).getNodeName();
		} else if (element != null && element instanceof DesignObject3D) {
			label = ((DesignObject3D) element).getName();
		}
		return new StyledString(label);
	}

	@Override
	public Image getImage(Object element) {
		String s = null;
		if (element instanceof TreeElement) {
			s = ((TreeElement) element).getLabelIconPath();
		} else if (element instanceof Space3DFree) {
			s = "caissoncuisine.png";
		} else if (element instanceof Piece2D) {
			Piece2D piece = (Piece2D) element;
			// The branches are tested in order and the first match wins; piece types matching none
			// of them fall through to the generic piece icon.
			if (piece.getPiecetype().equals(PieceType.PORTE) || piece.getPiecetype().equals(PieceType.FACADE)
					|| piece.getPiecetype().equals(PieceType.FAUSSE_FACADE) || piece.getPiecetype().equals(PieceType.FACADE_INTERIEUR_TIROIR)
					|| piece.getPiecetype().equals(PieceType.FACADE_EXTERIEUR_TIROIR)) {
				s = "singleporteIcon.png";
			} else if ((piece.getPiecetype().equals(PieceType.PORTE_DROITE)) || (piece.getPiecetype().equals(PieceType.PORTE_GAUCHE))
					|| (piece.getPiecetype().equals(PieceType.PORTE_HAUT)) || (piece.getPiecetype().equals(PieceType.PORTE_BAS))) {
				s = "porte16.png";
			} else if (piece.getPiecetype().equals(PieceType.HAUT_CUISSON)) {
				s = "hautIcon16.png";
			} else if ((piece.getPiecetype().equals(PieceType.BAS_CUISSON)) || (piece.getPiecetype().equals(PieceType.BAS_TIROIR))) {
				s = "basIcon16.png";
			} else if ((piece.getPiecetype().equals(PieceType.DROITE_CUISSON)) || (piece.getPiecetype().equals(PieceType.COTE_DROITE_TIROIR))
					|| (piece.getPiecetype().equals(PieceType.COTE_DROITE))) {
				s = "droiteIcon16.png";
			} else if ((piece.getPiecetype().equals(PieceType.GAUCHE_CUISSON)) || (piece.getPiecetype().equals(PieceType.COTE_GAUCHE_TIROIR))
					|| (piece.getPiecetype().equals(PieceType.COTE_GAUCHE))) {
				s = "gaucheIcon16.png";
			} else {
				s = "piece16.jpg";
			}
		}
		// The icon name stays null only for elements of none of the three kinds, which fall back
		// to the LabelProvider default.
		if (s != null) {
			URL url = null;
			Image im = null;
			try {
				// The file name is appended to the icons folder, e.g. ICONS + separator +
				// "porte16.png".
				url = new File(WorkspaceConfiguration.ICONS + File.separator + s).toURL();
				ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
				// Created once, on the first icon request, then reused for every later image.
				if (rsmanager == null) {
					rsmanager = new LocalResourceManager(JFaceResources.getResources());
				}
				im = rsmanager.createImage(descriptor);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// When the URL cannot be built, the stack trace is printed and null is returned, so
			// the node shows no icon.
			return im;
		}
		return super.getImage(element);
	}

	@Override
	public Color getForeground(Object element) {
		// Text is always black.
		return new Color(Display.getCurrent(), new RGB(0, 0, 0));
	}

	@Override
	public Color getBackground(Object element) {
		// Design objects with an error get red (255, 20, 20); every other element gets white.
		if (element != null && element instanceof DesignObject3D && ((DesignObject3D) element).isErrorexist()) {
			return new Color(Display.getCurrent(), new RGB(255, 20, 20));
		}
		return new Color(Display.getCurrent(), new RGB(255, 255, 255));
	}

	@Override
	public String getToolTipText(Object element) {
		if (element != null && element instanceof DesignObject3D) {
			DesignObject3D piece = (DesignObject3D) element;
			if (piece.isErrorexist()) {
				return ((DesignObject3D) element).getErrormsg();
			}
		}
		// Without an error message, the tooltip repeats the cell text, which is "unnamed" for
		// elements with no known name.
		return getStyledText(element).getString();

	}
}
