package dressing.model;

import java.util.List;
import java.util.UUID;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

/**
 * Repere les faces de contact d'une piece avec les autres pieces de son caisson : chaque contact devient une face
 * (FaceModel) de la piece, qui recoit les usinages d'assemblage qui la joignent.
 */
public class MechanicDesignAssemblyManager {

	public static void createDynamicAssemblySystem(Piece2D piece, List<Usinage> usins, boolean cavityOnly)
			throws GeometricEngineException, DesignException {
		piece.clearFaces();
		if (cavityOnly || piece.getRoot() == null) {
			return;
		}
		for (Piece2D other : piece.gettangentedPieces(piece, piece.getRoot())) {
			if (other == piece) {
				continue;
			}
			Plan3D contact = piece.getIntersect(other);
			if (contact.getXinter() == null || contact.getYinter() == null || contact.getZinter() == null) {
				continue;
			}
			int flat = (contact.getXinter().isPoint() ? 1 : 0) + (contact.getYinter().isPoint() ? 1 : 0)
					+ (contact.getZinter().isPoint() ? 1 : 0);
			if (flat != 1) {
				// contact le long d'une arete ou d'un coin : pas une face
				continue;
			}
			FaceModel face = new FaceModel(null);
			face.setName(piece.getName() + " / " + other.getName());
			face.setID(UUID.randomUUID());
			face.setParentdesign(piece);
			face.setXpos(contact.getXinter().getMininter() - piece.getXPosABS());
			face.setYpos(contact.getYinter().getMininter() - piece.getYPosABS());
			face.setZpos(contact.getZinter().getMininter() - piece.getZPosABS());
			face.setLongeurext(contact.getXinter().getlong());
			face.setHauteurext(contact.getYinter().getlong());
			face.setProfondeurext(contact.getZinter().getlong());
			for (Usinage usinage : piece.getusinage()) {
				if (usinage instanceof Trou && new Plan3D(face).contains(new Plan3D(
						new Intervale(usinage.getXPosABS(), true, usinage.getXPosABS(), true),
						new Intervale(usinage.getYPosABS(), true, usinage.getYPosABS(), true),
						new Intervale(usinage.getZPosABS(), true, usinage.getZPosABS(), true)))) {
					usinage.setFace(face);
					face.getAssemblies().add(usinage);
				}
			}
			piece.getFaces().add(face);
		}
	}
}
