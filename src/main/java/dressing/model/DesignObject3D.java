/*
 * Base class for every node of a hierarchical 3D design tree. Each node holds its outer size
 * (longeurext along X, hauteurext along Y, profondeurext along Z), a position relative to its
 * parent, its children, a Properties bag and a mechanic design definition. Setters report changes
 * through firePropertyChange, which is silenced while notificationon is false, and addElement
 * attaches a listener so that events from a child reach the parent as "project.modify".
 * constructGenericDebitage computes sizes and positions: it builds equations, has the shared
 * GeomtericEngine singleton evaluate them, then writes the results into the fields through
 * updateproperties. Deletion, regeneration through update, and the handling of holes and usinages
 * all walk the tree recursively.
 */
package dressing.model;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.debitage.GenericDebitage;
import dressing.model.persistence.mappers.PersistenceValue;
import dressing.model.types.IntersectionType;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.frs.debitage.engine.core.evalutor.Couple;
import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPrivateParam;
import param.MechanicPublicParam;
import param.PieceType;
import param.PublicParamGroup;

import utils.EmfUtils;

public abstract class DesignObject3D implements Solide3D, Serializable {
	/**
	 * Owning node, or null for a root. addElement sets it and deletechild clears it; getRoot,
	 * getRootModule and the absolute-position getters walk up through it.
	 */
	protected DesignObject3D parentdesign;
	/**
	 * Parametric definition behind this node; update, deletechild and constructObject all read it,
	 * and dispose releases it.
	 */
	protected MechanicDesign mechanicDesignDefinition;
	public int sceneNumber;
	/**
	 * Direct children in insertion order. getChilds recreates the list when it is null, but
	 * addElement, deletechild and getChildren use the field directly.
	 */
	protected List<DesignObject3D> childs;
	/**
	 * Outer extents. getXSize, getYSize, getZSize and redifinePoints show that longeurext is the X
	 * size, hauteurext the Y size and profondeurext the Z size.
	 */
	protected double longeurext;
	protected double profondeurext;
	protected double hauteurext;

	protected String name = "";
	/**
	 * Gate checked by firePropertyChange. It is transient, so Java serialization does not restore
	 * it.
	 */
	private transient boolean notificationon = true;
	/**
	 * Position relative to the parent's origin; the ABS getters add these offsets up the parent
	 * chain.
	 */
	protected double xpos;
	protected double ypos;
	protected double zpos;
	/**
	 * Free-form key/value bag. The debitage step writes into it (EXIST, MATERIAL_TYPE,
	 * VITRE_MATERIAL_TYPE, FACADE_TYPE), and the map-style delegates further down expose it.
	 */
	Properties props = new Properties();

	/**
	 * Identifier marked for the persistence mapper; it starts null and changes only through setID.
	 */
	@PersistenceValue
	protected UUID ID = null;

	Kitchen kitchen;

