/*
 * Keeps the dependency graph between mechanic designs and the delimiters they create or lean on,
 * and turns changes to it into updates of the matching 3D objects. The graph lives in the chain
 * controller taken from a Space3D root: delimiters listed per axis, the delimiters each design
 * creates, the designs each delimiter constrains, and each design's direction-to-delimiter
 * references. Two local maps tie definitions back to their 3D objects. Registering or deleting a
 * creator gathers the designs held by its delimiters and drops those that already hang off another
 * gathered design. It queues the rest and drains the queue by updating each queued design that is
 * still a creator. Other methods split a dos across a splitter, frame a temporary Space3D from the
 * nearest delimiters around a point, and pick a replacement when a delimiter disappears.
 */
package dressing.controller;

import dressing.model.Delimeter;
import dressing.model.DesignObject3D;
import dressing.model.Intervale;
import dressing.model.MechanicDesignCreator;
import dressing.model.Plan3D;
import dressing.model.Space3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.jogamp.vecmath.Point3d;

import param.Axe;
import param.AxisDelimitersEntry;
import param.ChainOfResponsabilityController;
import param.DelimiterConstraintsEntry;
import param.DelimiterConstraintsMap;
import param.DelimiterCreatorsEntry;
import param.Direction;
import param.DirectionDelimiterEntry;
import param.DirectionDelimiterMap;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.ParamFactory;
import param.PieceType;
import param.impl.DelimeterImpl;

import utils.EmfUtils;

/**
 * Most methods read the chain controller without a null check, so one must be set first, by a
 * Space3D root carrying a controller or by setChainModel.
 */
public class DependenceResponsibilityCenter {
	
	/**
	 * Static, so every instance shares one intermediate space; createConstraintSpace either
	 * refills it in place or hands it out and installs a fresh one.
	 */
	public static Space3D intermidiateSpace;

	public static final int BOX_FACE_NUMBER = 6;
	private DesignObject3D root;
	
	/**
	 * Designs waiting for an update. The queue accepts duplicates, and nothing here checks whether
	 * a design is already queued before adding it.
	 */
	private ConcurrentLinkedQueue<MechanicDesign> updatePool = new ConcurrentLinkedQueue<>();
	
	
	/**
	 * Links each design definition to the 3D object built from it. registerOrUpdateTargetReference
	 * fills it, deleteDesign and clear empty it, and the getter rebuilds it lazily when it is
	 * null.
	 */
	private transient Map<MechanicDesign,DesignObject3D> intsatanceToDefinition = new HashMap<>();
	
	/**
	 * Links each delimiter definition to the 3D Delimeter that carries its position and its
	 * intervals on the other two axes; addDelimeter fills it and deleteCreator purges it.
	 */
	private transient Map<DelimeterImpl,Delimeter> delimiterIntsatanceToDefinition = new HashMap<>();
	
	/**
	 * Holds the graph maps. Its instance is also the monitor that the synchronized blocks below
	 * lock on.
	 */
	ChainOfResponsabilityController chainModel;

	public DependenceResponsibilityCenter(DesignObject3D root) {
		super();
		setRoot(root);
	}

	public DesignObject3D getRoot() {
		return root;
	}

	/**
	 * The controller is replaced only for a Space3D root that has both a definition and a
	 * controller; any other root, including null, leaves the previous controller in place.
	 */
	public void setRoot(DesignObject3D root) {
		this.root = root;
		if(root != null && root instanceof Space3D) {
			if(root.getMechanicDesignDefinition() != null && root.getMechanicDesignDefinition().getChainOfResponsabilityController() != null)
			chainModel = root.getMechanicDesignDefinition().getChainOfResponsabilityController();
		}
	}

	public ConcurrentLinkedQueue<MechanicDesign> getUpdatePool() {
		return updatePool;
	}
	
	

	public void setUpdatePool(ConcurrentLinkedQueue<MechanicDesign> updatePool) {
		this.updatePool = updatePool;
	}

	/**
	 * Created on demand so callers never get null, even when the transient field was not restored.
	 */
	public Map<MechanicDesign, DesignObject3D> getIntsatanceToDefinition() {
		if(intsatanceToDefinition == null) {
			intsatanceToDefinition = new HashMap<>();
		}
		return intsatanceToDefinition;
	}

	public void setIntsatanceToDefinition(Map<MechanicDesign, DesignObject3D> intsatanceToDefinition) {
		this.intsatanceToDefinition = intsatanceToDefinition;
	}
	
	/**
	 * Precondition: the delimiter and its definition are non-null. The per-axis list returned by
	 * the controller is live, so adding to it changes the model directly, and a definition already
	 * listed is not added twice.
	 */
	public void addDelimeter(Delimeter delimeter) {
		if(getChainModel().getAxisDelimiters().containsKey(delimeter.getDelimeter().getAxis())) {
			List<param.Delimeter> delimeters = getChainModel().getAxisDelimiters().get(delimeter.getDelimeter().getAxis());
			if(!delimeters.contains(delimeter.getDelimeter())) {
				delimeters.add(delimeter.getDelimeter());
			}
		}else {
			// First delimiter on this axis: a new axis entry is created with it and appended to
			// the controller.
			AxisDelimitersEntry entry = ParamFactory.eINSTANCE.createAxisDelimitersEntry();
			entry.getDelimiters().add(delimeter.getDelimeter());
			entry.setAxis(delimeter.getDelimeter().getAxis());
			getChainModel().getAxisDelimiters().getEntries().add(entry);
		}
		// Put unconditionally, so re-adding a delimiter only rebinds its definition to the given
		// 3D instance.
		getDelimiterIntsatanceToDefinition().put(delimeter.getDelimeter(),delimeter);
	}

	/**
	 * The loop bound is read once, so only designs queued before the call are polled; anything
	 * added while updates run stays in the queue for a later call. A design that is no longer a
	 * creator, or has no 3D object, is dropped without an update.
	 */
	public void updatePoolObjects() throws Exception {
		if(updatePool.size() > 0) {
			for (int i = 0, n = updatePool.size(); i < n; i++) {
				// poll can return null if another thread emptied the queue in between; that slot
				// is then skipped.
				MechanicDesign headUpdate = updatePool.poll();
				if(headUpdate != null && getChainModel().getDelimiterCreators().containsKey(headUpdate)) {
					DesignObject3D design = getIntsatanceToDefinition().get(headUpdate);
					if(design != null) {
						design.update(false);
					}
				}
			}
		}
		
	}
	
