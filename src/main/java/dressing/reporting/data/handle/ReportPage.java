package dressing.reporting.data.handle;

import java.util.List;

/**
 * Une page d'un devis : ses lignes et son numéro.
 */
public class ReportPage {
	private final List<ArticleReport> articles;
	private final int number;

	public ReportPage(List<ArticleReport> articles, int number) {
		this.articles = articles;
		this.number = number;
	}

	public List<ArticleReport> getArticles() {
		return articles;
	}

	public int getNumber() {
		return number;
	}
}