	protected transient boolean visible = true;

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		boolean oldValue = this.visible;
		this.visible = visible;
		firePropertyChange("visible", oldValue, visible);
	}

	/**
	 * Boxed, so it can hold null, for example after deserialization; isSelected and setSelected
	 * turn null into false before using it.
	 */
	protected transient Boolean selected = false;

	/**
	 * Stored without type arguments; the generic accessors cast it, unchecked, to whatever type
	 * parameters the caller asks for.
	 */
	private transient TransformManager<?, ?> transformManager;

	/**
	 * Error state of this node; each change fires an "errorexist" or "errormsg" event.
	 */
	private transient boolean errorexist = false;
	private transient String errormsg = "";

	/**
	 * Values exported by constructGenericDebitage, keyed by each exported equation's export code.
	 */
	private Map<String, Double> exportedParams = new HashMap<String, Double>();
	
	/**
	 * Static, so all instances share it; getProjectService fills it on first use through OSGi
	 * injection.
	 */
	protected static IProjectService projectService;

	/**
	 * Absolute X is the sum of xpos up the parent chain. For example, a child at x=10 inside a
	 * parent at x=100, under a root at x=5, gives 115. The Y and Z versions work the same way.
	 */
	public double getXPosABS() {
		if (getParentdesign() != null) {
			return getXpos() + getParentdesign().getXPosABS();
		} else {
			return getXpos();
		}
	}

	public double getYPosABS() {
		if (getParentdesign() != null) {
			return getYpos() + getParentdesign().getYPosABS();
		} else {
			return getYpos();
		}
	}

	public double getZPosABS() {
		if (getParentdesign() != null) {
			return getZpos() + getParentdesign().getZPosABS();
		} else {
			return getZpos();
		}
	}

	public DesignObject3D() {
		this.childs = new ArrayList<>();
	}

	public DesignObject3D getParentdesign() {
		return parentdesign;
	}

	public void setParentdesign(DesignObject3D parent) {
		this.parentdesign = parent;
	}

	/**
	 * Returns the live list, not a copy, so callers that add or remove through it skip the
	 * listener and parent wiring done by addElement and deletechild.
	 */
	public List<DesignObject3D> getChilds() {
		if (childs == null) {
			childs = new ArrayList<DesignObject3D>();
		}
		return childs;
	}

	public String getName() {
		return name;
	}

	public void setName(String str) {
		String oldValue = this.name;
		this.name = str;
		firePropertyChange("name", oldValue, str);
	}

	public double getLongeurext() {
		return longeurext;
	}

	public void setLongeurext(double l) {
		double oldValue = this.longeurext;
		this.longeurext = l;
		firePropertyChange("longeurext", oldValue, l);
	}

	public double getProfondeurext() {
		return profondeurext;
	}

	public void setProfondeurext(double p) {
		double oldValue = this.profondeurext;
		this.profondeurext = p;
		firePropertyChange("profondeurext", oldValue, p);
	}

	public double getHauteurext() {
		return hauteurext;
	}

	public void setHauteurext(double h) {
		double oldValue = this.hauteurext;
		this.hauteurext = h;
		firePropertyChange("hauteurext", oldValue, h);
	}

	/**
	 * Subclass rule deciding whether addElement accepts a child; when it returns false, addElement
	 * throws.
	 */
	public abstract boolean canHold(final DesignObject3D child);

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Validation hook; the base version accepts everything.
	 */
	public void check() throws DesignException {
	}

	/**
	 * Follows parentdesign to the topmost node, and returns this when there is no parent.
	 */
	public DesignObject3D getRoot() {
		if (getParentdesign() != null) {
			return getParentdesign().getRoot();
		} else {
			return this;
		}
	}

	/**
	 * Only Piece2D candidates are checked. The walk starts at the tree root, so every node of the
	 * design is visited.
	 */
	public void checkIntersectionWithRoot(DesignObject3D coming) throws DesignException {
		DesignObject3D root = getRoot();
		if (root != null && coming != null) {
			if (coming instanceof Piece2D) {
				checkIntersectionWithSubelements(root, coming);
			}
		}
	}

	/**
	 * Depth-first walk over every descendant of sub, comparing each Piece2D descendant with the
	 * incoming piece through isIntersect.
	 */
	public void checkIntersectionWithSubelements(DesignObject3D sub, DesignObject3D coming) throws DesignException {
		for (DesignObject3D designobject : sub.getChilds()) {
			if (designobject instanceof Piece2D) {
				if (coming instanceof Piece2D) {
					if (designobject.isIntersect(coming) == IntersectionType.INTERSECTION) {
					}
					if (designobject.isIntersect(coming) == IntersectionType.TANGENT) {
					}
				}
			}
			checkIntersectionWithSubelements(designobject, coming);
		}
	}

	/**
	 * A null child or one rejected by canHold throws DesignException. The forwarding listener is
	 * attached before the child joins the list, so any later child event is re-fired by this node
	 * as "project.modify". Because that goes through this node's own firePropertyChange, events
	 * bubble level by level up to the root. The parent link is set last, and then
	 * "project.child.added" fires.
	 */
	public void addElement(DesignObject3D child) throws DesignException, GeometricEngineException {
		if (child == null) {
			throw new DesignException("Impossible d'ajouter un child null");
		}
		if (canHold(child)) {
			child.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Selection changes are not forwarded as project modifications.
					if (!evt.getPropertyName().equalsIgnoreCase("selected")) {
						firePropertyChange("project.modify", null, child);
					}
				}
			});
			childs.add(child);
			child.setParentdesign(this);
			firePropertyChange("project.child.added", null, child);
		} else {
			throw new DesignException("Impossible d'ajouter " + child.getName());
		}
	}



	/**
	 * Transient, so it is null after deserialization; every access goes through
	 * getPropertyChangeSupport, which recreates it.
	 */
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public PropertyChangeSupport getPropertyChangeSupport() {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		return propertyChangeSupport;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Nothing is sent while notificationon is false. PropertyChangeSupport also skips the event
	 * when the old and new values are equal and non-null, so setting the same value again fires
	 * nothing.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (isNotificationon())
			getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	public PropertyChangeListener[] getListeners() {
		return getPropertyChangeSupport().getPropertyChangeListeners();
	}

	/**
	 * Loops over the array returned by getListeners, so removing listeners during the loop does
	 * not disturb the iteration.
	 */
	public void removeAllLsteners() {
		PropertyChangeListener listeners[] = getListeners();
		if (listeners == null)
			return;
		for (PropertyChangeListener listener : listeners) {
			getPropertyChangeSupport().removePropertyChangeListener(listener);
		}
	}

	public void setErrorexist(boolean errorexist) {
		boolean oldValue = this.errorexist;
		this.errorexist = errorexist;
		firePropertyChange("errorexist", oldValue, errorexist);
	}

	public boolean isErrorexist() {
		return errorexist;
	}

	public void setErrormsg(String errormsg1) {
		String oldValue = this.errormsg;
		this.errormsg = errormsg1;
		firePropertyChange("errormsg", oldValue, errormsg1);
	}

	public String getErrormsg() {
		return errormsg;
	}

	/**
	 * Removes every child structurally through deletechild with isuser false, so mechanic
	 * definitions and dependence controllers stay untouched. deletechild clears each child's own
	 * subtree the same way. The copy lets deletechild shrink childs while this loop runs, and each
	 * removed child also loses its listeners.
	 */
	public void clearautomatique(boolean isuser) throws Exception {
		ArrayList<DesignObject3D> list = new ArrayList<>();
		list.addAll(getChilds());
		for (DesignObject3D obj : list) {
			deletechild(obj, false);
			obj.removeAllLsteners();
		}

		list.clear();
		list.trimToSize();
		list = null;
	}

	/**
	 * Builds a tab-indented line for this node, prints it to stdout, then appends each child's
	 * description recursively.
	 */
	public String printDescription() {
		String s = "\t";
		s += " \tDefault design object " + getName() + "\n";
		System.out.println(s);
		for (DesignObject3D child : getChilds()) {
			s += child.printDescription();
		}
		return s;
	}

	/**
	 * User deletion: the definitions are updated and the design is removed from the dependence
	 * system.
	 */
	public boolean deletechild(DesignObject3D child) throws Exception {
		return deletechild(child, true, true);
	}

	/**
	 * isuser drives both flags, so false gives a purely structural removal.
	 */
	public boolean deletechild(DesignObject3D child, boolean isuser) throws Exception {
		return deletechild(child, isuser, isuser);
	}

	/**
	 * Returns false, with no side effects, when child is not a direct child. With isuser, the
	 * child's definition is first detached from the model. For a Piece2D whose definition is not
	 * of type PIECE2D, its element definition is removed from that design's element group.
	 * Otherwise the child's design is removed from this node's design list.
	 */
	public boolean deletechild(DesignObject3D child, boolean isuser, boolean isdeleteFromSystem) throws Exception {
		if (this.childs.contains(child)) {
			if (isuser && child.getMechanicDesignDefinition() != null) {
				MechanicDesign design = child.getMechanicDesignDefinition();
				if (!design.getType().equals(PieceType.PIECE2D) && child instanceof Piece2D
						&& ((Piece2D) child).getMechanicDesignElementDefinition() != null) {
					design.getMechanicelementgroup().getMechanicdesignelment()
							.remove(((Piece2D) child).getMechanicDesignElementDefinition());
				} else if (this.getMechanicDesignDefinition() != null) {
					this.getMechanicDesignDefinition().getMechanicdesign()
							.remove(design);
				}
			}
			// The structural removal itself; its result is what the method returns.
			boolean retval = this.childs.remove(child);
			// The design is deleted from the root module's dependence controller only when the
			// definition type and the Java type agree: PIECE2D with a Piece2D, or any other type
			// with a non-Piece2D. It is also dropped from this node's structure-action references.
			if (isuser && isdeleteFromSystem) {
				if (child.getMechanicDesignDefinition() != null) {

					MechanicDesign design = child.getMechanicDesignDefinition();
					if ((design.getType().equals(PieceType.PIECE2D) && child instanceof Piece2D)
							|| (!design.getType().equals(PieceType.PIECE2D) && !(child instanceof Piece2D)))
						((Space3D) this.getRootModule()).getDependenceController().deleteDesign(design);
					if (this.getMechanicDesignDefinition() != null
							&& this.getMechanicDesignDefinition().getStructureAction() != null
							&& this.getMechanicDesignDefinition().getStructureAction().getCreatedRefences()
									.contains(design)) {
						this.getMechanicDesignDefinition().getStructureAction().getCreatedRefences().remove(design);
					}
				}
			}
			// A Space3D removed by the user also empties its own dependence controller.
			if (child instanceof Space3D && isuser && isdeleteFromSystem) {
				((Space3D) child).getDependenceController().clear();
			}

			// When the user removes an OBSTACLE Space3D or a GOLA piece, the surrounding layout
			// changes, so this node is rebuilt with update(false) once the child is gone.
			boolean updateParent = false;
			if (child != null && child.getMechanicDesignDefinition() != null && child instanceof Space3D && isuser) {
				if (child.getMechanicDesignDefinition().getType().equals(PieceType.OBSTACLE)) {
					updateParent = true;
				}
			}
			if (child != null && child instanceof Piece2D
					&& ((Piece2D) child).getPiecetype().equals(dressing.model.types.PieceType.GOLA) && isuser) {
				updateParent = true;
			}
			// The child's subtree is cleared and unlinked before any update runs, so the rebuild
			// sees the tree without the child.
			child.clearautomatique(isuser);
			child.setParentdesign(null);
			if (updateParent) {
				this.update(false);
			}
			return retval;
		}
		return false;
	}

	/**
	 * Code that turns this off must turn it back on; updateproperties does so in a finally block.
	 */
	public void setNotificationon(boolean notificationon) {
		this.notificationon = notificationon;
	}

	public boolean isNotificationon() {
		return notificationon;
	}

	/**
	 * Returns a copy, so changes to the returned list do not affect childs.
	 */
	public List<Solide3D> getChildren() {
		return new ArrayList<>(childs);
	}

	public double getXPosition() {
		return getXpos();
	}

	public double getYPosition() {
		return getYpos();
	}

	public double getZPosition() {
		return getZpos();
	}

	public double getXpos() {
		return xpos;
	}

	public void setXpos(double xpos) {
		double oldValue = this.xpos;
		this.xpos = xpos;
		firePropertyChange("xpos", oldValue, xpos);
	}

	public double getYpos() {
		return ypos;
	}

	public void setYpos(double ypos) {
		double oldValue = this.ypos;
		this.ypos = ypos;
		firePropertyChange("ypos", oldValue, ypos);
	}

	public double getZpos() {
		return zpos;
	}

	public void setZpos(double zpos) {
		double oldValue = this.zpos;
		this.zpos = zpos;
		firePropertyChange("zpos", oldValue, zpos);
	}

	@Override
	public double gettransparency() {
		return 0;
	}

	/**
	 * A null stored value is turned into false first because the unboxing into oldValue needs a
	 * non-null Boolean. A null argument is stored as is, and isSelected later reports it as false.
	 */
	public void setSelected(Boolean selected) {
		if (this.selected == null) {
			this.selected = false;
		}
		boolean oldValue = this.selected;
		this.selected = selected;
		firePropertyChange("selected", oldValue, selected);
	}

	public Boolean isSelected() {
		if (selected == null) {
			selected = false;
		}
		return selected;
	}

	@Override
	public Solide3D getParent() {
		return getParentdesign();
	}

	public Map<String, Double> getExportedParams() {
		return exportedParams;
	}

	/**
	 * Recomputes this node's geometry from its parameters. For an element definition, the
	 * material, glass material and a free facade type are first written into props for
	 * GenericDebitage to read. createupdateDebitage then fills the equations and props. The
	 * equations are evaluated, and exported values resolved, only when EXIST is true.
	 */
	public void constructGenericDebitage(List<MechanicPrivateParam> privateparams, List<MechanicPublicParam> publicparams,
			Object emf, DesignObject3D parent) throws DesignException, GeometricEngineException {
		if (emf instanceof MechanicDesignElment) {
			if (this instanceof Piece2D) {
				Piece2D piece = (Piece2D) this;
				if (piece.getMaterialType() != null && piece.getMaterialType().getMaterial() != null
						&& piece.getMaterialType().getMaterial().getName() != null
						&& !piece.getMaterialType().getMaterial().getName().isEmpty()) {
					this.put("MATERIAL_TYPE", piece.getMaterialType().getMaterial().getName());
				}
				if (piece.getVitreMaterialType() != null && piece.getVitreMaterialType().getMaterial() != null
						&& piece.getVitreMaterialType().getMaterial().getName() != null
						&& !piece.getVitreMaterialType().getMaterial().getName().isEmpty()) {
					this.put("VITRE_MATERIAL_TYPE", piece.getVitreMaterialType().getMaterial().getName());
				}
			}

			MechanicDesignElment elt = (MechanicDesignElment) emf;
			if (elt.isFacadeTypeFree() && elt.getFacadeType() != null && elt.getFacadeType().getKey() != null
					&& !elt.getFacadeType().getKey().isEmpty()) {
				this.put("FACADE_TYPE", elt.getFacadeType().getKey());
			}
		}

		ArrayList<Equation> equations = new ArrayList<>();

		GenericDebitage.createupdateDebitage(parent, this, privateparams, publicparams, emf, equations);
		// Requires createupdateDebitage to have stored a Boolean under EXIST, since the cast
		// unboxes it.
		if ((boolean) this.get("EXIST")) {
			evaluategeneric(equations);
			List<param.Equation> deisgnEquations = null;
			if (emf instanceof MechanicDesign)
				deisgnEquations = ((MechanicDesign) emf).getEquation();
			else if (emf instanceof MechanicDesignElment)
				deisgnEquations = ((MechanicDesignElment) emf).getEquation();
			if (deisgnEquations != null && !deisgnEquations.isEmpty()) {
				for (param.Equation eq : deisgnEquations) {
					if (eq.isExportvalue() && eq.getExportcode() != null && !eq.getExportcode().isEmpty()) {
						// Equation names wrap the key in @ signs, the same way as @this.h@; for
						// example, key w is looked up as "@w@". The resolved value is stored under
						// the export code.
						Equation eqxple = Equation.FIND_EQUATION("@" + eq.getKey() + "@", equations);
						if (eqxple != null) {
							GeomtericEngine.getInstance().resolveEquation(eqxple);
							exportedParams.put(eq.getExportcode(), eqxple.getEvaluation(null));
						}
					}

				}
			}
		}
		// The engine was given this same list in evaluategeneric; it is cleared once the results
		// have been read.
		equations.clear();
	}

	/**
	 * A null list throws DesignException. The list is loaded into the shared GeomtericEngine
	 * singleton and the engine is reset immediately before updateproperties resolves against the
	 * same list.
	 */
	public void evaluategeneric(ArrayList<Equation> equations) throws GeometricEngineException, DesignException {

		if (equations == null) {
			throw new DesignException("Debitage object is null");
		}
		GeomtericEngine.getInstance().setEquations(equations);
		GeomtericEngine.getInstance().reset();
		updateproperties(equations);
	}

	/**
	 * Resolves six equations in a fixed order (h, l, p, posx, posy, posz) into hauteurext,
	 * longeurext, profondeurext, xpos, ypos and zpos. Notifications are off throughout, so these
	 * setters fire no events, and the finally block turns them back on even when a lookup fails. A
	 * missing equation throws after the earlier fields have already been written.
	 */
	protected void updateproperties(ArrayList<Equation> equations) throws GeometricEngineException {
		setNotificationon(false);
		Equation eq = null;
		try {
			if (equations != null) {
				eq = Equation.FIND_EQUATION("@this.h@", equations);
				if (eq == null) {
					throw new GeometricEngineException(this.name + " @this.h@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setHauteurext(eq.getEvaluation(null));

				eq = Equation.FIND_EQUATION("@this.l@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.l@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setLongeurext(eq.getEvaluation(null));

				eq = Equation.FIND_EQUATION("@this.p@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.p@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setProfondeurext(eq.getEvaluation(null));

				eq = Equation.FIND_EQUATION("@this.posx@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posx@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setXpos(eq.getEvaluation(null));

				eq = Equation.FIND_EQUATION("@this.posy@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posy@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setYpos(eq.getEvaluation(null));

				eq = Equation.FIND_EQUATION("@this.posz@", equations);
				if (eq == null) {
					throw new GeometricEngineException("@this.posz@ not found to update");
				}
				GeomtericEngine.getInstance().resolveEquation(eq);
				this.setZpos(eq.getEvaluation(null));

			}

		} catch (GeometricEngineException e) {
			e.printStackTrace();
			throw e;
		} finally {
			setNotificationon(true);
		}

	}

	/**
	 * Builds a Plan3D for each object and intersects them. A missing result on any axis gives
	 * NOT_RELATED. An axis result for which isPoint is true gives TANGENT. Otherwise the objects
	 * overlap on all three axes and the result is INTERSECTION.
	 */
	public IntersectionType isIntersect(DesignObject3D planche2) {
		DesignObject3D planche1 = this;
		Plan3D ppdroite = new Plan3D(planche1);
		Plan3D pphaut = new Plan3D(planche2);
		Plan3D intersection = ppdroite.getIntersection(pphaut);
		try {
			ppdroite.finalize();
			pphaut.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		IntersectionType type = null;
		if (intersection.getXinter() != null && intersection.getYinter() != null && intersection.getZinter() != null) {
			if (!(intersection.getXinter().isPoint() || intersection.getYinter().isPoint()
					|| intersection.getZinter().isPoint())) {
				type = IntersectionType.INTERSECTION;
			} else {

				type = IntersectionType.TANGENT;
			}
		} else {
			type = IntersectionType.NOT_RELATED;

		}

		try {
			intersection.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return type;
	}
	
	public Point3D getoppositPoint(DesignObject3D planche1) {
		
		
		return new Point3D();
	}
	
	/**
	 * Returns the eight corners of the axis-aligned box in absolute coordinates. a, b, c, d go
	 * round the base face (a, then +X, then +X+Z, then +Z), and e, f, g, h are the same corners
	 * raised by hauteurext. For example, an origin of (0,0,0) with l=600, h=720 and p=560 gives
	 * c=(600,0,560) and g=(600,720,560).
	 */
	public Point3D[] redifinePoints() {
		Point3D extremes[] = new Point3D[8];

		Point3D a = new Point3D(getXPosABS(), getYPosABS(), getZPosABS());

		Point3D b = a.Clone();
		b.setX(b.getX() + getLongeurext());

		Point3D c = b.Clone();
		c.setZ(c.getZ() + getProfondeurext());

		Point3D d = a.Clone();
		d.setZ(a.getZ() + getProfondeurext());

		Point3D e = a.Clone();
		e.setY(e.getY() + getHauteurext());

		Point3D f = e.Clone();
		f.setX(f.getX() + getLongeurext());

		Point3D g = f.Clone();
		g.setZ(g.getZ() + getProfondeurext());

		Point3D h = e.Clone();

		h.setZ(h.getZ() + getProfondeurext());

		extremes[0] = a;
		extremes[1] = b;
		extremes[2] = c;
		extremes[3] = d;
		extremes[4] = e;
		extremes[5] = f;
		extremes[6] = g;
		extremes[7] = h;

		return extremes;
	}

	/**
	 * Same plane construction as isIntersect, but it returns the raw Plan3D intersection instead
	 * of classifying it.
	 */
	public Plan3D getIntersect(DesignObject3D planche2) {
		DesignObject3D planche1 = this;
		Plan3D ppdroite = new Plan3D(planche1);
		Plan3D pphaut = new Plan3D(planche2);
		Plan3D intersection = ppdroite.getIntersection(pphaut);
		return intersection;
	}

	/**
	 * The base version adds nothing to usins itself; it recurses into every child except Usinage
	 * nodes, working on a filtered copy of childs.
	 */
	public void createUsinage(List<Usinage> usins, boolean cavityOnly) throws GeometricEngineException, DesignException {
		List<DesignObject3D> list = new ArrayList<>();
		list.addAll(getChilds());
		list = list.stream().filter(design -> !(design instanceof Usinage)).collect(Collectors.toList());
		for (DesignObject3D d : list) {
			d.createUsinage(usins, cavityOnly);
		}
	}

	public void deleteUsinage() throws GeometricEngineException, DesignException, Exception {
		for (DesignObject3D d : getChilds()) {
			d.deleteUsinage();
		}

	}

	/**
	 * Depth-first search; returns true at the first Trou found anywhere below this node.
	 */
	public Boolean isHasTrous() {
		for (DesignObject3D design : getChilds()) {
			if (design instanceof Trou) {
				return true;
			}
			if (design.isHasTrous()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loops over a copy because deletechild removes from childs. Each Trou is deleted with user
	 * semantics, and every other child is searched recursively.
	 */
	public void deleteTrous() throws Exception {
		for (DesignObject3D d : new ArrayList<>(getChilds())) {
			if (d instanceof Trou) {
				deletechild(d, true);
			} else {
				d.deleteTrous();
			}
		}
	}


	/**
	 * Depth-first search for a Rainure; a node that is also a Trou does not count.
	 */
	public boolean ishasrainure() {
		for (DesignObject3D design : getChilds()) {
			if (design instanceof Rainure && !(design instanceof Trou)) {
				return true;
			}
			if (design.ishasrainure()) {
				return true;
			}
		}
		return false;
	}

	public List<Couple> getSystemEquation(Object emf) {
		return null;
	}

	public ArrayList<Couple> getSystemesequations() {
		return null;
	}

	public ArrayList<Couple> getSystemEquationAsParent() {
		return null;
	}

	public Properties getProps() {
		return props;
	}

	public void setProps(Properties props) {
		this.props = props;
	}

	/**
	 * Map-style delegates to props. The synchronized ones lock this DesignObject3D, while props,
	 * being a Hashtable, also locks itself on each call.
	 */
	public Object put(Object key, Object value) {
		return props.put(key, value);
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public synchronized boolean isEmpty() {
		return props.isEmpty();
	}

	public synchronized Enumeration<Object> keys() {
		return props.keys();
	}

	public synchronized Enumeration<Object> elements() {
		return props.elements();
	}

	public synchronized Object get(Object key) {
		return props.get(key);
	}

	public synchronized void clear() {
		props.clear();
	}

	public Set<Object> keySet() {
		return props.keySet();
	}

	public Collection<Object> values() {
		return props.values();
	}

	public synchronized Object getOrDefault(Object key, Object defaultValue) {
		return props.getOrDefault(key, defaultValue);
	}

	public synchronized boolean remove(Object key, Object value) {
		return props.remove(key, value);
	}

	public synchronized boolean replace(Object key, Object oldValue, Object newValue) {
		return props.replace(key, oldValue, newValue);
	}

	public Set<Map.Entry<Object, Object>> entrySet() {
		return props.entrySet();
	}

	public synchronized boolean containsKey(Object key) {
		return props.containsKey(key);
	}

	/**
	 * Collects every Piece2D below this node depth-first, with each piece listed before its own
	 * descendants.
	 */
	public List<Piece2D> getListPieces() {
		List<Piece2D> pieces = new ArrayList<>();
		for (DesignObject3D design : this.getChilds()) {
			if (design instanceof Piece2D) {
				pieces.add((Piece2D) design);
				pieces.addAll(design.getListPieces());
			} else {
				pieces.addAll(design.getListPieces());
			}
		}
		return pieces;
	}

	/**
	 * Collects side panels (COTE_DROITE or COTE_GAUCHE) depth-first. The search goes down only
	 * through Piece2D and Space3D nodes, so other node types end it.
	 */
	public List<Piece2D> getListCotes() {
		List<Piece2D> pieces = new ArrayList<>();
		for (DesignObject3D design : this.getChilds()) {
			if (design instanceof Piece2D && design != null) {
				Piece2D p = (Piece2D) design;
				if (p.getPiecetype() != null && (p.getPiecetype().equals(dressing.model.types.PieceType.COTE_DROITE)
						|| p.getPiecetype().equals(dressing.model.types.PieceType.COTE_GAUCHE))) {
					pieces.add((Piece2D) design);
				}
			}

			if (design instanceof Piece2D || design instanceof Space3D) {
				pieces.addAll(design.getListCotes());
			}
		}
		return pieces;
	}

	public UUID getID() {
		return ID;
	}

	public void setID(UUID iD) {
		ID = iD;
	}

	/**
	 * Walks the given space, not this node. A Usinage that is not a UsinageNode is collected
	 * without looking inside it; any other node, UsinageNode included, is searched recursively. A
	 * null space gives an empty list.
	 */
	public List<Usinage> getUsinages(DesignObject3D space) {
		List<Usinage> list = new ArrayList<>();
		if (space != null)
			for (DesignObject3D ch : space.getChilds()) {
				if (ch instanceof Usinage && !(ch instanceof UsinageNode)) {
					list.add((Usinage) ch);
				} else {
					list.addAll(getUsinages(ch));
				}
			}
		else
			return list;
		
		return list;
	}

	public MechanicDesign getMechanicDesignDefinition() {
		return mechanicDesignDefinition;
	}

	public void setMechanicDesignDefinition(MechanicDesign mechanicDesignDefinition) {
		Object old = this.mechanicDesignDefinition;
		this.mechanicDesignDefinition = mechanicDesignDefinition;
		firePropertyChange("mechanicDesignDefinition", old, mechanicDesignDefinition);
	}







	/**
	 * Largest profondeurext among the door and facade pieces below this node (the PORTE variants
	 * and FACADE), or 0 when there are none. For example, doors of 18 and 19 give 19.
	 */
	public float getFacadeThickness() {
		float thickness = 0;
		{
			for (DesignObject3D designX : this.getListPieces()) {
				if (designX instanceof Piece2D) {
					Piece2D piece2D = (Piece2D) designX;
					if (piece2D.getPiecetype() == dressing.model.types.PieceType.PORTE
							|| piece2D.getPiecetype() == dressing.model.types.PieceType.PORTE_GAUCHE
							|| piece2D.getPiecetype() == dressing.model.types.PieceType.PORTE_DROITE
							|| piece2D.getPiecetype() == dressing.model.types.PieceType.FACADE
							|| piece2D.getPiecetype() == dressing.model.types.PieceType.PORTE_BAS
							|| piece2D.getPiecetype() == dressing.model.types.PieceType.PORTE_HAUT) {
						float pieceThickness = (float) piece2D.getProfondeurext();
						if (pieceThickness > thickness) {
							thickness = pieceThickness;
						}
					}
				}
			}
		}
		return thickness;
	}

	@Override
	public double getXSize() {
		return getLongeurext();
	}

	@Override
	public double getYSize() {
		return getHauteurext();
	}

	@Override
	public double getZSize() {
		return getProfondeurext();
	}

	@Override
	public BufferedImage getImage() {
		return null;
	}

	@Override
	public boolean isdrawable() {
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		removeAllLsteners();
		super.finalize();
	}

	/**
	 * Regenerates this node from its definition, so mechanicDesignDefinition must be set. A
	 * Piece2D whose definition is not PIECE2D is part of a larger design, so the parent is updated
	 * instead. Otherwise, if the root module's dependence controller maps this definition to a
	 * different instance, that instance is updated instead.
	 */
	public void update(boolean isuser) throws Exception {
		DesignObject3D parent = getParentdesign();

		if (this instanceof Piece2D && !mechanicDesignDefinition.getType().equals(PieceType.PIECE2D)) {
			parent.update(isuser);
			return;
		} else {
			if (parent != null && parent.getRootModule() != null
					&& ((Space3D) parent.getRootModule()).getDependenceController() != null) {
				DesignObject3D systemDesign = (DesignObject3D) ((Space3D) parent.getRootModule())
						.getDependenceController().getIntsatanceToDefinition().get(mechanicDesignDefinition);
				if (systemDesign != null && !systemDesign.equals(this)) {
					systemDesign.update(isuser);
					return;
				}
			}
		}
		boolean isDirectParent = true;

		// The thickness defaults are refreshed from the current principal, second and facade
		// materials before rebuilding, so equations that read global.ep, global.epback or
		// global.epface see the current values.
		PublicParamGroup publicparams = mechanicDesignDefinition.getPublicparamgroup();
		MechanicPublicParam ep = publicparams.getParam("global.ep");
		MechanicPublicParam epback = publicparams.getParam("global.epback");
		MechanicPublicParam epface = publicparams.getParam("global.epface");
		if (ep != null) {
			ep.setDefaultvalue(String.valueOf(mechanicDesignDefinition.getPrincipalmaterial().getEpaisseur()));
		}
		if (epback != null) {
			epback.setDefaultvalue(String.valueOf(mechanicDesignDefinition.getSecondmaterial().getEpaisseur()));

		}

		if (epface != null) {
			epface.setDefaultvalue(String.valueOf(mechanicDesignDefinition.getFacadeMaterial().getEpaisseur()));

		}

		// Children are dropped structurally here, and either constructObject or the root update
		// rebuilds them.
		clearautomatique(false);
		// Definitions created by the parent's structure action, obstacles, and GOLA pieces changed
		// by the user affect the whole layout, so the root Space3DFree is updated instead of just
		// this node.
		boolean regenerateStructure = false;
		if (parent != null) {
			if (parent.getMechanicDesignDefinition() != null
					&& parent.getMechanicDesignDefinition().getStructureAction() != null
					&& parent.getMechanicDesignDefinition().getStructureAction().getCreatedRefences()
							.contains(mechanicDesignDefinition)) {
				regenerateStructure = true;
			} else if (getMechanicDesignDefinition().getType() == PieceType.OBSTACLE) {
				regenerateStructure = true;
			} else if (this instanceof Piece2D
					&& ((Piece2D) this).getPiecetype() == dressing.model.types.PieceType.GOLA && isuser) {
				regenerateStructure = true;
			}
		}
		if (regenerateStructure) {
			((Space3DFree) parent.getRootModule()).update(true);
			return;
		} else {
			
			MechanicDesignCreator.getInstance().constructObject(parent, this, mechanicDesignDefinition,
					MechanicDesignCreator.update, false, isDirectParent, false);
		}
		
		

	}

	public Kitchen getKitchen() {
		return kitchen;
	}

	public void setKitchen(Kitchen kitchen) {
		Kitchen oldValue = this.kitchen;
		this.kitchen = kitchen;
		firePropertyChange("kitchen", oldValue, this.kitchen);
	}

	public int getSceneNumber() {
		return sceneNumber;
	}

	public void setSceneNumber(int sceneNumber) {
		this.sceneNumber = sceneNumber;
	}

	/**
	 * Nearest node, starting with this one, that is a Space3DFree with a definition; null if the
	 * top of the tree is reached without one.
	 */
	public DesignObject3D getRootCaisson() {
		if (this instanceof Space3DFree && this.getMechanicDesignDefinition() != null) {
			return this;
		} else {
			if (this.getParentdesign() == null) {
				return null;
			} else {
				return getParentdesign().getRootCaisson();
			}
		}
	}

	/**
	 * The base version only delegates upward and returns null at the top, so a non-null result
	 * comes from an ancestor class that overrides it.
	 */
	public DesignObject3D getRootModule() {
		if (this.getParentdesign() != null) {
			return getParentdesign().getRootModule();
		}
		return null;
	}

	/**
	 * Toggles only facade parts. A facade Piece2D is set directly. A Space3D whose Piece_Type
	 * parameter has a FACADE type is set as a whole, and any other Space3D with a definition
	 * passes the call on to its children. Everything else is left unchanged.
	 */
	public void setFacadeVisible(boolean visible) {
		if (this instanceof Piece2D && ((Piece2D) this).getPiecetype().isFacade()) {
			this.setVisible(visible);
		} else if (this instanceof Space3D) {

			try {
				if (this.getMechanicDesignDefinition() != null) {
					MechanicPublicParam param1 = this.getMechanicDesignDefinition().getPublicParam("Piece_Type");
					if (param1 == null || param1.getTypedefelement() == null || param1.getKey() == null
							|| !param1.getTypedefelement().getKey().contains("FACADE")) {
						for (DesignObject3D child : getChilds()) {
							child.setFacadeVisible(visible);
						}
					} else {
						this.setVisible(visible);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Makes this node and its whole subtree visible.
	 */
	public void showAll() {
		this.setVisible(true);
		for (DesignObject3D child : getChilds()) {
			child.showAll();
		}
		;
	}

	/**
	 * One-based position in the current kitchen's fausse-facade list or its other list, chosen by
	 * EmfUtils.isFausseFacade. A node in neither list gives 0, since indexOf returns -1.
	 */
	public int getSceneIndex() {
		if (EmfUtils.isFausseFacade(this)) {
			return ((Kitchen) getProjectService().getCurrentKitchen().get()).getElementsFausseFacades().indexOf(this)
					+ 1;
		} else {
			return ((Kitchen) getProjectService().getCurrentKitchen().get()).getElementsWithoutFausseFacades()
					.indexOf(this) + 1;
		}
	}

	@Override
	public <V, R> TransformManager<V, R> getTransformManager() {
		return (TransformManager<V, R>) transformManager;
	}

	@Override
	public <V, R> void setTransformManager(TransformManager<V, R> manager) {
		this.transformManager = manager;
	}


	/**
	 * Injection fills the static field by name, so once it has succeeded every instance reuses the
	 * same service.
	 */
	public IProjectService getProjectService() {
		if(projectService == null) {
			OSGIUtilities.getInstance().injetcService(getClass(), "projectService");
		}
		return projectService;
	}
	
	/**
	 * Tears down the subtree in order: listeners first, then each child recursively, then the
	 * definition, and finally the references are nulled. After this, getChilds hands out a fresh
	 * empty list.
	 */
	public void dispose() {
		removeAllLsteners();
		for (DesignObject3D d : childs) {
			if (d != null)
				d.dispose();
		}
		if(mechanicDesignDefinition!=null) {
			mechanicDesignDefinition.dispose();
		}
		
		childs.clear();
		props.clear();
		parentdesign = null;
		childs = null;
		mechanicDesignDefinition = null;
		props = null;
		propertyChangeSupport = null;
		kitchen = null;
	}
}