	public void registerOrUpdateTargetReference(DesignObject3D src ,List<Delimeter> delimeters,boolean isPropagate) throws Exception{
		// The 3D mapping is recorded first, so the updates triggered below can find this design's
		// object.
		MechanicDesign target = src.getMechanicDesignDefinition();
		getIntsatanceToDefinition().put(target, src);
		boolean iscreate = true;
		// Dependents are gathered only for a design that was already a creator and only when
		// propagation is asked for; a first registration has no old delimiters and nothing to
		// propagate.
		if(getChainModel().getDelimiterCreators().containsKey(target) && isPropagate) {
			List<MechanicDesign> dependents = new ArrayList<>();
			 List<param.Delimeter> oldDelimeters = 	getChainModel().getDelimiterCreators().get(target);
			if(oldDelimeters != null && !oldDelimeters.isEmpty()) {
				for (param.Delimeter del : oldDelimeters) {
					if(getChainModel().getDelimiterContraints().containsKey(del)) {
						List<MechanicDesign> delDependents = getChainModel().getDelimiterContraints().get(del);
						if(delDependents != null && !delDependents.isEmpty()) {
							for (MechanicDesign space : delDependents) {
								if(!dependents.contains(space)) {
									dependents.add(space);
								}
							}
						}
					}
				}
			}
			
			// Drops dependents that themselves create a delimiter constraining the target.
			// Example: A creates d1 which constrains B, and B creates d2 which constrains A; B is
			// removed here, so re-registering A does not queue B.
			List<MechanicDesign> dependentstoDelete = new ArrayList<>();
			for (MechanicDesign design : dependents) {
				if(getDependents(design).contains(target)) {
					dependentstoDelete.add(design);
				}
			}
			if(!dependentstoDelete.isEmpty()) {
				dependents.removeAll(dependentstoDelete);
			}
			
			// The remaining dependents are filtered again among themselves and queued; they are
			// updated only at the drain at the end.
			filterAndAddDependententToUpdatePool(dependents);
			iscreate = false;
		}
		// Null entries are skipped when collecting definitions.
		List<param.Delimeter> delimetersDef = new ArrayList<>();
		if(delimeters != null && delimeters.size() > 0) {
			for (Delimeter del : delimeters) {
				if(del != null) {
					delimetersDef.add(del.getDelimeter());
				}
			}
		}
		// The factory entry is built only to obtain a model list holding the new definitions; the
		// put then replaces the target's previous creator list as a whole.
		DelimiterCreatorsEntry entry = ParamFactory.eINSTANCE.createDelimiterCreatorsEntry();
		entry.getDelimiters().addAll(delimetersDef);
		getChainModel().getDelimiterCreators().put(target, entry.getDelimiters());
			// Each new delimiter goes into its axis list and into the instance map before the
			// drain, so dependents updated next can find it.
			if(delimeters != null)
			for(Delimeter del : delimeters) {
				addDelimeter(del);
			}
		// Without propagation nothing is drained, and anything already queued stays for a later
		// call.
		if(isPropagate) {
		updatePoolObjects();
		}
	}
	
	/**
	 * Returns the union of designs constrained by any delimiter the target creates, in order of
	 * first appearance and without duplicates; an unknown target or one that creates nothing gives
	 * an empty list.
	 */
	public List<MechanicDesign> 	getDependents(MechanicDesign target) {
		List<MechanicDesign> dependents = new ArrayList<>();
		 List<param.Delimeter> oldDelimeters = 	getChainModel().getDelimiterCreators().get(target);
		if(oldDelimeters != null && !oldDelimeters.isEmpty()) {
			for (param.Delimeter del : oldDelimeters) {
				if(getChainModel().getDelimiterContraints().containsKey(del)) {
					List<MechanicDesign> delDependents = getChainModel().getDelimiterContraints().get(del);
					if(delDependents != null && !delDependents.isEmpty()) {
						for (MechanicDesign space : delDependents) {
							if(!dependents.contains(space)) {
								dependents.add(space);
							}
						}
					}
				}
			}
		}else {
			return dependents;	
		}
		return dependents;
	}
	
	public void propagateModifyChange(List<MechanicDesign> brothers) {
		for (MechanicDesign design : brothers) {
			
		}
	}
	
	/**
	 * Returns false and changes nothing when an argument is null, when either design has no 3D
	 * object, when the splitter creates no delimiter on the common axis, or when the dos has no
	 * stored references. Otherwise the outcome comes from the helper.
	 */
	public boolean splitDos(MechanicDesign dos, MechanicDesign splitSource) throws Exception {
		if (dos == null || splitSource == null) {
			logWarn("splitDos: null argument(s)");
			return false;
		}

		// Récupération des objets 3D correspondants
		DesignObject3D elementdos = getIntsatanceToDefinition().get(dos);
		DesignObject3D elementSplitter = getIntsatanceToDefinition().get(splitSource);
		if (elementdos == null || elementSplitter == null) {
			logWarn("splitDos: missing 3D element definition for dos or splitSource");
			return false;
		}

		// Déterminer l'axe commun entre le splitSource et le dos
		Axe axe = getAXis(elementSplitter, elementdos);
		if (axe == null) {
			logWarn("splitDos: could not determine common axis");
			return false;
		}

		// Localiser les délimiteurs portés par l'axe sur splitSource
		List<param.Delimeter> splitSourceDelimiters = getChainModel().getDelimiterCreators().get(splitSource);
		if (splitSourceDelimiters == null || splitSourceDelimiters.isEmpty()) {
			return false;
		}
		param.Delimeter maxDelimiter = null; // délimiteur max le long de l'axe
		param.Delimeter minDelimiter = null; // délimiteur min le long de l'axe
		// Finds the lowest and highest delimiter of the splitter on that axis. Example: delimiters
		// at X 300 and 318 give min 300 and max 318. Because of <= and >=, a later delimiter at an
		// equal position wins both slots.
		for (param.Delimeter d : splitSourceDelimiters) {
			if (d == null || d.getAxis() == null) {
				continue;
			}
			if (d.getAxis().equals(axe)) {
				if (minDelimiter == null || d.getPosition() <= minDelimiter.getPosition()) {
					minDelimiter = d;
				}
				if (maxDelimiter == null || d.getPosition() >= maxDelimiter.getPosition()) {
					maxDelimiter = d;
				}
			}
		}
		if (maxDelimiter == null || minDelimiter == null) {
			return false;
		}

		// Références existantes du dos
		DirectionDelimiterMap references = getChainModel().getDesignsReferences().get(dos);
		if (references == null) {
			return false;
		}
		// Two independent copies, so each half of a split can receive a different face without
		// touching the stored map; in the non-split cases the first copy is the one stored.
		DirectionDelimiterMap references1 = EcoreUtil.copy(references);
		DirectionDelimiterMap references2 = EcoreUtil.copy(references);

		// Locks the same controller instance as addORUpdateTargetDependent; Java monitors are
		// reentrant, so the nested locks taken there do not block this thread.
		synchronized (getChainModel()) {
			return handleAxisAndSplitWithDeletionOrder(axe, minDelimiter, maxDelimiter, references1, references2, dos, elementdos);
		}
	}

