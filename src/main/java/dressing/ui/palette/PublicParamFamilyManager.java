package dressing.ui.palette;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

import param.MechanicPublicParam;
import param.ParamFamily;
import param.PublicParamGroup;
import param.TypeDef;
import param.TypeDefElement;

/**
 * Copie l'arbre des familles de parametres publics d'un modele vers un autre.
 */
public final class PublicParamFamilyManager {

	private PublicParamFamilyManager() {
	}

	/**
	 * Colle une copie de l'arbre de familles dans le groupe : les parametres references par l'arbre sont
	 * remplaces par les parametres du groupe de meme nom (ceux qui n'y existent pas sont retires).
	 */
	public static void pastePublicParamFamily(PublicParamGroup target, ParamFamily family) {
		if (target == null || family == null)
			return;
		ParamFamily copy = EcoreUtil.copy(family);
		relink(copy, target);
		TreeIterator<EObject> it = copy.eAllContents();
		while (it.hasNext())
			relink(it.next(), target);
		target.setParametersFamilies(copy);
		retype(copy, target);
		if (target.eResource() != null)
			dressing.config.persistence.ResourceManagers.getIntance().saveResource(target.eResource());
	}

	/**
	 * Les parametres du groupe dont le type porte la cle d'un type colle prennent le type colle
	 * (et l'element de meme cle).
	 */
	private static void retype(ParamFamily family, PublicParamGroup target) {
		for (MechanicPublicParam param : target.getMechanicpublicparam()) {
			if (param.getTypedef() == null || param.getTypedef().getKey() == null)
				continue;
			TypeDef pasted = null;
			for (TreeIterator<EObject> it = family.eAllContents(); it.hasNext() && pasted == null;) {
				EObject o = it.next();
				if (o instanceof TypeDef && param.getTypedef().getKey().equals(((TypeDef) o).getKey()))
					pasted = (TypeDef) o;
			}
			if (pasted == null)
				continue;
			TypeDefElement element = null;
			if (param.getTypedefelement() != null)
				for (TypeDefElement e : pasted.getTypedefelement())
					if (e.getKey() != null && e.getKey().equals(param.getTypedefelement().getKey()))
						element = e;
			if (param.getTypedefelement() != null && element == null)
				continue;
			param.setTypedef(pasted);
			param.setTypedefelement(element);
		}
	}

	@SuppressWarnings("unchecked")
	private static void relink(EObject object, PublicParamGroup target) {
		for (EReference ref : object.eClass().getEAllReferences()) {
			if (ref.isContainment() || ref.isContainer() || ref.isDerived() || !ref.isChangeable())
				continue;
			if (!ref.getEReferenceType().isSuperTypeOf(param.ParamPackage.eINSTANCE.getMechanicPublicParam()))
				continue;
			Object value = object.eGet(ref);
			if (ref.isMany()) {
				EList<EObject> list = (EList<EObject>) value;
				List<EObject> values = new java.util.ArrayList<>(list);
				list.clear();
				for (EObject v : values) {
					MechanicPublicParam p = v instanceof MechanicPublicParam ? find(target, (MechanicPublicParam) v) : null;
					if (p != null && !list.contains(p))
						list.add(p);
				}
			} else if (value instanceof MechanicPublicParam) {
				object.eSet(ref, find(target, (MechanicPublicParam) value));
			}
		}
	}

	private static MechanicPublicParam find(PublicParamGroup group, MechanicPublicParam param) {
		for (Iterator<MechanicPublicParam> it = group.getMechanicpublicparam().iterator(); it.hasNext();) {
			MechanicPublicParam p = it.next();
			if (p.getName() != null && p.getName().equals(param.getName()))
				return p;
		}
		return null;
	}
}
