/*
 * Palette entry: a display name fixed at construction, a payload object of any type, an image
 * reference, the parent group and editing flags, plus tags and attributes that can hold several
 * values.
 */
package dressing.ui.palette;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Un element de la palette : un modele (MechanicDesign, DesignInstance, Option, objet 3D) avec son image.
 */
public class PaletteItem {

	private String name;
	private Object data;
	private String image;
	private PaletteGroup parent;
	private boolean modifiable;
	private boolean deletable;
	private boolean exportcopy;
	/**
	 * Keeps insertion order and holds no duplicates.
	 */
	private final Set<String> tags = new LinkedHashSet<>();
	/**
	 * Each key maps to an ordered set of values, created on the first add for that key.
	 */
	private final Map<String, Set<String>> attributes = new HashMap<>();

	public PaletteItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public PaletteGroup getParent() {
		return parent;
	}

	/**
	 * Package-private; in the code shown only PaletteGroup sets it, when adding or clearing.
	 */
	void setParent(PaletteGroup parent) {
		this.parent = parent;
	}

	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isExportcopy() {
		return exportcopy;
	}

	public void setExportcopy(boolean exportcopy) {
		this.exportcopy = exportcopy;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void addTag(String tag) {
		// Null or empty tags are dropped.
		if (tag != null && !tag.isEmpty())
			tags.add(tag);
	}

	public Map<String, Set<String>> getAttributes() {
		return attributes;
	}

	public void addAttribute(String key, String value) {
		if (key == null || value == null)
			return;
		// Adding the same value twice for one key keeps a single copy; a null key or value is
		// ignored.
		attributes.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	@Override
	public String toString() {
		// The name, possibly null, serves as the default text wherever the item is shown as a
		// string.
		return name;
	}
}
