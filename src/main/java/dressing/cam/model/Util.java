/*
 * Static geometry and ordering helpers for machining panel pieces, with no state beyond the shared
 * rounding contexts. They decide which holes, grooves and cavities of a Piece2D face each of the
 * six machining plans, and turn 3D positions and sizes into 2D plan coordinates. They also compute
 * cut dimensions adjusted for grain direction and edge bands, and report the edge band on each
 * side. Other helpers order tool paths: two sweep comparators chosen by shorter travel, greedy
 * nearest-next chaining, and merging of collinear grooves, all of which reorder or rewrite the
 * caller's list in place.
 */
package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

import dressing.model.Cavity;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Trou;
import dressing.model.Usinage;

import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jogamp.vecmath.Point2d;

import param.Chant;
import param.DesignElementChantGroup;
import param.pieceSensFil;

import reporting.data.handle.PieceCoupe;

public class Util {
	/**
	 * Six significant digits: sameDimension and getMaterialDependentDimention round every length
	 * through it before comparing or subtracting, so the tolerance grows with magnitude (600.0004
	 * and 600.0 both round to 600.000).
	 */
	public static MathContext context = new MathContext(6);
	public static MathContext context3 = new MathContext(3);

	/**
	 * Maximum gap, in the units of groove start and end points, across which assembleRainures
	 * joins two aligned grooves; the bound is inclusive.
	 */
	private static final double EPSILON = 10;

	public static Comparator<Cercle2D> comparX = new Comparator<Cercle2D>() {
		// Orders by x unless one point dominates the other on both axes, in which case the point
		// with both coordinates greater or equal ranks higher. Example: (10,5) against (3,8) has
		// no dominance, so the larger x wins and the result is 1.
		public int compare(Cercle2D o1, Cercle2D o2) {
			double x1 = o1.getxPos();
			double x2 = o2.getxPos();
			double y1 = o1.getyPos();
			double y2 = o2.getyPos();
			// point en haut à droite supérieur pour toujours
			if (x1 >= x2 && y1 >= y2) {
				return 1;
			}
			if (x1 <= x2 && y1 <= y2) {
				return -1;
			}
			// le point à droite est supérieur quelque soit le y
			if (x1 >= x2 && y1 <= y2) {
				return 1;
			}
			if (x1 <= x2 && y1 >= y2) {
				return -1;
			}
			return 0;

		}

	};
	public static Comparator<Cercle2D> comparY = new Comparator<Cercle2D>() {
		// Same dominance test as comparX, but when neither point dominates the larger y decides:
		// (10,5) against (3,8) gives -1 here.
		public int compare(Cercle2D o1, Cercle2D o2) {
			double x1 = o1.getxPos();
			double x2 = o2.getxPos();
			double y1 = o1.getyPos();
			double y2 = o2.getyPos();
			// point en haut à droite supérieur pour toujours
			if (x1 >= x2 && y1 >= y2) {
				return 1;
			}
			if (x1 <= x2 && y1 <= y2) {
				return -1;
			}
			// le point en haut il est supérieur quelque soit je x
			if (y1 >= y2 && x1 <= x2) {
				return 1;
			}
			if (y1 <= y2 && x1 >= x2) {
				return -1;
			}
			return 0;

		}

	};

	/**
	 * Distance euclidienne
	 */
	public static double calculateDistance(List<Cercle2D> trous) {
		// Sums straight-line lengths between consecutive circles in list order, the travel of
		// visiting them in sequence; a list of zero or one element gives 0 because the loop bound
		// is size() - 1.
		double cdisance = 0;
		for (int i = 0; i < trous.size() - 1; i++) {
			double x1 = trous.get(i).getxPos();
			double x2 = trous.get(i + 1).getxPos();
			double y1 = trous.get(i).getyPos();
			double y2 = trous.get(i + 1).getyPos();
			double dis = Point2D.distance(x1, y1, x2, y2);
			cdisance = cdisance + dis;
		}
		return cdisance;
	}

	public static double calculateDistanceOperation(List<Operation> trous) {
		// Same travel sum as calculateDistance, measured between the positions of each operation's
		// shape; sortOps uses it to compare two candidate orders.
		double cdisance = 0;
		for (int i = 0; i < trous.size() - 1; i++) {
			double x1 = trous.get(i).getShape().getxPos();
			double x2 = trous.get(i + 1).getShape().getxPos();
			double y1 = trous.get(i).getShape().getyPos();
			double y2 = trous.get(i + 1).getShape().getyPos();
			double dis = Point2D.distance(x1, y1, x2, y2);
			cdisance = cdisance + dis;
		}
		return cdisance;
	}

