/*
 * Palette folder that keeps items and subgroups in two separate lists. Adding a child sets its
 * parent link to this group, and clear() undoes those links through the whole subtree.
 */
package dressing.ui.palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Un dossier de la palette : catalogue, classe, famille ou modele a options.
 */
public class PaletteGroup extends PaletteItem {

	private final List<PaletteItem> items = new ArrayList<>();
	private final List<PaletteGroup> palettegroupes = new ArrayList<>();

	public PaletteGroup(String name) {
		super(name);
	}

	public List<PaletteItem> getItems() {
		return items;
	}

	public List<PaletteGroup> getPalettegroupes() {
		return palettegroupes;
	}

	public void addPaletteItem(PaletteItem item) {
		// Null and already-present items are ignored; PaletteItem does not override equals, so
		// presence means the same object.
		if (item == null || items.contains(item))
			return;
		item.setParent(this);
		items.add(item);
	}

	public void addPaletteGroup(PaletteGroup group) {
		// A group cannot be added to itself or added twice.
		if (group == null || group == this || palettegroupes.contains(group))
			return;
		group.setParent(this);
		palettegroupes.add(group);
	}

	/**
	 * Vide le groupe et ses sous-groupes.
	 */
	public void clear() {
		// Clears subgroups depth-first before unlinking the direct children, so every level of the
		// subtree loses its parent links.
		for (PaletteGroup group : palettegroupes)
			group.clear();
		for (PaletteItem item : items)
			item.setParent(null);
		for (PaletteGroup group : palettegroupes)
			group.setParent(null);
		items.clear();
		palettegroupes.clear();
	}
}
