/*
 * Holds one quote line and derives its amounts: gross is number × price, then the discount, the
 * net, the VAT and the total follow in a chain. compactArticleReports merges equal non-title
 * lines, keeping the first one and adding the quantities of the others into it.
 */
package dressing.reporting.data.handle;

import dressing.model.stock.ModelAccessoire;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import param.MechanicDesign;

/**
 * Ligne d'un devis : un article, sa quantité, son prix unitaire HT, sa remise (%) et sa TVA (%). Une ligne titre
 * ne porte que son libellé.
 */
public class ArticleReport {
	private String nb = "";
	private String name;
	private String code;
	private double number;
	private double price;
	private double remise;
	private double tva;
	private MechanicDesign design;
	private boolean title;
	private List<ModelAccessoire> accessories = new ArrayList<>();

	public ArticleReport(String name, String code, double number, double price, double remise, double tva,
			MechanicDesign design, boolean title) {
		this.name = name;
		this.code = code;
		this.number = number;
		this.price = price;
		this.remise = remise;
		this.tva = tva;
		this.design = design;
		this.title = title;
	}

	/**
	 * Regroupe les lignes d'un même article (même désignation, référence, prix, remise, TVA et accessoires) en
	 * additionnant leurs quantités.
	 */
	public static List<ArticleReport> compactArticleReports(List<ArticleReport> reports) {
		List<ArticleReport> compact = new ArrayList<>();
		for (ArticleReport report : reports) {
			// A title line is never merged and always keeps its own place.
			ArticleReport same = report.isTitle() ? null
					: compact.stream().filter(other -> other.isSameArticle(report)).findFirst().orElse(null);
			// This changes the number of the kept report, which is also an object in the input
			// list, so the caller's report changes as well.
			if (same != null)
				same.number += report.number;
			else
				compact.add(report);
		}
		return compact;
	}

	private boolean isSameArticle(ArticleReport other) {
		// The prices and rates must match exactly as doubles, and a title already in the compact
		// list never matches.
		return !title && Objects.equals(name, other.name) && Objects.equals(code, other.code)
				&& price == other.price && remise == other.remise && tva == other.tva
				&& getAccessoriesDescription().equals(other.getAccessoriesDescription());
	}

	public String getNb() {
		return nb;
	}

	public void setNb(String nb) {
		this.nb = nb;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public double getNumber() {
		return number;
	}

	public double getPrice() {
		return price;
	}

	public double getRemise() {
		return remise;
	}

	public double getTva() {
		return tva;
	}

	public MechanicDesign getDesign() {
		return design;
	}

	public boolean isTitle() {
		return title;
	}

	public List<ModelAccessoire> getAccessories() {
		return accessories;
	}

	public void setAccessories(List<ModelAccessoire> accessories) {
		this.accessories = accessories;
	}

	/** Les accessoires compris dans l'article : "2 x Charnière, 1 x Pied" */
	public String getAccessoriesDescription() {
		// The accessories are joined in list order; an empty list gives "", so lines without
		// accessories can still merge with each other.
		return accessories.stream().map(acc -> format(acc.getNumber()) + " x " + acc.getName())
				.collect(Collectors.joining(", "));
	}

	private static String format(Double value) {
		// A whole value prints with no decimals and other values print in full: 2.0 gives "2", 2.5
		// gives "2.5" and null gives "0".
		return value == null ? "0" : value == Math.rint(value) ? String.valueOf(value.longValue()) : String.valueOf(value);
	}

	public double getBrutHT() {
		// Example: number 2 at price 100 gives 200 gross; a 10% remise removes 20, leaving 180
		// net; 20% TVA adds 36, for a TTC total of 216.
		return title ? 0d : number * price;
	}

	public double getMontantRemise() {
		return getBrutHT() * remise / 100d;
	}

	public double getTotal_Net_HT() {
		return getBrutHT() - getMontantRemise();
	}

	public double getMontantTva() {
		return getTotal_Net_HT() * tva / 100d;
	}

	public double getTotalTTC() {
		return getTotal_Net_HT() + getMontantTva();
	}
}
