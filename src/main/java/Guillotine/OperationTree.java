package Guillotine;

/**
 * Une operation d'une piece dans le fichier de decoupe.
 */
public abstract class OperationTree {
}
