package dressing.model.stock;

import param.AccessoireInstance;

/**
 * Un accessoire pose dans un design ou une cuisine.
 */
public class ModelAccessoire extends Article {
	private final AccessoireInstance accessoire;

	public ModelAccessoire(AccessoireInstance accessoire) {
		this.accessoire = accessoire;
	}

	public AccessoireInstance getAccessoire() {
		return accessoire;
	}

	@Override
	public param.Article getArticle() {
		return accessoire.getAccessoire();
	}
}
