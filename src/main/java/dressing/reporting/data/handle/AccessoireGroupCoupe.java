/*
 * Builds a numbered list of an element's accessoires or quincailleries and totals their count and
 * cost. The constructor reads the list only from a Space3DFree, skips profile accessoires, and
 * passes the rest to calculate. calculate stores the list and sums it, and callers may also call
 * it directly.
 */
package dressing.reporting.data.handle;

import dressing.model.DesignObject3D;
import dressing.model.Space3DFree;
import dressing.model.stock.Article;
import dressing.model.stock.ModelAccessoire;

import java.util.ArrayList;
import java.util.List;

/**
 * Les accessoires (hors profilés) ou les quincailleries d'un élément, ou d'un projet quand l'élément est null et
 * que la liste est donnée par {@link #calculate(List)}.
 */
public class AccessoireGroupCoupe {
	private final boolean accessoire;
	private List<ArticleCoupe> articles = new ArrayList<>();
	private double totalNumber;
	private double totalPrice;

	public AccessoireGroupCoupe(DesignObject3D design, boolean accessoire) {
		this.accessoire = accessoire;
		// Any other design, null included, leaves the list empty and both totals at 0.
		if (design instanceof Space3DFree space) {
			List<? extends Article> source = accessoire ? space.getAccessoires() : space.getQuincailleries();
			List<ArticleCoupe> list = new ArrayList<>();
			// ordre increases only for kept articles, so the numbers stay 1, 2, 3… even when
			// profiles are skipped.
			int ordre = 1;
			for (Article article : source) {
				if (article instanceof ModelAccessoire acc && acc.getAccessoire().getAccessoire() != null
						&& acc.getAccessoire().getAccessoire().isProfile())
					continue;
				list.add(new ArticleCoupe(article, ordre++));
			}
			calculate(list);
		}
	}

	public void calculate(List<ArticleCoupe> list) {
		this.articles = list;
		// Each article counts as number times qty; for example, number 2 with qty 3 adds 6.
		totalNumber = list.stream().mapToDouble(art -> art.getNumber() * art.getQty()).sum();
		totalPrice = list.stream().mapToDouble(ArticleCoupe::getTotalCost).sum();
	}

	public boolean isAccessoire() {
		return accessoire;
	}

	public String getName() {
		return accessoire ? "Accessoires" : "Quincailleries";
	}

	public List<ArticleCoupe> getArticles() {
		return articles;
	}

	public double getTotalNumber() {
		return totalNumber;
	}

	public double getTotalPrice() {
		return totalPrice;
	}
}
