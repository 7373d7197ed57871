package org.frs.debitage.engine.core.evalutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Moteur geometrique : resout les equations @nom@ d'un design dans l'ordre de leurs dependances et evalue leurs
 * expressions en JavaScript (Nashorn). Le moteur logique evalue les conditions (existence, when) avec les variables
 * que les appelants y posent.
 */
public class GeomtericEngine {

	private static GeomtericEngine instance;
	private static ScriptEngine engine;
	private static ScriptEngine logicalEngine;

	private List<Equation> equations = new ArrayList<>();

	private GeomtericEngine() {
	}

	public static synchronized GeomtericEngine getInstance() {
		if (instance == null) {
			instance = new GeomtericEngine();
		}
		return instance;
	}

	private static ScriptEngine createEngine() {
		// la fabrique est creee directement : ScriptEngineManager ne voit pas Nashorn dans un bundle OSGi
		return new NashornScriptEngineFactory().getScriptEngine(GeomtericEngine.class.getClassLoader());
	}

	public static synchronized ScriptEngine getEngine() {
		if (engine == null) {
			engine = createEngine();
		}
		return engine;
	}

	public static synchronized ScriptEngine getLogicalEngine() {
		if (logicalEngine == null) {
			logicalEngine = createEngine();
		}
		return logicalEngine;
	}

	public void setEquations(List<Equation> equations) {
		this.equations = equations != null ? equations : new ArrayList<>();
	}

	/**
	 * Oublie les valeurs deja calculees : les equations seront reevaluees.
	 */
	public void reset() {
		for (Equation eq : equations) {
			eq.setEvaluation(null);
		}
	}

	public void resolveEquation(Equation eq) throws GeometricEngineException {
		resolve(eq, new ArrayDeque<>());
	}

	private double resolve(Equation eq, Deque<String> path) throws GeometricEngineException {
		if (eq.isEvaluated()) {
			return eq.getEvaluation(null);
		}
		if (path.contains(eq.getKey())) {
			StringBuilder cycle = new StringBuilder();
			for (String k : path) {
				cycle.append(k).append(" -> ");
			}
			throw new GeometricEngineException("Dependance cyclique : " + cycle + eq.getKey());
		}
		path.addLast(eq.getKey());
		String expr = eq.getExpression();
		if (expr == null) {
			throw new GeometricEngineException(eq.getKey() + " n'a pas d'expression");
		}
		StringBuilder resolved = new StringBuilder();
		Matcher m = Equation.REFERENCE.matcher(expr);
		while (m.find()) {
			Equation dep = Equation.FIND_EQUATION(m.group(), equations);
			if (dep == null) {
				throw new GeometricEngineException("Equation inconnue " + m.group() + " dans " + eq.getKey() + " = " + expr);
			}
			double value = resolve(dep, path);
			m.appendReplacement(resolved, Matcher.quoteReplacement("(" + value + ")"));
		}
		m.appendTail(resolved);
		path.removeLast();
		double value = Equation.evaluate(getEngine(), resolved.toString(), eq.getKey());
		eq.setEvaluation(value);
		return value;
	}
}
