package dressing.model;

/**
 * Racine de l'arbre d'un projet.
 */
public interface ProjectRoot extends TreeElement {
}
