/*
 * Pairs an equation key with its expression, both fixed at construction; toString joins them as
 * key=expr, for example @h@=2*@w@.
 */
package org.frs.debitage.engine.core.evalutor;

/**
 * Une cle d'equation (@nom@) et son expression.
 */
public class Couple {
	private String key;
	private String expr;

	public Couple(String key, String expr) {
		this.key = key;
		this.expr = expr;
	}

	public String getKey() {
		return key;
	}

	public String getExpr() {
		return expr;
	}

	@Override
	public String toString() {
		return key + "=" + expr;
	}
}