	/**
	 * Mise à jour des références du dos selon l'axe et, en cas de split, remplacement de la pièce mère
	 * par deux pièces construites à partir de copies de sa définition :
	 * la première a pour face plus le délimiteur min, la seconde pour face moins le délimiteur max.
	 * Les pièces de volume nul sont supprimées.
	 */
	private boolean handleAxisAndSplitWithDeletionOrder(Axe axis,
			param.Delimeter minDel,
			param.Delimeter maxDel,
			DirectionDelimiterMap references,
			DirectionDelimiterMap copyReferences,
			MechanicDesign dos,
			DesignObject3D elementDos) throws Exception {

		// Maps the axis to its pair of opposite directions; any other axis value stops here with
		// false.
		final Direction plusDir;
		final Direction minusDir;
		if (Axe.X.equals(axis)) {
			plusDir = Direction.XPLUS;
			minusDir = Direction.XMINUS;
		} else if (Axe.Y.equals(axis)) {
			plusDir = Direction.YPLUS;
			minusDir = Direction.YMINUS;
		} else if (Axe.Z.equals(axis)) {
			plusDir = Direction.ZPLUS;
			minusDir = Direction.ZMINUS;
		} else {
			logWarn("Unsupported axis: " + axis);
			return false;
		}

		// Cas : référence plus déjà correcte => aucune action
		if (references.get(plusDir) != null && EcoreUtil.equals(references.get(plusDir), maxDel)) {
			return false;
		}

		// Cas : référence moins déjà correcte => aucune action
		if (references.get(minusDir) != null && EcoreUtil.equals(references.get(minusDir), minDel)) {
			return false;
		}

		// Cas : split
		if (references.get(minusDir) != null && Double.compare(safePos(minDel), safePos(references.get(minusDir))) != 0) {
			if (references.get(plusDir) != null && Double.compare(safePos(maxDel), safePos(references.get(plusDir))) != 0) {
				DesignObject3D parent = elementDos.getParentdesign();
				if (parent == null) {
					logWarn("Cannot split: element has no parent");
					return false;
				}
				// première pièce : nouvelle face plus = min
				references.put(plusDir, minDel);
				// seconde pièce : nouvelle face moins = max
				copyReferences.put(minusDir, maxDel);


				// Prépare les copies aux fins des nouveaux objets
				MechanicDesign dos1 = EcoreUtil.copy(dos);
				// Each half gets its own copy of the definition, with references registered under
				// that copy before its 3D piece is built.
				MechanicDesign dos2 = EcoreUtil.copy(dos);


				addORUpdateTargetDependent(dos1, references);
				addORUpdateTargetDependent(dos2, copyReferences);

				// 3D : suppression de la pièce mère
				parent.deletechild(elementDos, true,false);
				DesignObject3D piece1 = MechanicDesignCreator.getInstance().constructObject(dos1, parent, true,false);
				DesignObject3D piece2 = MechanicDesignCreator.getInstance().constructObject(dos2, parent, true,false);
	
				// A half whose faces meet or cross has no volume and is removed again right after
				// construction.
				if(piece1.getVolume() <= 0) {
					parent.deletechild(piece1);
				}
				if(piece2.getVolume() <= 0) {
					parent.deletechild(piece2);
				}
				// Clears the original definition from references, creators, queue and instance
				// map; the copies are separate objects and keep their new registrations.
				deleteDesign(dos);
				// The parent's structure action may still list the original definition as one of
				// its created references; it is taken out there too.
				if(parent.getMechanicDesignDefinition() !=null && parent.getMechanicDesignDefinition().getStructureAction() != null 
						&&  parent.getMechanicDesignDefinition().getStructureAction().getCreatedRefences().contains(dos)) {
					parent.getMechanicDesignDefinition().getStructureAction().getCreatedRefences().remove(dos);
				}

				return true;
			} else {
				// Face plus absente ou déjà au max : la face plus prend le délimiteur min
				references.put(plusDir, minDel);
				addORUpdateTargetDependent(dos, references);
				elementDos.update(false);
				return true;
			}
		}
		// Face moins absente ou déjà au min : la face moins prend le délimiteur max
			references.put(minusDir, maxDel);
			addORUpdateTargetDependent(dos, references);
			elementDos.update(false);
			return true;
		
	}

	/**
	 * Retourne la position du délimiteur ou Double.NaN si null.
	 */
	private double safePos(param.Delimeter del) {
		// NaN stands for no position. Double.compare treats two NaN values as equal, so two
		// missing positions never count as different in the split test.
		if (del == null) {
			return Double.NaN;
		}
		Double p = del.getPosition();
		return (p == null) ? Double.NaN : p.doubleValue();
	}

	// Petites méthodes de log simplifiées
	private void logDebug(String msg) {
System.out.println("[DEBUG] " + msg);
	}

	private void logWarn(String msg) {
System.err.println("[WARN] " + msg);
	}



	/**
	 * Picks the split axis from the kinds of the two pieces, defaulting to X. Example: a deep dos
	 * with a horizontal splitter gives Y. A deep splitter in a deep dos gives Y when its height is
	 * below its length and X otherwise. A dos of none of the three kinds always gives X.
	 */
	public Axe getAXis(DesignObject3D elementSplitter,DesignObject3D elementdos) {
		Axe axe = Axe.X;
		if(elementdos.isProfondPiece()) {
			if(elementSplitter.isVerticallPiece()) {
				axe = Axe.X;
			}else if(elementSplitter.isHorizontalePiece()) {
				axe = Axe.Y;
			}else if(elementSplitter.isProfondPiece()) {
				if(elementSplitter.getHauteurext() < elementSplitter.getLongeurext()) {
					axe = Axe.Y;
				}else {
					axe = Axe.X;
				}
			}
		}else if(elementdos.isVerticallPiece()) {
			if(elementSplitter.isProfondPiece()) {
				axe = Axe.Z;
			}else if(elementSplitter.isHorizontalePiece()) {
				axe = Axe.Y;
			}else if(elementSplitter.isVerticallPiece()) {
				axe = Axe.X;
			}
		}else if(elementdos.isHorizontalePiece()) {
			if(elementSplitter.isProfondPiece()) {
				axe = Axe.Z;
			}else if(elementSplitter.isVerticallPiece()) {
				axe = Axe.X;
			}else if(elementSplitter.isHorizontalePiece()) {
				axe = Axe.Y;
			}
		}
		return axe;
	}


	/**
	 * Mutates the given list. Any design constrained by a delimiter that another listed design
	 * creates is removed, so only the designs not held by another listed design are queued.
	 * Example: [A, B] with A creating a delimiter that constrains B queues only A. If A and B
	 * constrain each other, both are removed and nothing is queued.
	 */
	public void filterAndAddDependententToUpdatePool(List<MechanicDesign> dependents) { 
		if(!dependents.isEmpty()) {
			List<MechanicDesign> dependentsToElemenate = new ArrayList<>();
			for (MechanicDesign design : dependents) {
				for (MechanicDesign brother : dependents) {
					if(design.equals(brother)) {
						continue;
					}else {
						if(isTargetContainsBrotherReference(design,brother)) {
							if(!dependentsToElemenate.contains(brother)) {
								dependentsToElemenate.add(brother);
							}
						}
					}
				}
			}
			for (MechanicDesign design : dependentsToElemenate) {
				dependents.remove(design);
			}
			for (MechanicDesign design : dependents) {
				getUpdatePool().add(design);
			}
		
		
		}
	}

	/**
	 * Same filtering as the method above, leaving the result in the given list without queuing
	 * anything.
	 */
	public void filterDependentent(List<MechanicDesign> dependents) { 
		if(!dependents.isEmpty()) {
			List<MechanicDesign> dependentsToElemenate = new ArrayList<>();
			for (MechanicDesign design : dependents) {
				for (MechanicDesign brother : dependents) {
					if(design.equals(brother)) {
						continue;
					}else {
						if(isTargetContainsBrotherReference(design,brother)) {
							if(!dependentsToElemenate.contains(brother)) {
								dependentsToElemenate.add(brother);
							}
						}
					}
				}
			}
			for (MechanicDesign design : dependentsToElemenate) {
				dependents.remove(design);
			}
		
		}
	}


	/**
	 * True as soon as one delimiter created by design lists brother among the designs it
	 * constrains; false when design creates nothing.
	 */
	public boolean isTargetContainsBrotherReference(MechanicDesign design, MechanicDesign brother) {
		if(getChainModel().getDelimiterCreators().get(design) != null) {
			List<param.Delimeter> designdelimeters = getChainModel().getDelimiterCreators().get(design);
			if(designdelimeters != null && !designdelimeters.isEmpty()) {
				for (param.Delimeter del : designdelimeters) {
				if(getChainModel().getDelimiterContraints() != null &&
						getChainModel().getDelimiterContraints().containsKey(del) && getChainModel().getDelimiterContraints().get(del) != null && getChainModel().getDelimiterContraints().get(del).contains(brother)) {
					return true;
				}
			}
			}
		
		}
		return false;
	}

