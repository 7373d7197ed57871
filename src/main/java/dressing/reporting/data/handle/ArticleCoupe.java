package dressing.reporting.data.handle;

import dressing.config.ReportingPreferences;
import dressing.model.stock.Article;

/**
 * Un accessoire, une quincaillerie ou un profilé d'un rapport : l'article, son nombre (ou sa longueur pour un
 * profilé) et le nombre de fois qu'il est posé.
 */
public class ArticleCoupe {
	private Article article;
	private int ordre;
	private double number;
	private int qty = 1;

	public ArticleCoupe(Article article, int ordre) {
		this.article = article;
		this.ordre = ordre;
		this.number = article.getNumber() != null ? article.getNumber() : 0d;
	}

	public Article getArticle() {
		return article;
	}

	public int getOrdre() {
		return ordre;
	}

	public double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getName() {
		return article.getName() != null ? article.getName()
				: article.getArticle() != null ? article.getArticle().getName() : "";
	}

	public String getCode() {
		return article.getArticle() != null && article.getArticle().getCode() != null ? article.getArticle().getCode() : "";
	}

	/** Prix unitaire : prix de vente ou prix d'achat selon report.isUseSalePrice */
	public double getPrice() {
		param.Article art = article.getArticle();
		if (art == null)
			return 0d;
		return ReportingPreferences.getInstance().getBoolean("report.isUseSalePrice", false) ? art.getSalePrice()
				: art.getPrix();
	}

	public double getTotalCost() {
		return number * qty * getPrice();
	}
}
