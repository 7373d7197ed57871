/*
 * A facade model whose part list and parameter map are returned live, so callers fill or edit them
 * in place. cpy makes new containers that hold the same ModelPart objects and values. Two models
 * are equal when their id and parameters match; hashCode uses only the id, which stays consistent
 * because equal models share an id.
 */
package com.gardaria.zaldalix.parametric_model.api.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** a facade model: its parts, its numeric parameters (mm) and whether it takes a handle */
public class ParametricModel {

	private final String id;
	private final String name;
	private final boolean knobbed;
	private final List<ModelPart> parts = new ArrayList<>();
	/**
	 * Insertion order decides the order in which the parameters are listed.
	 */
	private final LinkedHashMap<String, Double> parameters = new LinkedHashMap<>();

	public ParametricModel(String id, String name, boolean knobbed) {
		this.id = id;
		this.name = name;
		this.knobbed = knobbed;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isKnobbed() {
		return knobbed;
	}

	public List<ModelPart> getParts() {
		return parts;
	}

	public Map<String, Double> getParameters() {
		return parameters;
	}

	public ParametricModel cpy() {
		ParametricModel copy = new ParametricModel(id, name, knobbed);
		copy.parts.addAll(parts);
		copy.parameters.putAll(parameters);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ParametricModel other && id.equals(other.id) && parameters.equals(other.parameters);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