	/**
	 * Ajoute ou met à jour les contraintes (dépendances) d'une pièce suite à la définition
	 * (ou redéfinition) de ses références de délimiteurs.
	 */
	public void addORUpdateTargetDependent(MechanicDesign target, DirectionDelimiterMap constraintDelims) {
		if (target != null) {
		// Logged to standard error on every call with a non-null target, before any check on the
		// controller.
		System.err.println("register Dependent design "+target.getName()+" with id \t"+target.getId()+"\n"+String.valueOf(constraintDelims));
		}	
		if (target == null || getChainModel() == null) {
			return;
		}
		DelimiterConstraintsMap constraintsMap = getChainModel().getDelimiterContraints();
		if (constraintsMap == null) {
			return; // sécurité
		}

		synchronized (getChainModel()) {
			// 1. Retirer la pièce des contraintes des anciens délimiteurs qui ne sont plus utilisés
			DirectionDelimiterMap old = getChainModel().getDesignsReferences().get(target);
			if (old != null && !old.getEntries().isEmpty()) {
				for (DirectionDelimiterEntry e : old.getEntries()) {
					if (e == null || e.getDelimiter() == null) {
						continue;
					}
					param.Delimeter oldDel = e.getDelimiter();
					boolean stillUsed = constraintDelims != null &&
							constraintDelims.containsKey(e.getDirection()) &&
							EcoreUtil.equals(constraintDelims.get(e.getDirection()), oldDel);
					if (!stillUsed) {
						EList<MechanicDesign> list = constraintsMap.get(oldDel);
						if (list != null && list.contains(target)) {
							list.remove(target);
						}
					}
				}
			}

			// 2. Remplacer les références
			getChainModel().getDesignsReferences().put(target, constraintDelims);

			// 3. Ajouter les nouvelles dépendances (sans doublons)
			if (constraintDelims != null && !constraintDelims.getEntries().isEmpty()) {
				for (DirectionDelimiterEntry e : constraintDelims.getEntries()) {
					if (e == null || e.getDelimiter() == null) {
						continue;
					}
					// Goes through the shared helper so a design never appears twice in one
					// delimiter's constraint list.
					addDesignToDelimiterConstraint(e.getDelimiter(), target);
				}
			}
		}
	}

	/** Ajoute une contrainte unique avec protection contre doublons / null */
	public void addDesignToDelimiterConstraint(param.Delimeter del, MechanicDesign constraint) {
		if (del == null || constraint == null || getChainModel() == null) {
			return;
		}
		DelimiterConstraintsMap constraints = getChainModel().getDelimiterContraints();
		if (constraints == null) {
			return; // sécurité
		}
		synchronized (getChainModel()) {
			// An existing list is reused and gets the design only if it is absent; otherwise a new
			// entry holding just this design is appended.
			EList<MechanicDesign> list = constraints.get(del);
			if (list != null) {
				if (!list.contains(constraint)) {
					list.add(constraint);
				}
			} else {
				DelimiterConstraintsEntry entry = ParamFactory.eINSTANCE.createDelimiterConstraintsEntry();
				entry.setDelimiter(del);
				entry.getDelimieterContraints().add(constraint);
				constraints.getEntries().add(entry);
			}
		}
	}


	/**
	 * Reverses the dependent side: the target leaves the constraint list of every delimiter it
	 * references, then its reference map is dropped. Entries or delimiters that are null are
	 * skipped.
	 */
	public void deleteDependent(MechanicDesign target) {
		DirectionDelimiterMap olddelimeters = getChainModel().getDesignsReferences().get(target);

		if(olddelimeters != null && !olddelimeters.getEntries().isEmpty()) {
			for (DirectionDelimiterEntry entry : olddelimeters.getEntries()) {
				if(entry != null) {
					param.Delimeter oldDel = entry.getDelimiter(); 
					if(oldDel != null) {
						List<MechanicDesign> constraintsDelimiter = getChainModel().getDelimiterContraints().get(oldDel);
						if(constraintsDelimiter != null && constraintsDelimiter.contains(target)) {
							constraintsDelimiter.remove(target);
						}
					}
				}
			}
		}

		getChainModel().getDesignsReferences().remove(target);


	}

	public void deleteDesign(MechanicDesign src) throws Exception {
		// The dependent side goes first. deleteCreator then drains the queue after the target has
		// left the creator map, so even a queued target is skipped by that drain; removeIf clears
		// any copies left in the queue.
		deleteDependent(src);
		deleteCreator(src);
		
		getUpdatePool().removeIf(new Predicate<MechanicDesign>() {
			
			@Override
			public boolean test(MechanicDesign t) {
				if(t!= null && t.equals(src)) {
					return true;
				}
				return false;
			}
		});
		getIntsatanceToDefinition().remove(src);
	}

	public void deleteCreator(MechanicDesign target) throws Exception {
		// Dependents are read before the creator entry is removed, because getDependents looks
		// them up through that entry.
		List<MechanicDesign> dependents = getDependents(target);
		if(target != null) {
			if(target != null && getChainModel().getDelimiterCreators().containsKey(target)) {
				 EList<param.Delimeter> delimeters = getChainModel().getDelimiterCreators().get(target);
				 if(delimeters != null && !delimeters.isEmpty()) {
					 for (param.Delimeter targetDelimeter : delimeters) {
						// All of the target's delimiters leave their axis lists before any
						// constraint is rewired. This keeps the replacement search below from
						// picking a sibling delimiter that is about to vanish.
						if(getChainModel().getAxisDelimiters().containsKey(targetDelimeter.getAxis())) {
							List<param.Delimeter> AxisDelemeters = getChainModel().getAxisDelimiters().get(targetDelimeter.getAxis()) ;	 
							if(AxisDelemeters != null && AxisDelemeters.contains(targetDelimeter)) {
								AxisDelemeters.remove(targetDelimeter);
							}
						}
					}
					 // The instance mapping of each delimiter is removed only after its
					 // constraints are rewired, because the replacement search reads the mapping
					 // of the delimiter being replaced.
					 for (param.Delimeter targetDelimeter : delimeters) {
						 deleteDelimiterContraints(targetDelimeter);
						 getDelimiterIntsatanceToDefinition().remove(targetDelimeter);
					}
				 }
				 getChainModel().getDelimiterCreators().remove(target);
			}
			filterAndAddDependententToUpdatePool(dependents);
		}
		// Runs even for a null target, draining whatever is already queued.
		updatePoolObjects();
	}


	/**
	 * Rewires every design held by the delimiter to the nearest suitable delimiter, which may be
	 * null, then drops the delimiter's whole constraint entry. Only the first matching reference
	 * per design is replaced. The result is always false.
	 */
	public boolean deleteDelimiterContraints(param.Delimeter delimiter) {
		if(getChainModel().getDelimiterContraints() != null && getChainModel().getDelimiterContraints().containsKey(delimiter)) {
			List<MechanicDesign> Delimeterdependents = getChainModel().getDelimiterContraints().get(delimiter);
			if(Delimeterdependents != null && !Delimeterdependents.isEmpty()) {
				for (MechanicDesign dependent : Delimeterdependents) {
					if(dependent != null && getChainModel().getDesignsReferences().containsKey(dependent)) {
						DirectionDelimiterMap olddelimeters = getChainModel().getDesignsReferences().get(dependent);
						if(olddelimeters != null && !olddelimeters.getEntries().isEmpty()) {
							// seule la première référence au délimiteur supprimé est remplacée
							for (DirectionDelimiterEntry entry : olddelimeters.getEntries()) {
								param.Delimeter oldDel = entry.getDelimiter(); 
								if(oldDel != null && oldDel.equals(delimiter)) {
									param.Delimeter newDelimeter = shearchNewDelimeter(oldDel,entry.getDirection(),dependent);
									// A null replacement leaves the direction entry with a null
									// delimiter; the other methods here skip such entries.
									entry.setDelimiter(newDelimeter);	
									if(newDelimeter != null) {
										addDesignToDelimiterConstraint(newDelimeter,dependent);
									}
									break;
								}
							}
						}
					}
				}

			}
			getChainModel().getDelimiterContraints().remove(delimiter);
		}
		return false;
	}