	public static Cercle2D deteminerCercleExtrusion(Point2d p1, Point2d p2, Point2d p3) {
		// Finds the circle through three points as the crossing of two perpendicular bisectors,
		// each written as y = a*x + b: a1,b1 for p1-p2 and a2,b2 for p2-p3. The slopes divide by
		// p2.y - p1.y and p2.y - p3.y, so those must be non-zero and a1 must differ from a2.
		// Example: (0,1), (1,0), (0,-1) give a1 = 1, b1 = 0, a2 = -1, b2 = 0, centre (0,0), radius
		// 1.
		Cercle2D cercle = new Cercle2D();
		Point2d centre = new Point2d();
		Double a1 = -(p2.x - p1.x) / (p2.y - p1.y);
		Double b1 = (p1.y + p2.y) / 2 - a1 * (p1.x + p2.x) / 2;
		Double a2 = -(p2.x - p3.x) / (p2.y - p3.y);
		Double b2 = (p3.y + p2.y) / 2 - a2 * (p3.x + p2.x) / 2;
		centre.x = (b2 - b1) / (a1 - a2);
		centre.y = a1 * centre.x + b1;
		Double rayon = Math.sqrt(Math.pow((centre.x - p1.x), 2) + Math.pow((centre.y - p1.y), 2));
		cercle.setRaduis(rayon);
		cercle.setxPos(centre.x);
		cercle.setyPos(centre.y);
		return cercle;
	}

	public static boolean candrawUsinage(Usinage cavity, PlanUsinage perspectiveview) {
		// A groove or cavity is drawn on a plan only when it opens onto that face: on FRONT, RIGHT
		// and TOP its far edge (position plus size) must reach the piece's outer size within six
		// significant digits, while on BACK, LEFT and DOWN its position on that axis must be
		// exactly 0. The parent must be a Piece2D or the cast throws ClassCastException.
		Piece2D piece = (Piece2D) cavity.getParentdesign();
		switch (perspectiveview) {
		case FRONT:// face
			// Example: piece depth 19, cavity z 11 and depth 8 sum to 19, so it is visible from
			// FRONT.
			if (sameDimension(cavity.getZpos() + cavity.getProfondeurext(), piece.getProfondeurext())) {
				return true;
			}
			return false;
		case BACK:// arriere
			if (cavity.getZpos() == 0) {
				return true;
			}
			return false;
		case LEFT:
			if (cavity.getXpos() == 0) {
				return true;
			}
			return false;
		case RIGHT:
			if (sameDimension(cavity.getXpos() + cavity.getLongeurext(), piece.getLongeurext())) {
				return true;
			}
			return false;
		case TOP:
			if (sameDimension(cavity.getYpos() + cavity.getHauteurext(), piece.getHauteurext())) {
				return true;
			}
			return false;
		case DOWN:
			if ((cavity.getYpos()) == 0) {
				return true;
			}
			return false;

		default:
			return false;
		}
	}

	public static boolean sameDimension(double a, double b) {
		// Both values are rounded to six significant digits before compareTo, so differences
		// beyond that precision are ignored, and compareTo, unlike equals, ignores scale.
		return new BigDecimal(a, context).compareTo(new BigDecimal(b, context)) == 0;
	}

	public static boolean candrawTrou(Trou tr, PlanUsinage perspectiveview) {

		// Holes are matched to a plan only by drilling direction, one direction per plan: toward Z
		// minus is seen from FRONT, toward X plus from LEFT, and so on. Position is not checked,
		// and a null plan makes the switch throw NullPointerException.
		switch (perspectiveview) {
		case FRONT:// face
			if (tr.getDirection() == Direction.ZMINUS) {
				return true;
			}
			return false;
		case BACK:// arriere
			if (tr.getDirection() == Direction.ZPLUS) {
				return true;
			}
			return false;
		case LEFT:
			if (tr.getDirection() == Direction.XPLUS) {
				return true;
			}
			return false;
		case RIGHT:
			if (tr.getDirection() == Direction.XMINUS) {
				return true;
			}
			return false;
		case TOP:
			if (tr.getDirection() == Direction.YMINUS) {
				return true;
			}
			return false;
		case DOWN:
			if (tr.getDirection() == Direction.YPLUS) {
				return true;
			}
			return false;

		default:
			return false;
		}
	}

	public static double getDepth(Rainure rn, PlanUsinage perspectiveview) {
		// Returns the groove's extent along the axis the plan looks down, negated: depth for FRONT
		// and BACK, length for LEFT and RIGHT, height for TOP and DOWN. A plan outside these cases
		// yields 0; a null plan throws from the switch.
		switch (perspectiveview) {
		case FRONT:// face

			return -rn.getProfondeurext();
		case BACK:// arriere
			return -rn.getProfondeurext();

		case LEFT:
			return -rn.getLongeurext();
		case RIGHT:
			return -rn.getLongeurext();

		case TOP:

			return -rn.getHauteurext();

		case DOWN:
			return -rn.getHauteurext();

		}
		return 0;
	}

	public static double getDepth(Trou tr, PlanUsinage perspectiveview) {
		// A hole's own depth, negated, whatever the plan.
		return -tr.getDepth();
	}

