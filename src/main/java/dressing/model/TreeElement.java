package dressing.model;

/**
 * Noeud de l'arbre du projet.
 */
public interface TreeElement {

	Object getDirectParent();

	boolean hasChildren();

	Object[] getChildren();

	String getNodeName();

	String getLabelIconPath();
}
