package org.frs.debitage.engine.core.evalutor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Equation du moteur geometrique : une cle @nom@, une expression JavaScript qui peut citer d'autres cles @autre@,
 * et la valeur evaluee.
 */
public class Equation {

	public static final Pattern REFERENCE = Pattern.compile("@([A-Za-z0-9_$.]+)@");

	private String key;
	private String expression;
	private String type;
	private Double evaluation;

	public Equation(String key, String expression, String type) {
		this.key = key;
		this.expression = expression;
		this.type = type;
	}

	public static Equation FIND_EQUATION(String key, List<Equation> equations) {
		if (key == null || equations == null) {
			return null;
		}
		Equation found = null;
		for (Equation eq : equations) {
			if (key.equals(eq.getKey())) {
				return eq;
			}
			if (found == null && key.equalsIgnoreCase(eq.getKey())) {
				found = eq;
			}
		}
		return found;
	}

	/**
	 * Les cles @nom@ que l'expression cite, dans l'ordre.
	 */
	public Set<String> getReferences() {
		Set<String> refs = new LinkedHashSet<>();
		if (expression != null) {
			Matcher m = REFERENCE.matcher(expression);
			while (m.find()) {
				refs.add(m.group());
			}
		}
		return refs;
	}

	/**
	 * La valeur de l'equation : la valeur resolue par le moteur, ou si elle ne l'est pas encore et que l'expression
	 * ne cite aucune cle, l'evaluation directe par le moteur donne (ou celui du moteur geometrique si null).
	 */
	public Double getEvaluation(ScriptEngine engine) throws GeometricEngineException {
		if (evaluation != null) {
			return evaluation;
		}
		if (!getReferences().isEmpty()) {
			throw new GeometricEngineException(key + " n'est pas resolue : " + expression);
		}
		evaluation = evaluate(engine != null ? engine : GeomtericEngine.getEngine(), expression, key);
		return evaluation;
	}

	static double evaluate(ScriptEngine engine, String expr, String key) throws GeometricEngineException {
		if (expr == null || expr.trim().isEmpty()) {
			throw new GeometricEngineException(key + " : expression vide");
		}
		String trimmed = expr.trim();
		try {
			return Double.parseDouble(trimmed);
		} catch (NumberFormatException e) {
			// pas un nombre simple : evalue en JavaScript
		}
		Object res;
		try {
			res = engine.eval(trimmed);
		} catch (ScriptException | RuntimeException e) {
			throw new GeometricEngineException(key + " : expression invalide " + expr + " (" + e.getMessage() + ")", e);
		}
		if (res instanceof Number) {
			double d = ((Number) res).doubleValue();
			if (Double.isNaN(d)) {
				throw new GeometricEngineException(key + " : l'expression " + expr + " ne donne pas un nombre");
			}
			return d;
		}
		if (res instanceof Boolean) {
			return ((Boolean) res) ? 1 : 0;
		}
		if (res != null) {
			try {
				return Double.parseDouble(res.toString().trim());
			} catch (NumberFormatException e) {
				// tombe sur l'erreur
			}
		}
		throw new GeometricEngineException(key + " : l'expression " + expr + " ne donne pas un nombre (" + res + ")");
	}

	public String getKey() {
		return key;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
		this.evaluation = null;
	}

	public boolean isEvaluated() {
		return evaluation != null;
	}

	void setEvaluation(Double evaluation) {
		this.evaluation = evaluation;
	}

	@Override
	public String toString() {
		return key + "=" + expression + (evaluation != null ? " [" + evaluation + "]" : "");
	}
}