	public static double getDesignHeight(DesignObject3D rn, PlanUsinage perspectiveview) {
		// Height as seen on the plan: the vertical size for the four side views, the depth for TOP
		// and DOWN; getPieceH applies the same mapping to a piece.
		switch (perspectiveview) {
		case FRONT:// face

			return rn.getHauteurext();
		case BACK:// arriere
			return rn.getHauteurext();

		case LEFT:
			return rn.getHauteurext();

		case RIGHT:
			return rn.getHauteurext();

		case TOP:

			return rn.getProfondeurext();

		case DOWN:
			return rn.getProfondeurext();

		}
		return 0;
	}

	public static double getDesignWidth(DesignObject3D rn, PlanUsinage perspectiveview) {
		// Width as seen on the plan: length for FRONT, BACK, TOP and DOWN, depth for LEFT and
		// RIGHT; getPieceL matches it.
		switch (perspectiveview) {
		case FRONT:// face

			return rn.getLongeurext();
		case BACK:// arriere
			return rn.getLongeurext();

		case LEFT:
			return rn.getProfondeurext();

		case RIGHT:
			return rn.getProfondeurext();

		case TOP:

			return rn.getLongeurext();

		case DOWN:
			return rn.getLongeurext();

		}
		return 0;
	}

	public static double getRainureXpos(Rainure rn, PlanUsinage perspectiveview) {
		// Horizontal position of the groove's corner in plan coordinates. RIGHT mirrors the depth
		// axis and subtracts the groove's own depth so the value is still its near corner: piece
		// depth 400, z 50, groove depth 20 give 400 - 50 - 20 = 330.
		Piece2D piece = (Piece2D) rn.getParentdesign();
		switch (perspectiveview) {
		case FRONT:// face

			return rn.getXpos();
		case BACK:// arriere
			return rn.getXpos();

		case LEFT:
			return rn.getZpos();

		case RIGHT:
			return piece.getProfondeurext() - rn.getZpos() - rn.getProfondeurext();

		case TOP:

			return rn.getXpos();

		case DOWN:
			return rn.getXpos();

		}
		return 0;
	}

	public static double getRainureYpos(Rainure rn, PlanUsinage perspectiveview) {
		// Vertical position in plan coordinates: BACK, LEFT, RIGHT and DOWN mirror their axis
		// against the piece and subtract the groove's own size, while FRONT and TOP use the stored
		// coordinate. Example for BACK: piece height 700, y 100, groove height 16 give 584.
		Piece2D piece = (Piece2D) rn.getParentdesign();
		switch (perspectiveview) {
		case FRONT:// face

			return rn.getYpos();
		case BACK:// arriere
			return piece.getHauteurext() - rn.getYpos() - rn.getHauteurext();

		case LEFT:
			return piece.getHauteurext() - rn.getYpos() - rn.getHauteurext();

		case RIGHT:
			return piece.getHauteurext() - rn.getYpos() - rn.getHauteurext();

		case TOP:

			return rn.getZpos();

		case DOWN:
			return piece.getProfondeurext() - rn.getZpos() - rn.getProfondeurext();

		}
		return 0;
	}

	public static double getXcenter(Trou tr, PlanUsinage perspectiveview) {
		// Horizontal centre of a hole on the plan. Mirrored views subtract no hole size because
		// the stored coordinate is already a centre: on BACK, piece length 800 and x 32 give 768.
		Piece2D piece = (Piece2D) tr.getParentdesign();
		// A null plan is read as FRONT here, so callers without a view get front coordinates
		// instead of a NullPointerException from the switch.
		if (perspectiveview == null) {
			perspectiveview = PlanUsinage.FRONT;
		}
		switch (perspectiveview) {
		case FRONT:// face

			return tr.getXpos();

		case BACK:// arriere
			return piece.getLongeurext() - tr.getXpos();

		case LEFT:
			return tr.getZpos();

		case RIGHT:
			return piece.getProfondeurext() - tr.getZpos();

		case TOP:

			return tr.getXpos();

		case DOWN:
			return tr.getXpos();

		}
		// Reached only for a plan outside the six cases.
		return 0.00001;
	}

	public static double getYcenter(Trou tr, PlanUsinage perspectiveview) {
		// Vertical centre: the stored y for the four side views; TOP mirrors z against the piece
		// depth while DOWN uses z directly.
		Piece2D piece = (Piece2D) tr.getParentdesign();
		if (perspectiveview == null) {
			perspectiveview = PlanUsinage.FRONT;
		}
		switch (perspectiveview) {
		case FRONT:// face

			return tr.getYpos();

		case BACK:// arriere
			return tr.getYpos();

		case LEFT:
			return tr.getYpos();

		case RIGHT:
			return tr.getYpos();

		case TOP:
			return piece.getProfondeurext() - tr.getZpos();

		case DOWN:

			return tr.getZpos();

		}
		return 0.00001;
	}

