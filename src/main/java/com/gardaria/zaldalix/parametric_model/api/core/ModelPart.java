package com.gardaria.zaldalix.parametric_model.api.core;

/** a part of a parametric model and the material it takes: "Inherited" (the piece's), "Vitre" (glass) or a name */
public class ModelPart {

	private final String name;
	private final String materialRef;

	public ModelPart(String name, String materialRef) {
		this.name = name;
		this.materialRef = materialRef;
	}

	public String getName() {
		return name;
	}

	public String getMaterialRef() {
		return materialRef;
	}
}
