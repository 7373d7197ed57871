/*
 * Builds the machining that a design's usinage nodes place on a piece: holes, grooves and
 * cavities. Each candidate is evaluated through its generic debitage with the design's parameters
 * and is kept only when its EXIST value is Boolean true. A kept item is added to the piece and,
 * when given, to a shared list. Holes get an entry direction from the piece face they lie on. A
 * hole marked as having an opposite adds a matching hole to the neighbouring piece that its entry
 * touches. The cabinet-wide rebuild clears the existing machining first and hands the work to the
 * space.
 */
package dressing.model;

import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.Direction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

import param.MechanicDesign;
import param.UsinageNode;
import param.UsinageTrou;

/**
 * Cree les usinages (trous, rainures, cavites) que les noeuds d'usinage des elements d'un design posent sur leurs
 * pieces.
 */
public class MechanicDesignUsinageManager {

	private static final double EPSILON = 0.01;

	/**
	 * Refait tous les usinages du caisson.
	 */
	public static List<Usinage> createUsinage(Space3DFree space, boolean cavityOnly) throws Exception {
		// Existing machining is removed first, so repeated rebuilds do not duplicate operations.
		space.deleteUsinage();
		List<Usinage> usins = new ArrayList<>();
		space.createUsinage(usins, cavityOnly);
		return usins;
	}

	/**
	 * Les usinages d'un noeud sur la piece : chaque trou, rainure et cavite dont l'expression d'existence est vraie,
	 * a la position et aux dimensions que donnent ses equations. Les trous qui ont un oppose en posent un dans la
	 * piece qu'ils rejoignent.
	 */
	public static void buildUsinageNode(Piece2D piece, UsinageNode node, List<Usinage> usins, boolean cavityOnly)
			throws GeometricEngineException, DesignException {
		MechanicDesign design = piece.getMechanicDesignDefinition();
		// In cavity-only mode, holes and grooves are skipped and only cavities are built.
		if (!cavityOnly) {
			for (UsinageTrou def : node.getUsinagetrou()) {
				Trou trou = new Trou();
				if (build(piece, design, trou, def, node.getName())) {
					// The direction must be set before addOpposite, which uses it to locate the
					// neighbouring piece.
					trou.setDirection(inwardDirection(piece, trou));
					add(piece, trou, usins);
					// Either the evaluated HAS_OPPOSITE value or the definition's flag triggers
					// the opposite hole.
					if (Boolean.TRUE.equals(trou.get("HAS_OPPOSITE")) || def.isHaveopposite()) {
						addOpposite(piece, trou, usins);
					}
				}
			}
			for (param.Rainure def : node.getUsinageRainure()) {
				Rainure rainure = new Rainure();
				if (build(piece, design, rainure, def, node.getName())) {
					add(piece, rainure, usins);
				}
			}
		}
		for (param.Cavity def : node.getCavities()) {
			Cavity cavity = new Cavity();
			if (build(piece, design, cavity, def, node.getName())) {
				add(piece, cavity, usins);
			}
		}
	}

	private static boolean build(Piece2D piece, MechanicDesign design, Usinage usinage, Object def, String name)
			throws GeometricEngineException, DesignException {
		usinage.setName(name != null ? name : "usinage");
		usinage.setID(UUID.randomUUID());
		usinage.setMechanicDesignDefinition(design);
		// The parent link is set only while the debitage is evaluated and is cleared afterwards.
		// Only the operations that are kept get attached, through add.
		usinage.setParentdesign(piece);
		usinage.constructGenericDebitage(design.getPrivateparamgroup().getMechanicprivateparam(),
				design.getPublicparamgroup().getMechanicpublicparam(), def, piece);
		usinage.setParentdesign(null);
		// A null or non-Boolean EXIST value counts as absent.
		return Boolean.TRUE.equals(usinage.get("EXIST"));
	}

	private static void add(Piece2D piece, Usinage usinage, List<Usinage> usins)
			throws GeometricEngineException, DesignException {
		piece.addElement(usinage);
		// The list is optional; with null, the usinage is only attached to the piece.
		if (usins != null) {
			usins.add(usinage);
		}
	}