	public static Vector3 getMaterialDependentDimention(Piece2D piece, boolean isSenseFil, boolean ispredebitchant,
			boolean isSenseFilInverse) {
		// Cut size of a piece: x and y start from the piece's L and H, and z is the remaining
		// dimension, the sum of the three outer sizes minus x and y. Arithmetic runs in
		// thousandths rounded to six significant digits. Example: outer 600 x 400 x 18 with L 600
		// and H 400 gives z = (600000 + 400000 + 18000 - 600000 - 400000) / 1000 = 18.
		Vector3 dim = new Vector3();
		dim.x = (float) piece.getPieceL();
		dim.y = (float) piece.getPieceH();
		BigDecimal longeur = new BigDecimal(piece.getLongeurext(), context).movePointRight(3);
		BigDecimal hauteur = new BigDecimal(piece.getHauteurext(), context).movePointRight(3);
		BigDecimal profondeur = new BigDecimal(piece.getProfondeurext(), context).movePointRight(3);
		dim.z = longeur.add(hauteur).add(profondeur).subtract(new BigDecimal(dim.x, context).movePointRight(3))
				.subtract(new BigDecimal(dim.y, context).movePointRight(3)).movePointLeft(3).floatValue();
		float l = dim.x;
		// dimx and dimy keep the unswapped L and H in thousandths; the grain swaps below change
		// only dim, so the edge-band step maps them back through swapped.
		BigDecimal dimx = new BigDecimal(dim.x, context).movePointRight(3);
		BigDecimal dimy = new BigDecimal(dim.y, context).movePointRight(3);
		boolean swapped = false;
		// With grain on, the piece definition is read without a null check, so it must be present.
		// x and y are swapped when the original x differs from the piece's outer size along the
		// grain axis. Example: VERTICAL grain, L 600, H 400, outer height 400: 600 differs from
		// 400, so x becomes 400 and y 600.
		if (isSenseFil) {

			// calculate dim.X & dim.y based on the sensfil
			switch (piece.getMechanicDesignElementDefinition().getSensFil()) {
			case VERTICAL:
				// swap x,y
				if (dimx.compareTo(hauteur) != 0) {
					l = dim.y;
					dim.y = dim.x;
					dim.x = l;
					swapped = !swapped;
				}

				break;
			case HORIZONTAL:
				if (dimx.compareTo(longeur) != 0) {
					l = dim.y;
					dim.y = dim.x;
					dim.x = l;
					swapped = !swapped;
				}
				break;
			case PROUFOUND:
				if (dimx.compareTo(profondeur) != 0) {
					l = dim.y;
					dim.y = dim.x;
					dim.x = l;
					swapped = !swapped;
				}
				break;
			default:
				break;
			}
		}

		if (isSenseFilInverse) {
			// swap x,y

			l = dim.y;
			dim.y = dim.x;
			dim.x = l;
			swapped = !swapped;

		}

		// test the chant values

		if (ispredebitchant) {
			if (piece.getMechanicDesignElementDefinition() != null && piece.getMechanicDesignElementDefinition().getChants() != null) {
				DesignElementChantGroup chants = piece.getMechanicDesignElementDefinition().getChants();
				if (chants.isLeftExist() && chants.getLeft() != null) {
					BigDecimal dime = new BigDecimal(chants.getLeft().getEpaisseur(), context).movePointRight(3);
					dimx = dimx.subtract(dime);
				}
				if (chants.isRightExist() && chants.getRight() != null) {
					BigDecimal dime = new BigDecimal(chants.getRight().getEpaisseur(), context).movePointRight(3);
					dimx = dimx.subtract(dime);
				}
				if (chants.isBottomExist() && chants.getBottom() != null) {
					BigDecimal dime = new BigDecimal(chants.getBottom().getEpaisseur(), context).movePointRight(3);
					dimy = dimy.subtract(dime);
				}
				if (chants.isTopExist() && chants.getTop() != null) {
					BigDecimal dime = new BigDecimal(chants.getTop().getEpaisseur(), context).movePointRight(3);
					dimy = dimy.subtract(dime);
				}
				if (swapped) {
					dim.x = dimy.movePointLeft(3).floatValue();
					dim.y = dimx.movePointLeft(3).floatValue();
				} else {
					dim.y = dimy.movePointLeft(3).floatValue();
					dim.x = dimx.movePointLeft(3).floatValue();
				}
			}
		}
		return dim;
	}

	public static String formatChantForSuperCoupe(Chant chant) {
		// Label of an edge band as its name and thickness joined by a dash; the band must be
		// non-null.
		return chant.getName() + "-" + chant.getEpaisseur();
	}