	/**
	 * Retourne les dos intérieurs (pièces 2D de type DOS_INTERIEUR) en excès parmi les dépendants
	 * des délimiteurs donnés. Seul le cas de deux délimiteurs portant des dos est traité :
	 * si l'un n'en porte qu'un seul, c'est celui-là qui est retourné, sinon tous le sont.
	 */
	public List<MechanicDesign> findExcessDos(Map<Delimeter,List<MechanicDesign>> delsdependents,MechanicDesign splitter) {
		List<MechanicDesign> listDos = new ArrayList<MechanicDesign>();
		Map<Delimeter,List<MechanicDesign>> delsdependentsDos = new HashMap<>();

		if(delsdependents != null && !delsdependents.isEmpty()) {
			// Groups, per delimiter, the 2D designs whose Piece_Type parameter is typed PieceType
			// with the element DOS_INTERIEUR.
			for (Delimeter del : delsdependents.keySet()) {
				if(del != null && delsdependents.get(del) != null && (!delsdependents.get(del).isEmpty())) {
					List<MechanicDesign> targetdelDependents = delsdependents.get(del);
					for (MechanicDesign design : targetdelDependents) {
						if(design != null && design.getType().equals(PieceType.PIECE2D)) {
							try {
								MechanicPublicParam pieceType = design.getPublicParam("Piece_Type");
								if(pieceType  != null 
										&& pieceType.getTypedef() != null && pieceType .getTypedef().getKey().contentEquals("PieceType")
										 && pieceType.getTypedefelement() != null 
										&& pieceType.getTypedefelement().getKey().contentEquals("DOS_INTERIEUR")) {

									if(delsdependentsDos.containsKey(del) && delsdependentsDos.get(del) != null) {
										delsdependentsDos.get(del).add(design);
									}else {
										List<MechanicDesign> targetdelDependentdos = new ArrayList<MechanicDesign>();
										targetdelDependentdos.add(design);
										delsdependentsDos.put(del,targetdelDependentdos);
									}
									
								}
							} catch (Exception e) {

								// A failure while reading one design's parameter is printed and
								// only that design is skipped.
								e.printStackTrace();
							}
							
						}
					}
				}
			}
			
		}
		if(delsdependentsDos != null && !delsdependentsDos.isEmpty()) {
			// Only exactly two delimiters carrying such designs are resolved; one, none or three
			// or more give an empty list.
			if(delsdependentsDos.keySet().size() == 2) {
				List<MechanicDesign> del1Dos = null;
				List<MechanicDesign> del2Dos = null;
				
				// HashMap iteration order decides which group counts as the first. Example: groups
				// [D1] and [D2, D3] return [D1]. When both hold one design, the first iterated
				// group is returned.
				for (Delimeter del : delsdependentsDos.keySet()) {
					List<MechanicDesign> deldos = delsdependentsDos.get(del);
					if(del1Dos == null) {
						del1Dos = deldos;
					}else {
						del2Dos = deldos;
					}
				}
				if(del1Dos != null && !del1Dos.isEmpty() && del2Dos != null && 
						(!del2Dos.isEmpty())) {
					if(del1Dos.size() == 1 && del2Dos.size() >=1 ) {
						listDos.addAll(del1Dos);
						return listDos;
					}else if(del2Dos.size() == 1 && del1Dos.size() >= 1) {
						listDos.addAll(del2Dos);
						return listDos;
					}else {
						listDos.addAll(del1Dos);
						listDos.addAll(del2Dos);
					}
				}
				
			}else if(delsdependentsDos.keySet().size() == 1) {
				return listDos;
			}
			
		}
		
		return listDos;
	}

	/**
	 * Only the 3D side is touched here. Each design must have a 3D object with a parent, and the
	 * two-argument deletechild is used.
	 */
	public void deleteExcessDos(List<MechanicDesign> doslist) throws Exception {
		if(doslist != null && !doslist.isEmpty()) {
			for (MechanicDesign design : doslist) {
				DesignObject3D elementdos = getIntsatanceToDefinition().get(design);
				DesignObject3D parent = elementdos.getParentdesign();
				parent.deletechild(elementdos, true);
			}				
			
		}
	}
	
	
	
	/**
	 * Depth-first search through the graph. It follows the delimiters a design creates, the
	 * designs those delimiters constrain, and then their own delimiters, recursively. Example: A
	 * creates d1, d1 constrains B and B creates d2, so the search from A finds d2. The visited set
	 * makes a revisited design return false, which stops cycles.
	 */
	public boolean isDelimiterOfDesendent(MechanicDesign design,param.Delimeter delimiter, Set<MechanicDesign> visited){
		if(design != null && delimiter != null && visited.add(design)) {
			List<param.Delimeter> delimetrs = getChainModel().getDelimiterCreators().get(design);
			if(delimetrs != null && !delimetrs.isEmpty()) {
				for(int i =0 ; i <delimetrs.size();i++){
					param.Delimeter del = delimetrs.get(i);
					if(delimiter.equals(del)) {
						return true;
					}
					
					// Each constrained design's own delimiters are checked directly before
					// recursing into it, so a one-level match returns early.
					List<MechanicDesign> delConstraints = getChainModel().getDelimiterContraints().get(del);
					if(delConstraints != null && !delConstraints.isEmpty()) {
						for (int j = 0; j < delConstraints.size(); j++) {
							MechanicDesign constraint = delConstraints.get(j);
							List<param.Delimeter> constraintdelimetrs =  getChainModel().getDelimiterCreators().get(constraint);
							if(constraintdelimetrs != null && !constraintdelimetrs.isEmpty()) {
								for (param.Delimeter constraintDel : constraintdelimetrs) {
									if(delimiter.equals(constraintDel)) {
										return true;
									}
								}

							}
							if(isDelimiterOfDesendent(constraint, delimiter, visited)) {
								return true;
							}
						}
					}

				}
			}else {
				return false;
				
			}
		}
		return false;
	}
	