	/**
	 * Un trou entre par la face de la piece sur laquelle il est pose ; sur l'epaisseur d'abord.
	 */
	static Direction inwardDirection(Piece2D piece, Trou trou) {
		double x = trou.getXpos(), y = trou.getYpos(), z = trou.getZpos();
		List<Direction> candidates = new ArrayList<>();
		// Axes are tried thickness first: x for a vertical piece, y for a horizontal one, z
		// otherwise. For example, a vertical piece 18 long with a hole at x = 18 and y = 0 gets
		// XMINUS, because x is tested before y.
		switch (piece.getPieceOrientation()) {
		case VERTICAL:
			addAxis(candidates, x, piece.getLongeurext(), Direction.XPLUS, Direction.XMINUS);
			addAxis(candidates, y, piece.getHauteurext(), Direction.YPLUS, Direction.YMINUS);
			addAxis(candidates, z, piece.getProfondeurext(), Direction.ZPLUS, Direction.ZMINUS);
			break;
		case HORIZONTAL:
			addAxis(candidates, y, piece.getHauteurext(), Direction.YPLUS, Direction.YMINUS);
			addAxis(candidates, x, piece.getLongeurext(), Direction.XPLUS, Direction.XMINUS);
			addAxis(candidates, z, piece.getProfondeurext(), Direction.ZPLUS, Direction.ZMINUS);
			break;
		default:
			addAxis(candidates, z, piece.getProfondeurext(), Direction.ZPLUS, Direction.ZMINUS);
			addAxis(candidates, x, piece.getLongeurext(), Direction.XPLUS, Direction.XMINUS);
			addAxis(candidates, y, piece.getHauteurext(), Direction.YPLUS, Direction.YMINUS);
		}
		if (!candidates.isEmpty()) {
			return candidates.get(0);
		}
		// When the hole lies on no face within EPSILON, the direction defaults to the minus side
		// of the thickness axis.
		switch (piece.getPieceOrientation()) {
		case VERTICAL:
			return Direction.XMINUS;
		case HORIZONTAL:
			return Direction.YMINUS;
		default:
			return Direction.ZMINUS;
		}
	}

	private static void addAxis(List<Direction> candidates, double value, double size, Direction fromMin,
			Direction fromMax) {
		// Positions are relative to the piece: 0 is the min face and size is the max face, each
		// within 0.01.
		if (Math.abs(value) < EPSILON) {
			candidates.add(fromMin);
		} else if (Math.abs(value - size) < EPSILON) {
			candidates.add(fromMax);
		}
	}

	/**
	 * Le trou oppose, dans la piece voisine que touche l'entree du trou, en sens inverse.
	 */
	private static void addOpposite(Piece2D piece, Trou trou, List<Usinage> usins)
			throws GeometricEngineException, DesignException {
		Vector3 start = new Vector3((float) trou.getXPosABS(), (float) trou.getYPosABS(), (float) trou.getZPosABS());
		// The probe sits half a direction vector back against the hole's direction from the entry
		// point.
		Vector3 outward = trou.getDirection().toVector().scl(-0.5f);
		Vector3 probe = start.cpy().add(outward);
		// Only the first other piece that contains the probe receives the opposite hole; when no
		// piece contains it, no opposite is made.
		for (Piece2D other : piece.getRoot().getListPieces()) {
			if (other == piece || !contains(other, probe)) {
				continue;
			}
			Trou opposite = new Trou(trou.getOppositeDirection());
			opposite.setName(trou.getName() + " oppose");
			opposite.setID(UUID.randomUUID());
			opposite.setDiameter(trou.getOppositeDiameter());
			opposite.setDepth(trou.getOppositeTrouDepth());
			// The opposite hole starts at the same absolute point, expressed relative to the other
			// piece.
			opposite.setXpos(start.x - other.getXPosABS());
			opposite.setYpos(start.y - other.getYPosABS());
			opposite.setZpos(start.z - other.getZPosABS());
			add(other, opposite, usins);
			return;
		}
	}

	private static boolean contains(Piece2D piece, Vector3 p) {
		// Bounds are inclusive with EPSILON slack, so a probe lying on a shared face still counts.
		return p.x >= piece.getXPosABS() - EPSILON && p.x <= piece.getXPosABS() + piece.getLongeurext() + EPSILON
				&& p.y >= piece.getYPosABS() - EPSILON && p.y <= piece.getYPosABS() + piece.getHauteurext() + EPSILON
				&& p.z >= piece.getZPosABS() - EPSILON
				&& p.z <= piece.getZPosABS() + piece.getProfondeurext() + EPSILON;
	}
}
