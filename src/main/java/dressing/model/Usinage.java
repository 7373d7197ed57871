package dressing.model;

import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.CamShape;
import dressing.cam.model.Cercle2D;
import dressing.cam.model.Cuboid;
import dressing.cam.model.Operation;
import dressing.cam.model.PlanUsinage;

import java.util.ArrayList;
import java.util.List;

/**
 * Usinage d'une piece (trou, rainure, cavite) : une boite dans le repere de la piece.
 */
public abstract class Usinage extends DesignObject3D {

	private transient FaceModel face;

	@Override
	public boolean canHold(DesignObject3D child) {
		return false;
	}

	public DesignObject3D getMother() {
		return getParentdesign();
	}

	public void setFace(FaceModel face) {
		this.face = face;
	}

	public void setPosition(Vector3 position) {
		setXpos(position.x);
		setYpos(position.y);
		setZpos(position.z);
	}

	public void setSize(Vector3 size) {
		setLongeurext(size.x);
		setHauteurext(size.y);
		setProfondeurext(size.z);
	}

	/**
	 * Les huit coins de la boite dans le repere de la piece.
	 */
	public ArrayList<Vector3> getCorners() {
		ArrayList<Vector3> corners = new ArrayList<>();
		Vector3 p = getPosition();
		Vector3 s = getSize();
		for (int i = 0; i < 8; i++) {
			corners.add(new Vector3(p.x + ((i & 1) != 0 ? s.x : 0), p.y + ((i & 2) != 0 ? s.y : 0),
					p.z + ((i & 4) != 0 ? s.z : 0)));
		}
		return corners;
	}

	/**
	 * La face par laquelle l'usinage entre dans la piece.
	 */
	public PlanUsinage getprimaryPlan() {
		for (PlanUsinage plan : PlanUsinage.values()) {
			if (isSolid(plan)) {
				return plan;
			}
		}
		return PlanUsinage.FRONT;
	}

	/**
	 * Vrai si l'usinage debouche sur la face donnee de sa piece.
	 */
	public boolean isSolid(PlanUsinage plan) {
		return getParentdesign() instanceof Piece2D && dressing.cam.model.Util.candrawUsinage(this, plan);
	}

	public CamShape getShape() throws DesignException {
		if (!(getParentdesign() instanceof Piece2D)) {
			throw new DesignException("L'usinage " + getName() + " n'est pas sur une piece");
		}
		if (this instanceof Trou) {
			return new Cercle2D((Trou) this, getprimaryPlan());
		}
		return new Cuboid(this, getprimaryPlan());
	}

	public List<Operation> getOperations() {
		List<Operation> operations = new ArrayList<>();
		try {
			operations.add(new Operation(this, getShape()));
		} catch (DesignException e) {
			e.printStackTrace();
		}
		return operations;
	}
}