	/**
	 * Looks for the delimiter on the reference's axis that is nearest in the given direction and
	 * overlaps the dependent on the other two axes. It returns null when there is no candidate,
	 * when the reference has no 3D instance, or when its axis has no delimiter list.
	 */
	public param.Delimeter shearchNewDelimeter(param.Delimeter reference , Direction dir, MechanicDesign dependent) {
		if(reference != null && dir != null  && reference.getAxis() != null
				&& getChainModel().getAxisDelimiters() != null && !getChainModel().getAxisDelimiters().getEntries().isEmpty()){
			Delimeter referenceInstance = getDelimiterIntsatanceToDefinition().get(reference);
			DesignObject3D designdependent = getIntsatanceToDefinition().get(dependent);
			Plan3D plan = null;
			if(designdependent != null) {
				// The dependent's box is taken relative to the root. Example: absolute X 150, root
				// at 100 and length 400 give the interval 50 to 450.
				Intervale xinter = new Intervale(designdependent.getXPosABS() - getRoot().getXPosABS(), true, (designdependent.getXPosABS()) - getRoot().getXPosABS() + designdependent.getLongeurext(), true);
				Intervale yinter = new Intervale(designdependent.getYPosABS() - getRoot().getYPosABS(), true, (designdependent.getYPosABS()) - getRoot().getYPosABS() + designdependent.getHauteurext(), true);
				Intervale zinter = new Intervale(designdependent.getZPosABS() - getRoot().getZPosABS(), true, (designdependent.getZPosABS()) - getRoot().getZPosABS() + designdependent.getProfondeurext(), true);
				plan = new Plan3D(xinter, yinter, zinter);
			}
			if(getChainModel().getAxisDelimiters().containsKey(reference.getAxis()) && referenceInstance != null) {
				List<param.Delimeter> delimeters = getChainModel().getAxisDelimiters().get(reference.getAxis());
				Delimeter ref = null;
				for (param.Delimeter delimiter : delimeters) {
					Delimeter del = getDelimiterIntsatanceToDefinition().get(delimiter);
					// Skipped candidates are those without a 3D instance, the reference itself,
					// and delimiters created by the dependent or its descendants. Picking one of
					// those would make the dependent lean on itself.
					if(del != null && !delimiter.equals(reference) && !isDelimiterOfDesendent(dependent,delimiter, new HashSet<>())) {
						boolean match = false;
						switch (dir) {
						case XPLUS:
						case YPLUS:
						case ZPLUS:
							// Plus directions keep the smallest position at or beyond the
							// reference. Example: reference at 300 going XPLUS with candidates
							// 250, 318 and 600 rejects 250 and keeps 318, since 600 is not nearer.
							if(del.getPosition() >= reference.getPosition()) {
								if(ref == null || del.getPosition() < ref.getPosition()) {
									if(dir.equals(Direction.XPLUS)) {
										if(plan != null) {
											if(plan.getYinter().getintersection(del.getYint()) != null && plan.getYinter().getintersection(del.getYint()).size() > 0
													&& plan.getZinter().getintersection(del.getZint()) != null && plan.getZinter().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getZint().getintersection(del.getZint()) != null && referenceInstance.getZint().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}

									}else if(dir.equals(Direction.YPLUS)) {
										if(plan != null) {
											if(plan.getXinter().getintersection(del.getXint()) != null && plan.getXinter().getintersection(del.getXint()).size() > 0
													&& plan.getZinter().getintersection(del.getZint()) != null && plan.getZinter().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0
													&& referenceInstance.getZint().getintersection(del.getZint()) != null && referenceInstance.getZint().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}

									}else if(dir.equals(Direction.ZPLUS)) {
										// For ZPLUS, and for ZMINUS below, both branches test
										// overlap against the reference's own X and Y intervals
										// instead of the dependent's box.
										if(plan != null) {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0) {
												match = true;
											};
										}

									}
								}
							}
							break;
						case XMINUS:
						case YMINUS:
						case ZMINUS:
							// Minus directions keep the largest position at or below the reference
							// instance's position, with the same overlap tests as the plus side.
							if(del.getPosition() <= referenceInstance.getPosition()) {
								if(ref == null || del.getPosition() > ref.getPosition()) {
									if(dir.equals(Direction.XMINUS)) {
										if(plan != null) {
											if(plan.getYinter().getintersection(del.getYint()) != null && plan.getYinter().getintersection(del.getYint()).size() > 0
													&& plan.getZinter().getintersection(del.getZint()) != null && plan.getZinter().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getZint().getintersection(del.getZint()) != null && referenceInstance.getZint().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}

									}else if(dir.equals(Direction.YMINUS)) {
										if(plan != null) {
											if(plan.getXinter().getintersection(del.getXint()) != null && plan.getXinter().getintersection(del.getXint()).size() > 0
													&& plan.getZinter().getintersection(del.getZint()) != null && plan.getZinter().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0
													&& referenceInstance.getZint().getintersection(del.getZint()) != null && referenceInstance.getZint().getintersection(del.getZint()).size() > 0) {
												match = true;
											};
										}
										
									}else if(dir.equals(Direction.ZMINUS)) {
										if(plan != null) {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0) {
												match = true;
											};
										}else {
											if(referenceInstance.getYint().getintersection(del.getYint()) != null && referenceInstance.getYint().getintersection(del.getYint()).size() > 0
													&& referenceInstance.getXint().getintersection(del.getXint()) != null && referenceInstance.getXint().getintersection(del.getXint()).size() > 0) {
												match = true;
											}
										}
										
									}
								}
							}
							break;
						default:
							break;
						}
						if(match) {
							ref = del;
						}

					}
				}
				return (ref != null && ref.getDelimeter() != null) ? ref.getDelimeter() : null;
			}
		}else {
			return  null;
		}
		
		return null;
	}
	
	public Delimeter getDelimeter(DelimeterImpl delimeter) {
		return getDelimiterIntsatanceToDefinition().get(delimeter);
	}

	/**
	 * Linear scan over all creator entries, returning the first creator whose list holds the
	 * delimiter, or null. Callers below run it once per delimiter on each axis.
	 */
	public MechanicDesign getDelimeterCreator(DelimeterImpl del) {
		if(getChainModel() != null && getChainModel().getDelimiterCreators() != null 
				&&!getChainModel().getDelimiterCreators().getEntries().isEmpty()) {
			for (DelimiterCreatorsEntry entry : getChainModel().getDelimiterCreators().getEntries()) {
				if(entry != null && entry.getCreator() != null && entry.getDelimiters() != null&& 
							entry.getDelimiters().contains(del)) {
						 return entry.getCreator();
						}
					}
					
				}
		return null;
	
		}

	/**
	 * Retourne, pour un point spatial donné et un design (optionnel), la carte des délimiteurs
	 * directionnels (XMIN/XMAX/YMIN/YMAX/ZMIN/ZMAX) les plus proches autour du point.
	 */
		public DirectionDelimiterMap getparentSpace(final Point3d point, final MechanicDesign design,final DesignObject3D parent) throws Exception {
		Delimeter xmin = null;
		Delimeter xmax = null;
		Delimeter ymin = null;
		Delimeter ymax = null;
		Delimeter zmin = null;
		Delimeter zmax = null;
		// Only the Z search uses this copy; the X and Y tests and the interval checks keep the
		// original point.
		double z = point.z;
		boolean transversantDos = false;
		if(design != null) {
			try {
				 // Any failure, such as a missing parameter, counts as false.
				 transversantDos = Boolean.valueOf(design.getPublicParam("SEPRATEUR_TRANSVERSANT").getTypedefelement().getKey());
			} catch (Exception e1) {
				transversantDos = false;
			}
		}
		boolean isFacade= false;
		if(design != null && design.getType().equals(PieceType.SPACE3D)) {
			try {
				  MechanicPublicParam type = design.getPublicParam("Piece_Type");
				  if(type != null && type.getTypedefelement() != null &&  
						  type.getTypedefelement().getKey() != null && !type.getTypedefelement().getKey().isEmpty()){
					  if(type.getTypedefelement().getKey().equals("FACADE_FRANCAISE") ||  type.getTypedefelement().getKey().equals("FACADE_FRANCAISE_CAISSONL") ) {
						  isFacade = true;
					  }
					  if(parent.getMechanicDesignDefinition() != null) {
						  MechanicDesign mechparent = parent.getMechanicDesignDefinition();
						  if(mechparent.getType().equals(PieceType.CAISSON)) {
							  // For a FACADE_FRANCAISE_CAISSONL space inside a caisson of type
							  // BAS_COINS_L, the Z search starts 20 units lower. This branch reads
							  // the parent, so it needs a non-null parent; otherwise the exception
							  // is printed and the shift is skipped.
							  String typestring = EmfUtils.getDesignCaissonType(parent);
							  if(typestring.equals("BAS_COINS_L")) {
								  if(type.getTypedefelement().getKey().equals("FACADE_FRANCAISE_CAISSONL")) {
									  z = point.getZ() -20;
								  }
							  }
						  }
					  }
					  
				  }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(getChainModel().getAxisDelimiters().containsKey(Axe.X) && getChainModel().getAxisDelimiters().get(Axe.X) != null) {
			for (param.Delimeter delimeter : getChainModel().getAxisDelimiters().get(Axe.X)) {
				Delimeter del = getDelimiterIntsatanceToDefinition().get(delimeter);
				try {
					// A delimiter whose creator has no visible 3D object is skipped, including an
					// unknown creator: the null key lookup yields null. If the cast or lookup
					// throws, the trace is printed and the delimiter is still considered.
					MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
					DesignObject3D design3d = getIntsatanceToDefinition().get(delCreator);
					if(design3d == null || !design3d.isVisible()) {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With the SEPRATEUR_TRANSVERSANT flag set, delimiters created by DOS_INTERIEUR
				// designs are ignored on every axis.
				if(transversantDos) {
					MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
					if(delCreator != null) {
						MechanicPublicParam pieceType;
						pieceType = delCreator.getPublicParam("Piece_Type");
						if(pieceType  != null  && pieceType.getTypedefelement() != null 
								&& pieceType.getTypedefelement().getKey().contentEquals("DOS_INTERIEUR")) {
							continue;
						}
					}
				}
				if(del != null) {
					// xmin is the nearest delimiter strictly below point.x, and xmax the nearest
					// strictly above, each required to contain the point's Y and Z. Example: x 350
					// with covering delimiters at 0, 300, 318 and 600 gives xmin 318 and xmax 600.
					// A delimiter exactly at 350 is neither.
					if(xmin == null) {
						if(point.x > del.getPosition())
						if(del.getYint().contains(point.getY()) 
								&& del.getZint().contains(point.getZ())
								) {
							xmin = del;
						}
					}else {
						if(point.x > del.getPosition())
						if(del.getYint().contains(point.getY()) && del.getZint().contains(point.getZ())
								&& (Math.abs(point.getX() - del.getPosition())) < Math.abs(point.getX() - xmin.getPosition())) {
							xmin = del;
						}
					}
					if(xmax == null) {
						 if(point.x < del.getPosition())
						 if(del.getYint().contains(point.getY()) && del.getZint().contains(point.getZ())) {
							 xmax = del;
						 }
					}else {
						if(point.x < del.getPosition())
						if(del.getYint().contains(point.getY()) && del.getZint().contains(point.getZ())
								&& (Math.abs(point.getX()-del.getPosition()) < Math.abs(point.getX() - xmax.getPosition()))) {
							xmax = del;
						}
					}
				}
			}
		}
		if(getChainModel().getAxisDelimiters().containsKey(Axe.Y) && getChainModel().getAxisDelimiters().get(Axe.Y) != null) {
			for (param.Delimeter delimeter : getChainModel().getAxisDelimiters().get(Axe.Y)) {
				Delimeter del = getDelimiterIntsatanceToDefinition().get(delimeter);

				try {
					MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
					DesignObject3D design3d = getIntsatanceToDefinition().get(delCreator);
					if(design3d == null || !design3d.isVisible()) {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(transversantDos) {
					MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
					if(delCreator != null) {
						MechanicPublicParam pieceType;
						pieceType = delCreator.getPublicParam("Piece_Type");
						if(pieceType  != null  && pieceType.getTypedefelement() != null 
								&& pieceType.getTypedefelement().getKey().contentEquals("DOS_INTERIEUR")) {
							continue;
						}
					}
				}

				if(del != null) {
					// Same rule as on X, on the Y coordinate, with containment tested on X and Z
					// intervals.
					if(ymin == null) {
						if(point.getY() > del.getPosition())
						if(del.getXint().contains(point.getX()) 
								&& del.getZint().contains(point.getZ())
								) {
							ymin = del;
						}
					}else {
						if(point.y > del.getPosition())
						if(del.getXint().contains(point.getX()) && del.getZint().contains(point.getZ())
								&& (Math.abs(point.getY() - del.getPosition())) < Math.abs(point.getY() - ymin.getPosition())) {
							ymin = del;
						}
					}
					if(ymax == null) {
						if(point.getY() < del.getPosition())
						if(del.getXint().contains(point.getX()) && del.getZint().contains(point.getZ())) {
							ymax= del;
						}
					}else {
						if(point.getY() < del.getPosition())
						if(del.getXint().contains(point.getX()) && del.getZint().contains(point.getZ())
								&& (Math.abs(point.getY()-del.getPosition()) < Math.abs(point.getY() - ymax.getPosition()))) {
							ymax = del;
						}
					}
				}
		

			}
		}
		
		if(getChainModel().getAxisDelimiters().containsKey(Axe.Z) && getChainModel().getAxisDelimiters().get(Axe.Z) != null) {
			for (param.Delimeter delimeter : getChainModel().getAxisDelimiters().get(Axe.Z)) {
				Delimeter del = getDelimiterIntsatanceToDefinition().get(delimeter);
			try {
				MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
				DesignObject3D design3d = getIntsatanceToDefinition().get(delCreator);
				if(design3d == null || !design3d.isVisible()) {
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(transversantDos) {
				MechanicDesign delCreator = getDelimeterCreator((DelimeterImpl)delimeter);
				if(delCreator != null) {
					MechanicPublicParam pieceType;
					pieceType = delCreator.getPublicParam("Piece_Type");
					if( pieceType != null &&  pieceType.getTypedefelement() != null 
							&& pieceType.getTypedefelement().getKey().contentEquals("DOS_INTERIEUR")) {
						continue;
					}
				}
			}
				if(del != null) {
					// Unlike X and Y, zmin accepts a delimiter at exactly z. zmax takes its first
					// pick strictly above z, then later ones at or above z as long as they are not
					// zmin.
					if(zmin == null) {
						if(z >= del.getPosition()) {
							if(del.getXint().contains(point.getX()) 
									&& del.getYint().contains(point.getY()))
							zmin = del;
						}
						
					}else{
						if(z >= del.getPosition())
						if(del.getXint().contains(point.getX()) && del.getYint().contains(point.getY())
								&& (Math.abs(z-(del.getPosition())) < Math.abs(z - zmin.getPosition()))) {
							zmin = del;
						}
					}
					if(zmax == null) {
						if(z < del.getPosition())
						if(del.getXint().contains(point.getX()) && del.getYint().contains(point.getY())) {
							zmax = del;
						}
					}else {
						if(z <= del.getPosition())
						if(!del.equals(zmin))
						if(del.getXint().contains(point.getX()) && del.getYint().contains(point.getY())
								&& (Math.abs(z - (del.getPosition())) < Math.abs(z - zmax.getPosition()))) {
							zmax = del;
						}
					}
				}
			}
		}
		



		
	
		return createDirectionsMap(design,xmin, xmax, ymin, ymax, zmin, zmax);
	}

	protected DirectionDelimiterMap createDirectionsMap(MechanicDesign design,Delimeter xmin, Delimeter xmax, Delimeter ymin,
			Delimeter ymax, Delimeter zmin, Delimeter zmax) {
		  // Absolute flags replace the nearest found delimiter by the root's outermost one on that
		  // axis, whether or not one was found.
		  EList<param.Delimeter> rootDelimeters = getChainModel().getDelimiterCreators().get(getRoot().getMechanicDesignDefinition());
		  if(isAbsolute(design,ymax,"absolute_Top")) {
			  ymax = getRootAbsoluteDelimeter(rootDelimeters,Axe.Y,1);
		  }
		  if(isAbsolute(design,ymin,"absolute_Bottom")) {
			  ymin = getRootAbsoluteDelimeter(rootDelimeters,Axe.Y,-1);
		  }
		  if(isAbsolute(design,xmax,"absolute_Right")) {
			  xmax = getRootAbsoluteDelimeter(rootDelimeters,Axe.X,1);
		  }
		  if(isAbsolute(design,xmin,"absolute_Left")) {
			  xmin = getRootAbsoluteDelimeter(rootDelimeters,Axe.X,-1);
		  }
		  if(isAbsolute(design,zmax,"absolute_Front")) {
			  zmax = getRootAbsoluteDelimeter(rootDelimeters,Axe.Z,1);
		  }
		  if(isAbsolute(design,zmin,"absolute_Back")) {
			  zmin = getRootAbsoluteDelimeter(rootDelimeters,Axe.Z,-1);
		  }
		  // Only directions that ended with a delimiter get an entry, so the map can hold from
		  // zero to six entries.
		  DirectionDelimiterMap delimeters = ParamFactory.eINSTANCE.createDirectionDelimiterMap();
		  if(xmin != null) {
			  addReferenceDelimeter(xmin,  delimeters, Direction.XMINUS);
		  }
		  if(xmax != null) {
			  addReferenceDelimeter(xmax,  delimeters, Direction.XPLUS);
		  }
		  if(ymin != null) {
			  addReferenceDelimeter(ymin,  delimeters, Direction.YMINUS);
		  }
		  if(ymax != null) {
			  addReferenceDelimeter(ymax,  delimeters, Direction.YPLUS);
		  }
		  if(zmin != null) {
			  addReferenceDelimeter(zmin,  delimeters, Direction.ZMINUS);
		  }
		  if(zmax != null) {
			  addReferenceDelimeter(zmax,  delimeters, Direction.ZPLUS);
		  }
		  return delimeters;
	}

	protected void addReferenceDelimeter(Delimeter delimeter, DirectionDelimiterMap delimeters, Direction dir) {
		DirectionDelimiterEntry createDirectionDelimiterEntry = ParamFactory.eINSTANCE.createDirectionDelimiterEntry();
		createDirectionDelimiterEntry.setDelimiter(delimeter.getDelimeter());
		createDirectionDelimiterEntry.setDirection(dir);
		delimeters.getEntries().add(createDirectionDelimiterEntry);
	}

	/**
	 * Relies on Double.compare returning exactly 1 or -1. A sign of 1 keeps the highest position
	 * and -1 the lowest, and ties keep the earlier one. Example: root X delimiters at 0 and 1200
	 * give 1200 for sign 1 and 0 for -1. A definition without a 3D instance sets ref to null, so
	 * the next one replaces it.
	 */
	protected Delimeter getRootAbsoluteDelimeter(EList<param.Delimeter> rootDelimeters, Axe axe, int sign) {
		Delimeter ref = null;
		if(rootDelimeters != null && rootDelimeters.size() > 0 ) {
			for (param.Delimeter del : rootDelimeters) {
				  if(del.getAxis().equals(axe)) {
					  if(ref == null || Double.compare(del.getPosition(), ref.getPosition()) == sign) {
						  ref = getDelimiterIntsatanceToDefinition().get(del);
					  }
				  }
			}
			return ref;
		}else {
			return ref;
		}
	}

	/**
	 * Indique si le paramètre public booléen donné du design est actif.
	 * @param design the design
	 * @param delimiter the delimiter (unused)
	 * @param paramName the param name
	 * @return true if the parameter value is true, false otherwise or on error
	 */
	public boolean isAbsolute(MechanicDesign design,Delimeter delimiter ,String paramName) {
		// A null design or a missing parameter throws inside the try and yields false.
		try {
			 return Boolean.valueOf(design.getPublicParam(paramName).getTypedefelement().getKey());
		} catch (Exception e) {
			
		}
		return false;
	}


	/**
	 * Crée ou réinitialise un Space3D intermédiaire encadré par les délimiteurs directionnels.
	 */
	public DesignObject3D createConstraintSpace(DirectionDelimiterMap delimeters, DesignObject3D parent,boolean createSpace) {
		if(delimeters != null) {
			param.Delimeter xmin = delimeters.get(Direction.XMINUS);
			param.Delimeter xmax = delimeters.get(Direction.XPLUS);
			param.Delimeter ymin = delimeters.get(Direction.YMINUS);
			param.Delimeter ymax = delimeters.get(Direction.YPLUS);
			param.Delimeter zmin = delimeters.get(Direction.ZMINUS);
			param.Delimeter zmax = delimeters.get(Direction.ZPLUS);
			// Missing faces fall back to the parent's full extent from 0. Example: only xmin at
			// 200 in a parent 1000 long gives X from 200 with length 800.
			double xminPos = 0;
			double xmaxPos = parent.getLongeurext();
			double yminPos = 0;
			double ymaxPos = parent.getHauteurext();
			double zminPos = 0;
			double zmaxPos = parent.getProfondeurext();
			// A map with no delimiter at all yields no space.
			if(xmin == null && xmax == null && ymin == null && ymax == null && zmin == null && zmax == null) {
				return null;
			}
			if(xmin != null) {
				xminPos = xmin.getPosition();
			}
			if(xmax != null) {
				xmaxPos = xmax.getPosition();
			}
			if(ymin != null) {
				yminPos = ymin.getPosition();
			}
			if(ymax != null) {
				ymaxPos = ymax.getPosition();
			}
			if(zmin != null) {
				zminPos = zmin.getPosition();
			}
			if(zmax != null) {
				zmaxPos = zmax.getPosition();
			}

			// Without createSpace, the shared space has its automatic content cleared and is
			// refilled in place; otherwise a new one is made first.
			if(intermidiateSpace != null && !createSpace) {
				try {
					intermidiateSpace.clearautomatique(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				intermidiateSpace = new Space3D();
				intermidiateSpace.setName("Espace 3d intermidière");
				System.err.println("***********Espace 3d intermidière initiated*************");
			}
			intermidiateSpace.setXpos(xminPos);
			intermidiateSpace.setYpos(yminPos);
			intermidiateSpace.setZpos(zminPos);
			// Absolute differences keep sizes non-negative even when two faces are reversed, while
			// the origin stays at the min face.
			intermidiateSpace.setLongeurext(Math.abs(xmaxPos - xminPos));
			intermidiateSpace.setHauteurext(Math.abs(ymaxPos - yminPos));
			intermidiateSpace.setProfondeurext(Math.abs(zmaxPos - zminPos));

			intermidiateSpace.setLongeurint(intermidiateSpace.getLongeurext());
			intermidiateSpace.setHauteurint(intermidiateSpace.getHauteurext());
			intermidiateSpace.setProfondeurint(intermidiateSpace.getProfondeurext());

			// Materials are copied from the parent, which must be a Space3D or the cast throws.
			intermidiateSpace.setBasematerial(((Space3D)parent).getBasematerial());
			intermidiateSpace.setBackmaterial(((Space3D)parent).getBackmaterial());
			intermidiateSpace.setFacadeMaterial(((Space3D)parent).getFacadeMaterial());
			intermidiateSpace.setParentdesign(parent);
			// The filled space is handed out and a blank one takes its place in the static field,
			// so later calls do not clear the returned object. Without createSpace the caller gets
			// the shared instance, which the next call refills.
			if(createSpace) {
				Space3D space = intermidiateSpace;
				intermidiateSpace = new Space3D();
				intermidiateSpace.setName("Espace 3d intermidière");
				System.err.println("***********Espace 3d intermidière initiated*************");
				return space;
			}else {

				return intermidiateSpace;
			}
		}else {
			return null;
		}


	}


	/**
	 * Unlike the definition map's getter, no lazy creation happens here.
	 */
	public Map<DelimeterImpl, Delimeter> getDelimiterIntsatanceToDefinition() {
		return delimiterIntsatanceToDefinition;
	}

	public void setDelimiterIntsatanceToDefinition(Map<DelimeterImpl, Delimeter> delimiterIntsatanceToDefinition) {
		this.delimiterIntsatanceToDefinition = delimiterIntsatanceToDefinition;
	}


	public ChainOfResponsabilityController getChainModel() {
		return chainModel;
	}

	public void setChainModel(ChainOfResponsabilityController chainModel) {
		this.chainModel = chainModel;
	}
	
	/**
	 * The controller, its graph and the update queue are kept; only the root and the two local
	 * maps are reset.
	 */
	public void clear() {
		root = null;
		intsatanceToDefinition.clear();
		delimiterIntsatanceToDefinition.clear();
	}
	
	/**
	 * Retourne si un délimiteur a une pièce dépendante sélectionnée
	 */
	public boolean isDelimeterReferencesSelected(param.Delimeter del) {
		// True as soon as one design constrained by the delimiter has a selected 3D object; an
		// unknown delimiter gives false.
		if(getChainModel() != null && getChainModel().getDelimiterContraints() != null ) {
			if(getChainModel().getDelimiterContraints().getEntry(del) != null){
				EList<MechanicDesign> designs = getChainModel().getDelimiterContraints().getEntry(del).getDelimieterContraints();
				if(designs != null){
					for(MechanicDesign design : designs) {
						DesignObject3D obj = getIntsatanceToDefinition().get(design);
						if(obj != null && obj.isSelected()) {
							return true;
						}
					}
				}

				
			}
		
		}
		return false;
	}
	
}
