/*
 * Represents a drilled hole as a machining element. Its placement comes from the inherited
 * position, while depth, diameters and direction are its own fields. The direction drives the
 * geometry: the end point, the size on each axis, the opposite direction, the primary machining
 * plane, and whether the hole is solid or lateral on a given plane. getSystemEquation pairs
 * equation keys with a UsinageTrou's expressions, and updateproperties later reads resolved
 * equations under those same keys back into the fields. Each setter fires a property change
 * carrying the old and new value.
 */
package dressing.model;

import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.Direction;
import dressing.cam.model.PlanUsinage;

import java.util.ArrayList;
import java.util.List;

import org.frs.debitage.engine.core.evalutor.Couple;
import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.UsinageTrou;

public class Trou extends Usinage {
	/**
	 * Length of the hole along its direction; the size getters also use it as the extent on the
	 * direction's axis.
	 */
	private double depth; 
	/**
	 * Depth for the opposite side; updateproperties copies the own depth here when no opposite
	 * equation exists.
	 */
	private double oppositeTrouDepth;  
	private double diameter;	
	/**
	 * Diameter for the opposite side, with the same fallback to the own diameter in
	 * updateproperties.
	 */
	private double oppositeDiameter;
	/**
	 * Left null by the no-argument constructor, and a switch on a null enum throws
	 * NullPointerException, so setDirection must be called before any of the geometry methods.
	 */
	private Direction direction;

	public Trou(Direction direction) {
		this.direction = direction;
	}

	public Trou() {

	}

	

	/**
	 * Built from the inherited relative position, unlike getEndPoint, which uses the absolute one.
	 */
	public Vector3 getStart() {
		Vector3 start = new Vector3();
		start.set((float) getXpos(), (float) getYpos(), (float) getZpos());
		return start;
	}

	/**
	 * Sets an offset of depth along the direction's axis, with its sign taken from PLUS or MINUS,
	 * then adds the start. For example, start (10,20,5) with XMINUS and depth 12 gives (-2,20,5).
	 * Any value outside the six cases leaves the offset at zero and returns the start.
	 */
	public Vector3 getEnd() {
		Vector3 end = new Vector3();
		switch (direction) {
		case XPLUS:
			end.set((float) getDepth(), 0, 0);
			break;

		case XMINUS:
			end.set((float) -getDepth(), 0, 0);
			break;

		case YPLUS:
			end.set(0, (float) getDepth(), 0);
			break;

		case YMINUS:
			end.set(0, (float) -getDepth(), 0);
			break;

		case ZPLUS:
			end.set(0, 0, (float) getDepth());
			break;

		case ZMINUS:
			end.set(0, 0, (float) -getDepth());
			break;

		default:
			break;
		}

		end.add(getStart());
		return end;
	}

	public double getDepth() {
		return depth;
	}

	public double getDiameter() {
		return diameter;
	}

	public void setDepth(double depth) {
		double oldValue = this.depth;
		this.depth = depth;
		this.firePropertyChange("depth", oldValue, depth);
	}

	public double getOppositeTrouDepth() {
		return oppositeTrouDepth;
	}

	public void setOppositeTrouDepth(double oppositeTrouDepth) {
		double oldValue = this.oppositeTrouDepth;
		this.oppositeTrouDepth = oppositeTrouDepth;
		this.firePropertyChange("oppositeTrouDepth", oldValue, oppositeTrouDepth);
	}

	public void setDiameter(double diameter) {
		double oldValue = this.diameter;
		this.diameter = diameter;
		this.firePropertyChange("diameter", oldValue, diameter);
	}

	public double getOppositeDiameter() {
		return oppositeDiameter;
	}

