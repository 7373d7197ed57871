/*
 * Adds inner dimensions and three materials to the design object, and each change is announced
 * through firePropertyChange with its old and new value. The geometric engine drives the sizes:
 * getSystemEquation supplies default equations for position and outer size, and after resolution
 * updateproperties sets the outer values through the superclass and then the inner ones. The
 * material and controller fields are transient, so Java serialization skips them.
 */
package dressing.model;

import dressing.controller.DependenceResponsibilityCenter;

import java.util.ArrayList;
import java.util.List;

import org.frs.debitage.engine.core.evalutor.Couple;
import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.Material;
import param.MechanicDesign;

/**
 * Un espace (caisson, module) : ses dimensions exterieures et interieures, ses materiaux, ses pieces et sous-espaces.
 */
public class Space3D extends DesignObject3D {

	protected double longeurint;
	protected double hauteurint;
	protected double profondeurint;

	private transient Material basematerial;
	private transient Material backmaterial;
	private transient Material facadeMaterial;

	private transient DependenceResponsibilityCenter dependenceController;

	@Override
	public boolean canHold(DesignObject3D child) {
		// Only pieces, nested spaces and accessories may be placed inside a space; any other child
		// is refused.
		return child instanceof Piece2D || child instanceof Space3D || child instanceof Accessoire;
	}

	public double getLongeurint() {
		return longeurint;
	}

	public void setLongeurint(double longeurint) {
		double old = this.longeurint;
		// The old value is read before the assignment so that listeners receive the actual change.
		this.longeurint = longeurint;
		firePropertyChange("longeurint", old, longeurint);
	}

	public double getHauteurint() {
		return hauteurint;
	}

	public void setHauteurint(double hauteurint) {
		double old = this.hauteurint;
		this.hauteurint = hauteurint;
		firePropertyChange("hauteurint", old, hauteurint);
	}

	public double getProfondeurint() {
		return profondeurint;
	}

	public void setProfondeurint(double profondeurint) {
		double old = this.profondeurint;
		this.profondeurint = profondeurint;
		firePropertyChange("profondeurint", old, profondeurint);
	}

	public Material getBasematerial() {
		return basematerial;
	}

	public void setBasematerial(Material basematerial) {
		Object old = this.basematerial;
		this.basematerial = basematerial;
		firePropertyChange("basematerial", old, basematerial);
	}

	public Material getBackmaterial() {
		return backmaterial;
	}

	public void setBackmaterial(Material backmaterial) {
		Object old = this.backmaterial;
		this.backmaterial = backmaterial;
		firePropertyChange("backmaterial", old, backmaterial);
	}

	public Material getFacadeMaterial() {
		return facadeMaterial;
	}

	public void setFacadeMaterial(Material facadeMaterial) {
		Object old = this.facadeMaterial;
		this.facadeMaterial = facadeMaterial;
		firePropertyChange("facadeMaterial", old, facadeMaterial);
	}

	public DependenceResponsibilityCenter getDependenceController() {
		return dependenceController;
	}

	public void setDependenceController(DependenceResponsibilityCenter dependenceController) {
		// Stored without a change event, unlike the dimension and material setters.
		this.dependenceController = dependenceController;
	}

	/**
	 * Valeurs par defaut, que les equations du design remplacent : l'espace est a l'origine de son parent et en
	 * occupe l'interieur ; un espace racine prend les dimensions globales du design.
	 */
	@Override
	public List<Couple> getSystemEquation(Object emf) {
		List<Couple> couples = new ArrayList<>();
		// For any other emf the list stays empty and no default is added.
		if (emf instanceof MechanicDesign) {
			couples.add(new Couple("@this.posx@", "0"));
			couples.add(new Couple("@this.posy@", "0"));
			couples.add(new Couple("@this.posz@", "0"));
			// A space with no parent design is a root and takes the global sizes, for example
			// @this.l@ = @global.l@. A nested space takes its parent's inner sizes, for example
			// @this.l@ = @Parent.li@.
			boolean root = getParentdesign() == null;
			couples.add(new Couple("@this.l@", root ? "@global.l@" : "@Parent.li@"));
			couples.add(new Couple("@this.h@", root ? "@global.h@" : "@Parent.hi@"));
			couples.add(new Couple("@this.p@", root ? "@global.p@" : "@Parent.pi@"));
		}
		return couples;
	}

	/**
	 * Les dimensions interieures suivent @this.li@, @this.hi@, @this.pi@ si le design les donne, sinon les exterieures.
	 */
	@Override
	protected void updateproperties(ArrayList<Equation> equations) throws GeometricEngineException {
		// The superclass call comes first so that the outer sizes are already updated when they
		// serve as fallbacks for the inner ones.
		super.updateproperties(equations);
		setLongeurint(optional("@this.li@", equations, getLongeurext()));
		setHauteurint(optional("@this.hi@", equations, getHauteurext()));
		setProfondeurint(optional("@this.pi@", equations, getProfondeurext()));
	}

	private double optional(String key, ArrayList<Equation> equations, double fallback)
			throws GeometricEngineException {
		// With no equation for the key, the fallback is returned, so a space without inner
		// formulas gets inner sizes equal to its outer ones; for example, no @this.li@ with
		// longueur 600 gives longeurint 600.
		Equation eq = Equation.FIND_EQUATION(key, equations);
		if (eq == null) {
			return fallback;
		}
		// The shared engine resolves the equation before it is evaluated. A resolution failure
		// propagates as GeometricEngineException, and the inner-dimension setters after the
		// failing one are not reached.
		GeomtericEngine.getInstance().resolveEquation(eq);
		return eq.getEvaluation(null);
	}

	@Override
	public String toString() {
		return "Espace " + getName() + "[posx=" + xpos + ", posy=" + ypos + ", posz=" + zpos + ", longeur="
				+ getLongeurext() + ", hauteur=" + getHauteurext() + ", profondeur=" + getProfondeurext() + "]";
	}
}