	public static Map<PlanUsinage, Chant> getChants(Piece2D piece, boolean isSenseReversed) {
		// Edge band per side, keyed LEFT, RIGHT, TOP and DOWN. All four keys are always present; a
		// value is null unless that side is flagged as existing and has a band with a non-null
		// name.
		Map<PlanUsinage, Chant> chantsMap = new HashMap<PlanUsinage, Chant>();

		Chant leftchant = null;
		Chant rightChant = null;
		Chant topChant = null;
		Chant bottomChant = null;
		if (piece.getMechanicDesignElementDefinition() != null && piece.getMechanicDesignElementDefinition().getChants() != null) {
			DesignElementChantGroup chants = piece.getMechanicDesignElementDefinition().getChants();
			if (chants.isLeftExist() && chants.getLeft() != null && chants.getLeft().getName() != null) {
				leftchant = chants.getLeft();
			}
			if (chants.isRightExist() && chants.getRight() != null && chants.getRight().getName() != null) {
				rightChant = chants.getRight();
			}
			if (chants.isTopExist() && chants.getTop() != null && chants.getTop().getName() != null) {
				topChant = chants.getTop();
			}
			if (chants.isBottomExist() && chants.getBottom() != null && chants.getBottom().getName() != null) {
				bottomChant = chants.getBottom();
			}
		}
		if (isSenseReversed) {
			// swap
			Chant aux = leftchant;
			leftchant = bottomChant;
			bottomChant = aux;
			aux = rightChant;
			rightChant = topChant;
			topChant = aux;
		}
		chantsMap.put(PlanUsinage.LEFT, leftchant);
		chantsMap.put(PlanUsinage.RIGHT, rightChant);
		chantsMap.put(PlanUsinage.TOP, topChant);
		chantsMap.put(PlanUsinage.DOWN, bottomChant);
		return chantsMap;
	}

	public static void sortTrous(List<Cercle2D> trous) {
		// Tries both sweep orders and keeps the one with the shorter total travel, sorting the
		// list in place with that comparator; on a tie the y order wins. The final sort is needed
		// for the x case because the list holds the y order when the distances are compared.
		trous.sort(comparX);

		double xdisance = Util.calculateDistance(trous);

		// optimisation suivant y
		trous.sort(comparY);
		double ydisance = Util.calculateDistance(trous);
		if (xdisance < ydisance) {
			trous.sort(comparX);
		} else {
			trous.sort(comparY);
		}
	}

	public static void sortOps(List<Operation> trous) {
		// Same dominance-then-x rule as the class comparX, except that circular shapes rank above
		// every other shape, so all non-circle operations come first.
		Comparator<Operation> comparX = new Comparator<Operation>() {
			@Override
			public int compare(Operation o1, Operation o2) {
				CamShape c1 = o1.getShape();
				CamShape c2 = o2.getShape();
				// les cercles sont toujours supérieurs
				if (c1 instanceof Cercle2D && !(c2 instanceof Cercle2D)) {
					return 1;
				}
				if (c2 instanceof Cercle2D && !(c1 instanceof Cercle2D)) {
					return -1;
				}
				double x1 = c1.getxPos();
				double x2 = c2.getxPos();
				double y1 = c1.getyPos();
				double y2 = c2.getyPos();
				// point en haut à droite supérieur pour toujours
				if (x1 >= x2 && y1 >= y2) {
					return 1;
				}
				if (x1 <= x2 && y1 <= y2) {
					return -1;
				}
				// le point à droite est supérieur quelque soit le y
				if (x1 >= x2 && y1 <= y2) {
					return 1;
				}
				if (x1 <= x2 && y1 >= y2) {
					return -1;
				}
				return 0;
			}

		};
		// Circle-last rule first, then dominance, then y.
		Comparator<Operation> comparY = new Comparator<Operation>() {
			@Override
			public int compare(Operation o1, Operation o2) {
				CamShape c1 = o1.getShape();
				CamShape c2 = o2.getShape();
				double x1 = c1.getxPos();
				double x2 = c2.getxPos();
				double y1 = c1.getyPos();
				double y2 = c2.getyPos();
				// les cercles sont toujours supérieurs
				if (c1 instanceof Cercle2D && !(c2 instanceof Cercle2D)) {
					return 1;
				}
				if (c2 instanceof Cercle2D && !(c1 instanceof Cercle2D)) {
					return -1;
				}
				// point en haut à droite supérieur pour toujours
				if (x1 >= x2 && y1 >= y2) {
					return 1;
				}
				if (x1 <= x2 && y1 <= y2) {
					return -1;
				}
				// le point en haut il est supérieur quelque soit je x
				if (y1 >= y2 && x1 <= x2) {
					return 1;
				}
				if (y1 <= y2 && x1 >= x2) {
					return -1;
				}
				return 0;
			}

		};
		// Same shorter-travel selection and tie rule as sortTrous; both trial sorts and the final
		// sort reorder the caller's list.
		trous.sort(comparX);
		double xdisance = Util.calculateDistanceOperation(trous);

		// optimisation suivant y
		trous.sort(comparY);
		double ydisance = Util.calculateDistanceOperation(trous);
		if (xdisance < ydisance) {
			trous.sort(comparX);
		} else {
			trous.sort(comparY);
		}
	}

