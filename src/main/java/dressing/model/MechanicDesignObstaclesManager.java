/*
 * Fits parts of a design around obstacle volumes. Obstacle definitions are first built under a
 * parent. Every obstacle found in the tree is then checked against the pieces it crosses. A piece
 * that the obstacle cuts across a whole face is shortened along one axis. A piece that the
 * obstacle only partly covers gets a Cavity child instead. Resizing always runs before cavity
 * extraction, so the cavities are computed against geometry that has already been trimmed.
 * Obstacles that overlap each other are then resized, and their own pieces are rebuilt.
 */
package dressing.model;

import dressing.model.types.IntersectionType;
import dressing.model.types.Orientation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.EList;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

import param.MechanicDesign;
import param.MechanicPrivateParam;
import param.MechanicPublicParam;
import param.PieceType;

public class MechanicDesignObstaclesManager {

	/**
	 * Each obstacle found must be a Space3D, because getIntersectedPieces receives it through a
	 * cast.
	 */
	static void updateObstacles(DesignObject3D parent, List<MechanicDesign> obstacles,int update) throws Exception {

		for (MechanicDesign obstacle : obstacles) {
			MechanicDesignCreator.getInstance().constructObject(parent, null,
					obstacle, update, !MechanicDesignCreator.createUsinage, MechanicDesignCreator.isDirectParent,MechanicDesignCreator.isCreatedFromParentChilds);
		}

		// The obstacles are gathered from the parent's whole subtree, so obstacles that already
		// existed are processed along with the new ones.
		List<DesignObject3D> obstaclesdesigns = new ArrayList<DesignObject3D>();
		getObstacles(parent, obstaclesdesigns);

		
		for (DesignObject3D obstacle : obstaclesdesigns) {
			List<Piece2D> intesectedPiece = getIntersectedPieces((Space3D) obstacle, obstacle.getRoot());
			
			//Filtrer les obstacles pour éviter le redimensionnement des obstacles
			intesectedPiece = intesectedPiece
					.stream()
					.filter(p->!p.getMechanicDesignDefinition()
							.getType()
							.equals(PieceType.OBSTACLE))
					.collect(Collectors.toList());
			
			for (Piece2D piece : intesectedPiece) {
				updateSizeIntersectedPieceWithObstacle(obstacle, piece);
			}
			
			
		}
		
		// The intersected pieces are fetched again here because the first pass may have shrunk
		// some pieces out of contact. This list is not filtered, so obstacle-type pieces can
		// receive cavities. Failures in one piece are printed and the loop moves on.
		for (DesignObject3D obstacle : obstaclesdesigns) {
			List<Piece2D> intesectedPiece = getIntersectedPieces((Space3D) obstacle, obstacle.getRoot());
			
			for (Piece2D piece : intesectedPiece) {
				try {
					updateIntersectedPieceWithObstacleExtraction(obstacle, piece);
				} catch (DesignException e) {
					e.printStackTrace();
				} catch (GeometricEngineException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
			//Traitement des intersections entre obstacles
			for (DesignObject3D obstacle : obstaclesdesigns) {

				// Every ordered pair is visited, so two intersecting obstacles are each resized
				// against the other. After each resize, the second obstacle's pieces are rebuilt.
				for (DesignObject3D obstacle2 : obstaclesdesigns) {
					if (!obstacle.equals(obstacle2)) {
						if (obstacle.isIntersect(obstacle2).equals(IntersectionType.INTERSECTION)) {

							updateSizeIntersectedPieceWithObstacle(obstacle, obstacle2);

							updatePieces(obstacle2,update);
						}
					}
				}
			}
				
	}

	
	/**
	 * Removes the automatically generated elements of rootspace and rebuilds its pieces from the
	 * definition's private and public parameters. This brings the pieces in line with a size that
	 * has just changed.
	 */
	private static void updatePieces(DesignObject3D rootspace,int update) throws Exception {
		
		MechanicDesign mechanicdesign = rootspace.getMechanicDesignDefinition();
		EList<MechanicPrivateParam> privateparams = mechanicdesign.getPrivateparamgroup().getMechanicprivateparam();
		EList<MechanicPublicParam> publicparams = mechanicdesign.getPublicparamgroup().getMechanicpublicparam();
		rootspace.clearautomatique(true);
		List<Piece2D> pieces = MechanicDesignCreator.buildDesignElements(rootspace,
				mechanicdesign, privateparams, publicparams,update,false);
		for (DesignObject3D piece : pieces) {
			rootspace.addElement(piece);
		}
		
	}

	/**
	 * Performs the same two-phase resize-then-extract step for a single piece. The intersection is
	 * tested again before extraction, because resizing may have removed it.
	 */
	public static void checkPieceIntersectionWithObstacles(DesignObject3D root,Piece2D piece) throws DesignException, GeometricEngineException {
		List<DesignObject3D> obstacles = new ArrayList<DesignObject3D>();
		getObstacles(root, obstacles);
		
		//Eliminer l'obstacle le membre dans l'intersection
		obstacles = obstacles
						.stream()
						.filter(obs->(!obs.hasMember(piece) && !piece.hasMember(obs)))
						.collect(Collectors.toList());
		
		for (DesignObject3D obstacle : obstacles) {
			if(obstacle.isIntersect(piece).equals(IntersectionType.INTERSECTION)) {
			updateSizeIntersectedPieceWithObstacle(obstacle, piece);
			}
		}
		for (DesignObject3D obstacle : obstacles) {
			if(obstacle.isIntersect(piece).equals(IntersectionType.INTERSECTION)) {
				updateIntersectedPieceWithObstacleExtraction(obstacle, piece);
			}
		}
	}

	/**
	 * Walks the tree depth first and appends to the caller's list without clearing it. Obstacle
	 * nodes are collected but not descended into. Usinage and Accessoire subtrees are skipped.
	 * Children with no definition are still searched.
	 */
	public static void getObstacles(DesignObject3D root, List<DesignObject3D> obstacles) {
		for (DesignObject3D ob : root.getChilds()) {
			if (ob.getMechanicDesignDefinition() != null && ob.getMechanicDesignDefinition().getType().equals(PieceType.OBSTACLE)) {
				obstacles.add(ob);
			} else {
				if(ob instanceof Usinage || ob instanceof Accessoire) {
					continue;
				}
				getObstacles(ob, obstacles);
			}
		}
	}

	/**
	 * Unlike the static passes, this handles resize and extraction for each piece in turn.
	 */
	private void checkIntersectedPiecesWithObstacle(DesignObject3D obstacle) throws DesignException, GeometricEngineException {
		List<Piece2D> intesectedPiece = getIntersectedPieces((Space3D) obstacle, obstacle.getRoot());
		for (Piece2D piece : intesectedPiece) {

			updateSizeIntersectedPieceWithObstacle(obstacle, piece);
			updateIntersectedPieceWithObstacleExtraction(obstacle, piece);
		}

	}

	/***
	 * 
	 * cas des intersections < à la piéce extraire la partie de l'obstacle du d'empaurement une cavité
	 * 
	 * @param obstacle
	 * @param piece
	 * @throws DesignException 
	 * @throws GeometricEngineException 
	 */
	private static void updateIntersectedPieceWithObstacleExtraction(DesignObject3D obstacle, Piece2D piece) throws DesignException, GeometricEngineException {

		Plan3D plan = piece.getIntersect(obstacle);

		Intervale xint = plan.getXinter();
		Intervale yint = plan.getYinter();
		Intervale zint = plan.getZinter();

		// The offsets are local to the piece, measured from its absolute position. The lengths are
		// the extents of the overlap box.
		double x = xint.getMininter() - piece.getXPosABS();
		double l = xint.getlong();
		
		double y = yint.getMininter() - piece.getYPosABS();
		double h = yint.getlong();
		
		double z = zint.getMininter() - piece.getZPosABS();
		double p = zint.getlong();
		boolean intersectionPartiel = false;
		// A cut counts as partial when the overlap spans the piece's full extent on one axis,
		// chosen by orientation, but not the full extent on the other two. For example, take a
		// horizontal piece 600 long, 18 high and 400 deep. An overlap of l=100, h=18 and p=100
		// qualifies. Values are compared after Math.round, so 17.6 and 18 count as equal.
		if(piece.getPieceOrientation().equals(Orientation.HORIZONTAL))
		{
			if((Math.round(h)	==	Math.round(piece.getHauteurext())) 
					&& (Math.round(l)  !=	Math.round(piece.getLongeurext())) 
					&& (Math.round(p)  !=	Math.round(piece.getProfondeurext())))
			{
				intersectionPartiel = true;
			}
			
		}else if(piece.getPieceOrientation().equals(Orientation.VERTICAL))
		{
			if((Math.round(l)	==	Math.round(piece.getLongeurext())) 
					&& (Math.round(h)  !=	Math.round(piece.getHauteurext())) 
					&& (Math.round(p)  !=	Math.round(piece.getProfondeurext())))
			{
				intersectionPartiel = true;
			}
			
		}else if(piece.getPieceOrientation().equals(Orientation.PROUFOUND))
		{
			if((Math.round(p)	==	Math.round(piece.getProfondeurext())) 
					&& (Math.round(h)  !=	Math.round(piece.getHauteurext())) 
					&& (Math.round(l)  !=	Math.round(piece.getLongeurext())))
			{
				intersectionPartiel = true;
			}
		}
		
		if(intersectionPartiel)
		{
			
			// The cavity takes the overlap box in the piece's local coordinates and gets a fresh
			// random ID.
			Cavity cav = new Cavity();
			cav.setName("intersetion "+obstacle.getName()+" et "+ piece.getName());
			cav.setID(UUID.randomUUID());
			cav.setXpos(x);
			cav.setLongeurext(l);
			cav.setYpos(y);
			cav.setHauteurext(h);
			cav.setZpos(z);
			cav.setProfondeurext(p);
			piece.addElement(cav);
		}
		
		
	
		
	}

	/**
	 * 
	 * cas des intersections == à la piéce
	 * 
	 * @param obstacle
	 * @param piece
	 */
	private static void updateSizeIntersectedPieceWithObstacle(DesignObject3D obstacle, DesignObject3D piece) {

		Plan3D plan = piece.getIntersect(obstacle);

		Intervale xint = plan.getXinter();
		Intervale yint = plan.getYinter();
		Intervale zint = plan.getZinter();

		double x = xint.getMininter() - piece.getXPosABS();
		double l = xint.getlong();
		
		double y = yint.getMininter() - piece.getYPosABS();
		double h = yint.getlong();
		
		double z = zint.getMininter() - piece.getZPosABS();
		double p = zint.getlong();
		
		
		//TODO : tolerance should depends on type/size of piece(d'ont ajouter que la profondeur de la rainure de fond)
		double rainureProf = MechanicDesignHelper.getRainureProf(piece);
		// Les éléments de DOS peuvent être decalés de la profondeur de la rainure de fond
		boolean isDosInterieur = piece instanceof Piece2D && ((Piece2D)piece).getPiecetype().equals(dressing.model.types.PieceType.DOS_INTERIEUR);
		// For DOS_INTERIEUR pieces, the groove depth is used as the tolerance. Sizes are matched
		// within twice the tolerance, and offsets within the tolerance itself.
		double tolerance = isDosInterieur ? rainureProf : .01;
		// Only the first branch that matches applies. Each branch needs the overlap to cover two
		// full dimensions of the piece and to touch one end of the third dimension. The piece is
		// then cut back along that third axis, leaving rainureProf of overlap. If nothing matches,
		// the piece is left unchanged.
		if (MechanicDesignHelper.isClose(l, piece.getLongeurext(), tolerance * 2) && 
			MechanicDesignHelper.isClose(h, piece.getHauteurext(), tolerance * 2) &&
			(MechanicDesignHelper.isClose(z, 0, tolerance) || MechanicDesignHelper.isClose(z + p,piece.getProfondeurext(), tolerance))) {
			
			piece.setProfondeurext(piece.getProfondeurext() - p + rainureProf);
			// When the overlap sits at the start of the axis, the piece must also move forward.
			// For example, with depth 400, z=0, p=50 and rainureProf 0, the depth becomes 350 and
			// zpos increases by 50.
			if(MechanicDesignHelper.isClose(z, 0, tolerance))
			{
				double delta = p - rainureProf;
				piece.setZpos(piece.getZpos() + delta);
				// The children are moved back by the same delta, so their absolute positions stay
				// where they were after the piece moves.
				shiftChildren(piece, "z", delta);
			}
			
		} else if (MechanicDesignHelper.isClose(l, piece.getLongeurext(), tolerance*2) && 
					MechanicDesignHelper.isClose(p, piece.getProfondeurext(), tolerance*2) &&
					(MechanicDesignHelper.isClose(y, 0, tolerance) || MechanicDesignHelper.isClose(y + h,piece.getHauteurext(), tolerance))) {
			
			piece.setHauteurext(piece.getHauteurext() - h + rainureProf);
			if(MechanicDesignHelper.isClose(y, 0, tolerance))
			{
				double delta = h - rainureProf;
				piece.setYpos(piece.getYpos() + delta);
				shiftChildren(piece, "y", delta);
			}
			
		} else if (MechanicDesignHelper.isClose(p, piece.getProfondeurext(), tolerance*2)  && 
				MechanicDesignHelper.isClose(h, piece.getHauteurext(), tolerance*2) &&
				(MechanicDesignHelper.isClose(x, 0, tolerance) || MechanicDesignHelper.isClose(x + l,piece.getLongeurext(), tolerance))) 
			{
			piece.setLongeurext(piece.getLongeurext() - l + rainureProf);
			
			if(MechanicDesignHelper.isClose(x, 0, tolerance))
			{
				double delta = l - rainureProf;
				piece.setXpos(piece.getXpos() + delta);
				shiftChildren(piece, "x", delta);
			}
		}
	}

	/**
	 * Only direct children are moved. An axis other than "x", "y" or "z" leaves them unchanged.
	 */
	private static void shiftChildren(DesignObject3D piece, String axis, double delta) {
		for (DesignObject3D child : piece.getChilds()) {
			switch (axis) {
			case "x":
				child.setXpos(child.getXpos() - delta);
				break;
			case "y":
				child.setYpos(child.getYpos() - delta);
				break;
			case "z":
				child.setZpos(child.getZpos() - delta);
				break;
			}
		}
	}

	/**
	 * Searches the subtree of frere recursively through nested Space3D nodes, skipping the space
	 * itself. A piece is returned only if it truly intersects the space, and pieces that contain
	 * the space or sit inside it are left out.
	 */
	public static List<Piece2D> getIntersectedPieces(Space3D space, DesignObject3D frere){
		List<Piece2D> intesectedPiece = new ArrayList<Piece2D>();
		for (DesignObject3D child : frere.getChilds()) {
			if (child instanceof Space3D && !child.equals(space)) {

				intesectedPiece.addAll(getIntersectedPieces(space, child));
			}
			if (child instanceof Piece2D && !space.equals(child) && !space.hasMember(child) && !child.hasMember(space)) {
				if (space.isIntersect(child).equals(IntersectionType.INTERSECTION)) {
					intesectedPiece.add((Piece2D) child);
				}
			}
		}
		return intesectedPiece;
	}
	

}
