/*
 * Keeps three sets of chosen library items (classes, families, options) and works out every list
 * again from the model root on each call. The families on offer are those of the included classes,
 * and the options on offer are those of every design in the included families. split then divides
 * what is on offer into included and excluded by checking membership in the matching set. Removing
 * a class also removes its families and their designs' options, but adding one adds nothing below
 * it.
 */
package dressing.ui.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dressing.model.ModelProvider;
import param.DesignClasse;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.ModelRoot;
import param.Option;
import param.OptionGroup;

/**
 * Choice of library designs in three levels: classes, then the families of the chosen classes, then
 * the options of the designs of the chosen families. Each level lists what is included and what is
 * left out; leaving out a class or family leaves out what is under it.
 */
public class paramManagerModel {

	/**
	 * These sets only record choices; the order of the returned lists comes from the library,
	 * because split walks the available items rather than these sets.
	 */
	private final Set<DesignClasse> classes = new LinkedHashSet<>();
	private final Set<MechanicDesignGroup> families = new LinkedHashSet<>();
	private final Set<Option> options = new LinkedHashSet<>();

	/** @param includeAll start with the whole library included (else nothing is) */
	public paramManagerModel(boolean includeAll) {
		// The order matters: availableFamilies reads the classes set and availableOptions reads
		// the families set. So families can only be filled once classes are filled, and options
		// only once families are.
		if (includeAll) {
			classes.addAll(allClasses());
			families.addAll(availableFamilies());
			options.addAll(availableOptions());
		}
	}

	private static List<DesignClasse> allClasses() {
		ModelRoot root = ModelProvider.getModelroot();
		// A missing root or missing classes container gives a new empty list, and every derived
		// list is then empty too.
		return root == null || root.getClasses() == null ? new ArrayList<>() : root.getClasses().getDesignClasse();
	}

	private List<MechanicDesignGroup> availableFamilies() {
		List<MechanicDesignGroup> list = new ArrayList<>();
		// Families of an excluded class are in neither the included nor the excluded family list,
		// so they cannot be chosen until their class is included.
		for (DesignClasse designClass : getIncludedclasses()) {
			list.addAll(designClass.getCategorie());
		}
		return list;
	}

	private List<Option> availableOptions() {
		List<Option> list = new ArrayList<>();
		for (MechanicDesignGroup family : getIncludedfamily()) {
			for (MechanicDesign design : family.getMechanicdesign()) {
				list.addAll(optionsOf(design));
			}
		}
		return list;
	}

	private static List<Option> optionsOf(MechanicDesign design) {
		List<Option> list = new ArrayList<>();
		for (OptionGroup group : design.getOptionsParams()) {
			list.addAll(group.getOptions());
		}
		return list;
	}

	/**
	 * An item is kept when its membership matches included. A chosen item that is not on offer
	 * shows in neither list, and a duplicate on offer shows twice.
	 */
	private static <T> List<T> split(Collection<T> available, Set<T> chosen, boolean included) {
		List<T> list = new ArrayList<>();
		for (T item : available) {
			if (chosen.contains(item) == included) {
				list.add(item);
			}
		}
		return list;
	}

	public List<DesignClasse> getIncludedclasses() {
		return split(allClasses(), classes, true);
	}

	public List<DesignClasse> getExcludedclasses() {
		return split(allClasses(), classes, false);
	}

	public List<MechanicDesignGroup> getIncludedfamily() {
		return split(availableFamilies(), families, true);
	}

	public List<MechanicDesignGroup> getExcludedfamily() {
		return split(availableFamilies(), families, false);
	}

	public List<Option> getIncludeddesignOptions() {
		return split(availableOptions(), options, true);
	}

	public List<Option> getExcludeddesignOptions() {
		return split(availableOptions(), options, false);
	}

	public void addClasses(List<?> selection) {
		for (Object o : selection) {
			classes.add((DesignClasse) o);
		}
	}

	public void removeClasses(List<?> selection) {
		for (Object o : selection) {
			DesignClasse designClass = (DesignClasse) o;
			classes.remove(designClass);
			// The removal cascades: the class's families, then their designs' options, leave their
			// sets. If the class is added back, those families and options stay excluded.
			removeFamilies(designClass.getCategorie());
		}
	}

	public void addFamilies(List<?> selection) {
		for (Object o : selection) {
			families.add((MechanicDesignGroup) o);
		}
	}

	public void removeFamilies(List<?> selection) {
		for (Object o : selection) {
			MechanicDesignGroup family = (MechanicDesignGroup) o;
			families.remove(family);
			removeDesigns(family.getMechanicdesign());
		}
	}

	public void addDesigns(List<?> selection) {
		for (Object o : selection) {
			// Adding a design includes all of its options but does not include its family, so the
			// options only show while the family is included.
			options.addAll(optionsOf((MechanicDesign) o));
		}
	}

	public void removeDesigns(List<?> selection) {
		for (Object o : selection) {
			// Only this design's options are removed; if another design shares an option object,
			// it loses that option too.
			optionsOf((MechanicDesign) o).forEach(options::remove);
		}
	}

	public void addDesignsOptions(List<?> selection) {
		for (Object o : selection) {
			options.add((Option) o);
		}
	}

	public void removeDesignsOptions(List<?> selection) {
		for (Object o : selection) {
			// No cast is needed here because Set.remove accepts any object; an object that is not
			// in the set is ignored.
			options.remove(o);
		}
	}
}