	public static void sortRainure(List<RainureGcode> rainures) {
		// Orders grooves by the distance of their start point from the origin, nearest first.
		Comparator<RainureGcode> comparX = new Comparator<RainureGcode>() {
			@Override
			public int compare(RainureGcode o1, RainureGcode o2) {

				if (o1.getStart().dst(new Vector3(0, 0, 0)) < o2.getStart().dst(new Vector3(0, 0, 0))) {
					return -1;
				}
				return 1;
			}

		};
		rainures.sort(comparX);
	}

	public static void sortRainureByClosestNext(List<RainureGcode> rainures) {
		// Null or empty input is left as is.
		if (rainures == null || rainures.isEmpty()) {
			return;
		}
		// Greedy nearest-neighbour chaining: starting from the origin, it repeatedly takes the
		// remaining groove whose start is closest to the current point, then continues from that
		// groove's end. Each step scans every remaining groove, so n grooves cost about n²/2
		// distance checks. The result replaces the contents of the caller's list.
		List<RainureGcode> sorted = new ArrayList<>();
		List<RainureGcode> remaining = new ArrayList<>(rainures);
		Vector3 referencePoint = new Vector3(0, 0, 0);

		while (!remaining.isEmpty()) {
			// The lambda needs an effectively final variable, so the moving reference is copied
			// into this local on every pass.
			Vector3 currentReference = referencePoint;
			RainureGcode closest = remaining.stream().min(Comparator.comparingDouble(r -> r.getStart().dst(currentReference)))
					.orElseThrow(NoSuchElementException::new);
			sorted.add(closest);
			remaining.remove(closest);
			// The next search starts from where the chosen groove ends. Example: A (0,0) to
			// (100,0), B (105,0) to (200,0), C starting at (50,50): A is first at distance 0, then
			// B at 5 from A's end, ahead of C at about 70.7.
			referencePoint = closest.getEnd();  
		}

		rainures.clear();
		rainures.addAll(sorted);
	}
	
	
	/**
	 * Assemble les opérations colinéaires et proches.
	 *
	 * @param operations liste d'opérations à assembler
	 * @param checkwidth           si True vérifie que la largeur est également
	 *                             identique
	 * @param checkdepth           si vrai vérifie que la profondeur est également
	 *                             identique
	 * @return retourne une liste d'opérations assemblées
	 */
	public static List<RainureGcode> assembleRainures(List<RainureGcode> operations, boolean checkwidth, boolean checkdepth) {
		// Single pass over the input: each groove is compared only with groups already built, in
		// their order, and joins the first that is aligned with it, has matching width and depth
		// when asked, and touches it end to start or start to end within EPSILON. Joining mutates
		// that group's first groove, still an element of the input, pushing its end or start
		// outward only if that extends it. The result depends on input order, and groups that meet
		// only after extension stay separate.
		List<RainureGcode> assembledOperations = new ArrayList<>();

		for (RainureGcode currentOperation : operations) {
			boolean merged = false;
			// Parcours des opérations déjà assemblées
			for (RainureGcode assembledOperation : assembledOperations) {
				// Cherche à assembler l'opération courant avec aux autres opérations
				RainureGcode operationToCompareWith = assembledOperation;
				// Vérifie si les opérations sont alignées
				if (!isAligned(operationToCompareWith, currentOperation)) {
					continue; // Passe à la prochaine opération si elles ne sont pas alignées
				}

				// Vérifie si les largeurs et profondeurs sont cohérentes si spécifiées
				if ((checkwidth && operationToCompareWith.getWidth() != currentOperation.getWidth())
						|| (checkdepth && operationToCompareWith.getDepth() != currentOperation.getDepth())) {
					continue;
				}

				// Déterminer si les opérations sont géométriquement proches
				boolean alignedOnX = operationToCompareWith.getStart().x == currentOperation.getStart().x;
				double distanceEndToStart = calculateDistance(operationToCompareWith.getEnd(), currentOperation.getStart());
				double distanceStartToEnd = calculateDistance(currentOperation.getEnd(), operationToCompareWith.getStart());

				// Example: group (0,100) to (0,500) and groove (0,505) to (0,900), both along Y:
				// the gap is 5, within 10, and 900 > 500, so the group now ends at (0,900).
				if (distanceEndToStart <= EPSILON) {
					// La fin de la première opération est proche du début de la seconde
					if (alignedOnX) {
						if (currentOperation.getEnd().y > operationToCompareWith.getEnd().y) {
							operationToCompareWith.setEnd(currentOperation.getEnd());
						}
					} else {
						if (currentOperation.getEnd().x > operationToCompareWith.getEnd().x) {
							operationToCompareWith.setEnd(currentOperation.getEnd());
						}
					}
					merged = true;
					break; // Assemblage effectué, passe à la prochaine opération
				} else if (distanceStartToEnd <= EPSILON) {
					// Le début de la première opération est proche de la fin de la seconde
					if (alignedOnX) {
						// Mirror case: the groove ends near the group's start, so the group start
						// moves back to the groove's start if that lies lower on the axis.
						if (currentOperation.getStart().y < operationToCompareWith.getStart().y) {
							operationToCompareWith.setStart(currentOperation.getStart());
						}
					} else {
						if (currentOperation.getStart().x < operationToCompareWith.getStart().x) {
							operationToCompareWith.setStart(currentOperation.getStart());
						}
					}
					merged = true;
					break; // Assemblage effectué, passe à la prochaine opération
				}
			}

			// Si aucune opération proche n'a été trouvée, ajoute l'opération courante à la
			// liste
			if (!merged) {
				assembledOperations.add(currentOperation);
			}
		}

		// Remplace la liste des opérations par les opérations assemblées
		operations.clear();
		// The caller's list is cleared and refilled with the groups; the returned list is a
		// different list object holding the same elements.
		operations.addAll(assembledOperations);
		return assembledOperations;
	}

