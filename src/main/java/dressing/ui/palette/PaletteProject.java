package dressing.ui.palette;

/**
 * La racine de la palette : les classes des bibliotheques, les catalogues et les modeles 3D.
 */
public class PaletteProject extends PaletteGroup {

	public PaletteProject() {
		super("Palette");
	}
}
