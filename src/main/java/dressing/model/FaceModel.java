package dressing.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Une face de contact d'une piece avec une autre, et les usinages d'assemblage qui la joignent.
 */
public class FaceModel extends DesignObject3D {

	private final transient List<Usinage> assemblies = new ArrayList<>();
	private transient EObject node;

	public FaceModel(EObject node) {
		this.node = node;
	}

	@Override
	public boolean canHold(DesignObject3D child) {
		return child instanceof Usinage;
	}

	public List<Usinage> getAssemblies() {
		return assemblies;
	}

	/**
	 * La definition d'assemblage de la bibliotheque qui a produit cette face.
	 */
	public EObject getNode() {
		return node;
	}

	/**
	 * Retire la definition d'assemblage de son modele et la face de sa piece.
	 */
	public void delete() throws Exception {
		if (node != null && node.eContainer() != null) {
			EcoreUtil.remove(node);
		}
		for (Usinage usinage : assemblies) {
			usinage.setFace(null);
			if (usinage.getParentdesign() != null) {
				usinage.getParentdesign().deletechild(usinage, false);
			}
		}
		assemblies.clear();
		if (getParentdesign() instanceof Piece2D) {
			((Piece2D) getParentdesign()).getFaces().remove(this);
		}
		node = null;
	}
}