	/**
	 * Vérifie si deux opérations sont alignées (sur les axes X ou Y).
	 *
	 * @param operation1 première opération
	 * @param operation2 seconde opération
	 * @return true si les opérations sont alignées, sinon false
	 */
	private static boolean isAligned(RainureGcode operation1, RainureGcode operation2) {
		// Vérifie les alignements sur les axes X et Y
		if ((operation1.getStart().x == operation2.getStart().x && operation1.getdirection().equals(Vector3.Y)
				&& operation2.getdirection().equals(Vector3.Y))
				|| (operation1.getStart().y == operation2.getStart().y && operation1.getdirection().equals(Vector3.X)
						&& operation2.getdirection().equals(Vector3.X))) {
			// Alignment needs exact float equality of the shared coordinate and both directions
			// equal to the same unit axis, X or Y; grooves with any other direction vector never
			// align.
			return true;
		}
		return false;
	}

	/**
	 * Calcule la distance euclidienne entre deux points.
	 *
	 * @param point1 premier point
	 * @param point2 second point
	 * @return distance entre les deux points
	 */
	private static double calculateDistance(Vector3 point1, Vector3 point2) {
		// Only x and y count; z is ignored, so points differing only in z are at distance 0.
		return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
	}

	public static List<Cuboid> getcuboidsforPlan(PlanUsinage plan, Piece2D piece) {
		// Keeps only grooves and cavities that open onto the plan, each wrapped as a Cuboid for
		// that plan; other child types are skipped.
		List<Cuboid> cuboids = new ArrayList<Cuboid>();
		for (DesignObject3D cv : piece.getChilds()) {
			if (!(cv instanceof Rainure) && !(cv instanceof Cavity)) {
				continue;
			}
			if (Util.candrawUsinage((Usinage) cv, plan)) {
				cuboids.add(new Cuboid((Usinage) cv, plan));
			}
		}
		return cuboids;
	}

	public static List<Cercle2D> gettrousforPlan(PlanUsinage plan, Piece2D piece) {
		// Holes drilled toward this plan, each converted to a Cercle2D for that plan.
		List<Cercle2D> trous = new ArrayList<Cercle2D>();
		for (DesignObject3D tr : piece.getChilds()) {
			if (tr instanceof Trou) {
				if (Util.candrawTrou((Trou) tr, plan)) {
					trous.add(new Cercle2D((Trou) tr, plan));
				}
			}
		}
		return trous;
	}

	public static List<Usinage> getRainureforPlan(PlanUsinage plan, Piece2D piece) {
		// Same filter as getcuboidsforPlan, returning the machining objects themselves rather than
		// plan shapes.
		List<Usinage> cuboids = new ArrayList<Usinage>();
		for (DesignObject3D cv : piece.getChilds()) {
			if (!(cv instanceof Rainure) && !(cv instanceof Cavity)) {
				continue;
			}
			if (Util.candrawUsinage((Usinage) cv, plan)) {
				cuboids.add((Usinage) cv);
			}
		}
		return cuboids;
	}

	public static List<Usinage> gettrous(PlanUsinage plan, Piece2D piece) {
		// Same selection as gettrousforPlan, returning the raw holes.
		List<Usinage> trous = new ArrayList<Usinage>();
		for (DesignObject3D tr : piece.getChilds()) {
			if (tr instanceof Trou) {
				if (Util.candrawTrou((Trou) tr, plan)) {
					trous.add((Usinage) tr);
				}
			}
		}
		return trous;
	}

	public static List<Usinage> getUsinagesForPlan(PlanUsinage plan, Piece2D piece) {
		// Union of both filters in the children's original order, with grooves, cavities and holes
		// interleaved.
		List<Usinage> usinages = new ArrayList<Usinage>();
		for (DesignObject3D usin : piece.getChilds()) {
			if (usin instanceof Rainure || usin instanceof Cavity) {
				if (Util.candrawUsinage((Usinage) usin, plan)) {
					usinages.add((Usinage) usin);
				}
			} else if (usin instanceof Trou) {
				if (Util.candrawTrou((Trou) usin, plan)) {
					usinages.add((Usinage) usin);
				}
			}
		}
		return usinages;
	}

