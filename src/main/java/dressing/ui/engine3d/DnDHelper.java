package dressing.ui.engine3d;

/**
 * Holds the object dragged from the palette until it is dropped on the 3D view.
 */
public class DnDHelper {
	public static Object transferedObject;
}
