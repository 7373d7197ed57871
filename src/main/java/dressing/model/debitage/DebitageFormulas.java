package dressing.model.debitage;

import java.util.ArrayList;

import org.frs.debitage.engine.core.evalutor.Equation;

/**
 * Base des formules de debitage : la liste des equations d'un objet, ou chaque cle n'apparait qu'une fois.
 */
public abstract class DebitageFormulas {

	/**
	 * Ajoute l'equation, ou remplace l'expression de celle qui porte deja la cle : la derniere source ecrite l'emporte.
	 */
	public static void ADDOrUpdateEquation(String key, String expression, String type, ArrayList<Equation> equations) {
		if (key == null || key.isEmpty()) {
			return;
		}
		for (Equation eq : equations) {
			if (key.equals(eq.getKey())) {
				eq.setExpression(expression);
				return;
			}
		}
		equations.add(new Equation(key, expression, type));
	}
}