	public void setOppositeDiameter(double oppositeDiameter) {
		double oldValue = this.oppositeDiameter;
		this.oppositeDiameter = oppositeDiameter;
		this.firePropertyChange("oppositeDiameter", oldValue, oppositeDiameter);
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(Direction direction) {
		Direction oldValue = this.direction;
		this.direction = direction;
		this.firePropertyChange("direction", oldValue, direction);

	}

	/**
	 * @return the direction
	 */
	public Direction getDirection() {
		return direction;
	}

	/**
	 * Always reports the hole as not drawable.
	 */
	@Override
	public boolean isdrawable() {

		return false;
	}

	/**
	 * Notifications stay off while the fields change, and the finally block turns them back on
	 * even when an equation is missing.
	 */
	@Override
	protected void updateproperties(ArrayList<Equation> equations) throws GeometricEngineException {
		setNotificationon(false);
		Equation eq = null;
		try {
			// A null list leaves every field unchanged. A missing required key throws, and any
			// fields already set before that key keep their new values.
			if (equations != null) {

				// update diameter
				eq = Equation.FIND_EQUATION("@this.troudiametre@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.troudiametre@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				setDiameter(eq.getEvaluation(null));

				// update depth
				eq = Equation.FIND_EQUATION("@this.troudepth@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.troudepth@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);

				setDepth(eq.getEvaluation(null));

				// update opposite depth
				eq = Equation.FIND_EQUATION("@opposite.troudepth@", equations);
				// Diameter and depth must be set first, because a missing opposite equation falls
				// back to the values just assigned to this.depth and this.diameter.
				if (eq != null) {
					GeomtericEngine.getInstance().resolveEquation(eq);
					setOppositeTrouDepth(eq.getEvaluation(null));
				} else {
					System.err.println("@opposite.troudepth@ not found to update");
					setOppositeTrouDepth(this.depth);
				}

				// update opposite diameter

				eq = Equation.FIND_EQUATION("@opposite.troudiametre@", equations);
				if (eq != null) {
					GeomtericEngine.getInstance().resolveEquation(eq);
					setOppositeDiameter(eq.getEvaluation(null));
				} else {
					System.err.println("@opposite.troudiametre@ not found to update");
					setOppositeDiameter(this.diameter);
				}

				// update posx

				eq = Equation.FIND_EQUATION("@this.posx@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posx@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				setXpos(eq.getEvaluation(null));

				// update posy

				eq = Equation.FIND_EQUATION("@this.posy@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posy@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				setYpos(eq.getEvaluation(null));

				// update posz

				eq = Equation.FIND_EQUATION("@this.posz@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posz@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				setZpos(eq.getEvaluation(null));
			}
		} catch (GeometricEngineException e) {
			// Prints the trace, then rethrows so the caller still sees the failure.
			e.printStackTrace();
			throw e;
		} finally {
			setNotificationon(true);
		}
	}

	@Override
	public String toString() {
		return "Trou" + getName() + "[xcenter=" + getXpos() + ", ycenter=" + getYpos() + ", zcenter=" + getZpos()
				+ ", depth=" + depth + ", diameter=" + diameter + ", direction=" + direction + "]";
	}

	/**
	 * True when the hole's axis is not the axis paired with the plane. FRONT and BACK accept X and
	 * Y directions, LEFT and RIGHT accept Y and Z, and TOP and DOWN accept X and Z. For example,
	 * an XPLUS hole is lateral on TOP but not on LEFT.
	 */
	public boolean isLateral(PlanUsinage pl) {
		switch (pl) {
		case FRONT:
			if (getDirection() == Direction.XMINUS || getDirection() == Direction.XPLUS
					|| getDirection() == Direction.YPLUS || getDirection() == Direction.YMINUS)
				return true;

			return false;

		case BACK:
			if (getDirection() == Direction.XMINUS || getDirection() == Direction.XPLUS
					|| getDirection() == Direction.YPLUS || getDirection() == Direction.YMINUS)
				return true;

			return false;

		case LEFT:
			if (getDirection() == Direction.ZMINUS || getDirection() == Direction.ZPLUS
					|| getDirection() == Direction.YPLUS || getDirection() == Direction.YMINUS)
				return true;

			return false;

		case RIGHT:
			if (getDirection() == Direction.ZMINUS || getDirection() == Direction.ZPLUS
					|| getDirection() == Direction.YPLUS || getDirection() == Direction.YMINUS)
				return true;

			return false;

		case TOP:
			if (getDirection() == Direction.ZMINUS || getDirection() == Direction.ZPLUS
					|| getDirection() == Direction.XMINUS || getDirection() == Direction.XPLUS)
				return true;

			return false;

		case DOWN:
			if (getDirection() == Direction.ZMINUS || getDirection() == Direction.ZPLUS
					|| getDirection() == Direction.XMINUS || getDirection() == Direction.XPLUS)
				return true;

			return false;

		default:
			break;
		}
		return false;
	}

	/**
	 * True only for the single direction whose getprimaryPlan result equals pl, for example ZMINUS
	 * on FRONT; every other plane and direction pair gives false.
	 */
	@Override
	public boolean isSolid(PlanUsinage pl) {
		switch (pl) {
		case FRONT:
			if (getDirection() == Direction.ZMINUS)
				return true;
			return false;

		case BACK:
			if (getDirection() == Direction.ZPLUS)
				return true;
			return false;

		case LEFT:
			if (getDirection() == Direction.XPLUS)
				return true;
			return false;

		case RIGHT:
			if (getDirection() == Direction.XMINUS)
				return true;
			return false;

		case TOP:
			if (getDirection() == Direction.YMINUS)
				return true;
			return false;

		case DOWN:
			if (getDirection() == Direction.YPLUS)
				return true;
			return false;

		default:
			break;
		}
		return false;
	}

	/**
	 * Maps each direction to the plane that isSolid accepts for it; any other value falls back to
	 * FRONT.
	 */
	@Override
	public PlanUsinage getprimaryPlan() {
		switch (getDirection()) {
		case XPLUS:
			return PlanUsinage.LEFT;
		case XMINUS:
			return PlanUsinage.RIGHT;
		case YPLUS:
			return PlanUsinage.DOWN;
		case YMINUS:
			return PlanUsinage.TOP;
		case ZPLUS:
			return PlanUsinage.BACK;
		case ZMINUS:
			return PlanUsinage.FRONT;	
		default:
			break;
		}
		return PlanUsinage.FRONT;
	}

	/**
	 * Only a UsinageTrou yields equations; any other object, including null, gives an empty list.
	 * The opposite keys take the opposite expressions when the flag is set, or when the expression
	 * text is non-empty and not "false". Otherwise they repeat the hole's own depth and diameter,
	 * so a list built here always supplies both opposite keys.
	 */
	@Override
	public List<Couple> getSystemEquation(Object emf) {
		List<Couple> systemesequations = new ArrayList<>();
		if (emf instanceof UsinageTrou && emf!=null) {
			UsinageTrou utr = (UsinageTrou) emf;
			systemesequations.add(new Couple("@this.posx@", utr.getX()));
			systemesequations.add(new Couple("@this.posy@", utr.getY()));
			systemesequations.add(new Couple("@this.posz@", utr.getZ()));
			systemesequations.add(new Couple("@this.troudiametre@", utr.getDiameter()));
			systemesequations.add(new Couple("@this.troudepth@", utr.getProfondeur()));
			if (utr.isHaveopposite()
					|| (!utr.getHaveOppositeExpression().isEmpty() && !utr.getHaveOppositeExpression().trim().contentEquals("false"))) {
				systemesequations.add(new Couple("@opposite.troudepth@", utr.getOppositeProfondeur()));
				systemesequations.add(new Couple("@opposite.troudiametre@", utr.getOppositeDiameter()));
			} else {
				systemesequations.add(new Couple("@opposite.troudepth@", utr.getProfondeur()));
				systemesequations.add(new Couple("@opposite.troudiametre@", utr.getDiameter()));
			}
			return systemesequations;
		}
		return systemesequations;
	}

	/**
	 * Works like getEnd but from the absolute position and in double precision, moving only the
	 * coordinate on the direction's axis by depth.
	 */
	public Point3D getEndPoint() {
		Point3D point = new Point3D();
		double x = getXPosABS();
		double y = getYPosABS();
		double z = getZPosABS();
		
		Direction direction= getDirection();
		
		switch (direction) {
		case XPLUS:
			x=	getXPosABS()+getDepth();
			break;

		case XMINUS:
			x=	getXPosABS()-getDepth();
			break;

		case YPLUS:
			y=	getYPosABS()+getDepth();
			break;

		case YMINUS:
			y=	getYPosABS()-getDepth();
			break;

		case ZPLUS:
			z=	getZPosABS()+getDepth();
			break;

		case ZMINUS:
			z=	getZPosABS()-getDepth();
			break;
		default:
			break;	
		}
		
		point.setX(x);
		point.setY(y);
		point.setZ(z);
		
		return  point;
	}
	
	
	/**
	 * Flips the sign while keeping the same axis; any other value falls back to XPLUS.
	 */
	public Direction getOppositeDirection() {
		Direction direction= getDirection();
		switch (direction) {
		case XPLUS:
			return Direction.XMINUS;

		case XMINUS:
			return Direction.XPLUS;

		case YPLUS:
			return Direction.YMINUS;

		case YMINUS:
			return Direction.YPLUS;

		case ZPLUS:
			return Direction.ZMINUS;

		case ZMINUS:
			return Direction.ZPLUS;
		default:
			break;	
		}
		return Direction.XPLUS;
	}

	/**
	 * The three size getters give the hole's bounding box: depth on the direction's axis and
	 * diameter on the other two. For example, YPLUS with depth 12 and diameter 8 gives sizes 8, 12
	 * and 8. Values outside the six cases fall back to the inherited external dimension.
	 */
	@Override
	public double getXSize() {

		switch (direction) {
		case XPLUS:
		case XMINUS:
			return getDepth();

		case YPLUS:
		case YMINUS:
			return getDiameter();

		case ZPLUS:
		case ZMINUS:
			return getDiameter();
		default:
			break;	
		}

		return getLongeurext();
	}

	@Override
	public double getYSize() {

		switch (direction) {
		case XPLUS:
		case XMINUS:
			return getDiameter();

		case YPLUS:
		case YMINUS:
			return getDepth();

		case ZPLUS:
		case ZMINUS:
			return getDiameter();
		default:
			break;	
		}


		return getHauteurext();
	}

	@Override
	public double getZSize() {

		switch (direction) {
		case XPLUS:
		case XMINUS:
			return getDiameter();

		case YPLUS:
		case YMINUS:
			return getDiameter();

		case ZPLUS:
		case ZMINUS:
			return getDepth();
		default:
			break;	
		}


		return getProfondeurext();
	}
}
