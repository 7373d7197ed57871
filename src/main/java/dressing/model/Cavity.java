package dressing.model;

/**
 * Cavite : partie enlevee d'une piece (entaille, passage d'un obstacle).
 */
public class Cavity extends Usinage {
}
