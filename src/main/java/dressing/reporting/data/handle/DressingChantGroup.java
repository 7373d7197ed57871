package dressing.reporting.data.handle;

import dressing.config.ReportingPreferences;
import dressing.ui.util.StaticUiObjects;

import param.Chant;

/**
 * Un chant, sa longueur totale (m) et son coût. Le chant n'a pas de prix dans la bibliothèque : le prix au mètre
 * est lu dans les préférences de rapport, report.chant.prix.NOM sinon report.chant.prix.
 */
public class DressingChantGroup {
	private final Chant chant;
	private final double totalLongeur;
	private final double price;

	public DressingChantGroup(Chant chant, double totalLongeur) {
		this.chant = chant;
		this.totalLongeur = totalLongeur;
		ReportingPreferences prefs = ReportingPreferences.getInstance();
		double defaultPrice = prefs.getProperty("report.chant.prix", 0d);
		this.price = chant != null && chant.getName() != null
				? prefs.getProperty("report.chant.prix." + chant.getName().trim(), defaultPrice)
				: defaultPrice;
	}

	public Chant getChant() {
		return chant;
	}

	public String getName() {
		return chant != null && chant.getName() != null ? chant.getName() : "";
	}

	public double getTotalLongeur() {
		return totalLongeur;
	}

	public String getStotalLongeur() {
		return StaticUiObjects.decimalCotation3Format.format(totalLongeur) + " m";
	}

	public double getPrice() {
		return price;
	}

	public double getTotalCost() {
		return totalLongeur * price;
	}

	public String getStotalCost() {
		return StaticUiObjects.decimalMoneyFormat.format(getTotalCost());
	}
}
