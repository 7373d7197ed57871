/*
 * Turns the cut pieces of one article into the totals and formatted strings shown in a report. The
 * constructor copies the article's name, code and image path, with "" for a missing code or path,
 * and then runs init once. init derives total length, piece count, summed quantity, unit price and
 * cost, along with their display strings. Setters only overwrite single fields, so changing the
 * pieces or the price later leaves the derived values and strings as they were.
 */
package dressing.reporting.data.handle;

import dressing.config.ReportingPreferences;
import dressing.ui.util.StaticUiObjects;

import java.util.ArrayList;
import java.util.List;

import param.Article;

public class DressingProfileMaterialGroup {
	private String name;
	private Article article;
	private String imagePath;
	private String code;
	private double price;
	private String articlePrice;
	private List<ArticleCoupe> articleCoupes = new ArrayList<>();
	private int pieceCount = 0;
	private double totalLongeur = 0d;
	private String stotalLongeur;
	private double totalCost = 0d;
	private String stotalCost = "";
	private int ordre;
	private int totalQty = 0;

	/**
	 * The article must be non-null because its name is read at once. The given list is stored as
	 * the backing list rather than copied, and it must be non-null before init streams over it.
	 */
	public DressingProfileMaterialGroup(Article article, List<ArticleCoupe> pieceCoupes) {
		this.article = article;
		this.name = article.getName();
		this.code = this.article.getCode() != null && !this.article.getCode().isEmpty() ? this.article.getCode() : "";
		this.imagePath = this.article.getImage() != null && this.article.getImage().getPath() != null
				&& !this.article.getImage().getPath().isEmpty() ? this.article.getImage().getPath() : "";
		this.articleCoupes = pieceCoupes;
		init();
	}

	private void init() {
		// The preference decides which article price is used: the sale price when it is true,
		// otherwise getPrix.
		boolean isUseSalePrice = ReportingPreferences.getInstance().getBoolean("report.isUseSalePrice",
				false);
		// Each piece adds number times quantity, so pieces (1.2, qty 2) and (0.5, qty 3) give 2.4
		// + 1.5 = 3.9.
		this.totalLongeur = articleCoupes.stream().mapToDouble(piececoupe -> piececoupe.getNumber() * piececoupe.getQty())
				.sum();
		this.price = article != null ? isUseSalePrice ? article.getSalePrice() : article.getPrix() : 0d;
		this.pieceCount = articleCoupes.size();
		// Cost is total length times the chosen unit price, so 3.9 at a price of 10 gives 39.
		this.totalCost = totalLongeur * (article != null ? price : 0d);
		this.totalQty = articleCoupes.stream().mapToInt(piececoupe -> piececoupe.getQty()).sum();
		this.articlePrice = StaticUiObjects.decimalMoneyFormat.format(price);
		// Any comma the format produces becomes a dot, and "(m)" is appended to the formatted
		// length.
		this.stotalLongeur = StaticUiObjects.decimalCotation3Format.format(totalLongeur).replace(",", ".") + "(m)";
		this.stotalCost = StaticUiObjects.decimalMoneyFormat.format(totalCost);
	}

	public int getPieceCount() {
		return pieceCount;
	}

	public void setPieceCount(int pieceCount) {
		this.pieceCount = pieceCount;
	}

	/**
	 * This reads the same field as getTotalLongeur, and setTotalSurface writes it.
	 */
	public double getTotalSurface() {
		return totalLongeur;
	}

	public void setTotalSurface(double totalSurface) {
		this.totalLongeur = totalSurface;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public String getStotalCost() {
		return this.stotalCost;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<ArticleCoupe> getArticleCoupes() {
		return articleCoupes;
	}

	public void setArticleCoupes(List<ArticleCoupe> articleCoupes) {
		this.articleCoupes = articleCoupes;
	}

	public double getTotalLongeur() {
		return totalLongeur;
	}

	public void setTotalLongeur(double totalLongeur) {
		this.totalLongeur = totalLongeur;
	}

	public String getStotalLongeur() {
		return stotalLongeur;
	}

	public void setStotalLongeur(String stotalLongeur) {
		this.stotalLongeur = stotalLongeur;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getArticlePrice() {
		return articlePrice;
	}

	public void setArticlePrice(String articlePrice) {
		this.articlePrice = articlePrice;
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public void setStotalCost(String stotalCost) {
		this.stotalCost = stotalCost;
	}

	public int getOrdre() {
		return ordre;
	}

	public void setOrdre(int ordre) {
		this.ordre = ordre;
	}

	public int getTotalQty() {
		return totalQty;
	}

	public void setTotalQty(int totalQty) {
		this.totalQty = totalQty;
	}

	/**
	 * Returns false when no image path was found, since the constructor stores "" in that case.
	 */
	public boolean isImageExist() {
		if (this.imagePath == null || this.imagePath.isEmpty()) {
			return false;
		} else
			return true;

	}

}
