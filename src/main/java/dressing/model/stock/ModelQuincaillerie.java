package dressing.model.stock;

import param.QuincaillerieInstance;

/**
 * Une quincaillerie d'un accessoire pose (ou d'un design).
 */
public class ModelQuincaillerie extends Article {
	private final QuincaillerieInstance quincaillerie;
	private final ModelAccessoire accessoire;

	public ModelQuincaillerie(QuincaillerieInstance quincaillerie, ModelAccessoire accessoire) {
		this.quincaillerie = quincaillerie;
		this.accessoire = accessoire;
	}

	public QuincaillerieInstance getQuincaillerie() {
		return quincaillerie;
	}

	/**
	 * L'accessoire qui porte cette quincaillerie, null si elle est posee par le design.
	 */
	public ModelAccessoire getAccessoire() {
		return accessoire;
	}

	@Override
	public param.Article getArticle() {
		return quincaillerie.getQuincaillerie();
	}
}
