package dressing.model;

/**
 * Ce qui deplace un objet de design dans la vue (V la vue, R le rendu) ; l'objet le garde pour la vue.
 */
public interface TransformManager<V, R> {
}