	public static double getPieceH(Piece2D piece, PlanUsinage perspectiveview) {
		// A null plan defaults to FRONT; the mapping matches getDesignHeight.
		if (perspectiveview == null) {
			perspectiveview = PlanUsinage.FRONT;
		}
		switch (perspectiveview) {
		case FRONT:// face

			return piece.getHauteurext();
		case BACK:// arriere
			return piece.getHauteurext();

		case LEFT:
			return piece.getHauteurext();

		case RIGHT:
			return piece.getHauteurext();

		case TOP:

			return piece.getProfondeurext();

		case DOWN:
			return piece.getProfondeurext();

		}
		return 0.00001;
	}

	public static double getPieceL(Piece2D piece, PlanUsinage perspectiveview) {
		// Null also defaults to FRONT; length for FRONT, BACK, TOP and DOWN, depth for the side
		// views.
		if (perspectiveview == null) {
			perspectiveview = PlanUsinage.FRONT;
		}
		switch (perspectiveview) {
		case FRONT:// face

			return piece.getLongeurext();
		case BACK:// arriere
			return piece.getLongeurext();

		case LEFT:
			return piece.getProfondeurext();

		case RIGHT:
			return piece.getProfondeurext();

		case TOP:

			return piece.getLongeurext();

		case DOWN:
			return piece.getLongeurext();

		}
		return 0.00001;
	}

	public static double round(double d, int precision) {
		// Scales by 10^precision, rounds to the nearest long with halves going up, and scales
		// back; the result is still a binary double, so round(12.3456, 2) gives about 12.35.
		// Scaled values beyond the long range saturate at Long.MAX_VALUE or Long.MIN_VALUE.
		return (Math.round(d * (Math.pow(10, precision))) * Math.pow(10, -precision));
	}

	public static boolean epsilonEquals(float f1, float f2, float epsilon) {
		// Inclusive band: true when f2 lies in [f1 - epsilon, f1 + epsilon]; 1.0 and 1.05 with
		// epsilon 0.1 give true.
		if ((f1 + epsilon) >= f2 && (f1 - epsilon) <= f2) {
			return true;
		} else {
			return false;
		}
	}

	public static Vector3 getDesignAxe(DesignObject3D deisgn) {

		// Axis of the largest outer size; ties prefer X, then Y, then Z. Example: 600 x 18 x 100
		// gives X, and 18 x 18 x 5 also gives X.
		double rainurelength = Math.max(Math.max(deisgn.getLongeurext(), deisgn.getHauteurext()), deisgn.getProfondeurext());
		if (rainurelength == deisgn.getLongeurext()) {
			return Vector3.X;
		}
		if (rainurelength == deisgn.getHauteurext()) {
			return Vector3.Y;
		} else {
			return Vector3.Z;
		}
	}

	public static Rainure getPieceAxeRainure(Piece2D piece) {

		Rainure rainure = null;
		// Keeps the longest groove; on equal length the one whose main axis lies along the larger
		// piece dimension wins, scored by dotting its unit axis with the piece sizes, and on a
		// further tie the earlier stays. Returns null when the piece has no groove. Example: piece
		// 600 x 400 x 18, grooves of length 300 along X and Y score 600 and 400, so the X one is
		// kept.
		for (DesignObject3D usinage : piece.getChilds()) {
			if (usinage instanceof Rainure) {
				Rainure rainureX = (Rainure) usinage;
				if (rainure != null) {
					if (rainureX.getRainureLength() > rainure.getRainureLength()) {
						rainure = rainureX;

					} else if (rainureX.getRainureLength() == rainure.getRainureLength()) {
						Vector3 rainureXAxe = Util.getDesignAxe(rainureX);
						Vector3 rainureAxe = Util.getDesignAxe(rainure);
						Vector3 pieceDimension = new Vector3((float) piece.getLongeurext(), (float) piece.getHauteurext(),
								(float) piece.getProfondeurext());
						rainure = rainureXAxe.dot(pieceDimension) > rainureAxe.dot(pieceDimension) ? rainureX : rainure;

					}

				} else {
					rainure = (Rainure) usinage;
				}
			}

		}
		return rainure;

	}

	public static List<PieceCoupe> compactPieces2D(List<Piece2D> pieces) {

		List<PieceCoupe> coupePieces = new ArrayList<PieceCoupe>();
		// Groups pieces into cut entries: each piece goes to the first existing entry whose
		// contains accepts it, otherwise it starts a new entry named after the piece; entries keep
		// first-seen order.
		for (Piece2D piece : pieces) {

			boolean found = false;
			if (!coupePieces.isEmpty()) {
				for (PieceCoupe coupe : coupePieces) {

					if (coupe.contains(piece)) {
						coupe.addPiece(piece);
						found = true;
						break;

					}

				}

			}

			if (!found) {
				PieceCoupe coupe = new PieceCoupe(piece.getName(), piece);
				coupePieces.add(coupe);

			}

		}

		return coupePieces;

	}

}
