package dressing.reporting.data.handle;

/**
 * Base taxable d'un taux de TVA : total HT et montant de TVA des lignes à ce taux.
 */
public class BaseTaxable {
	private String name;
	private double tva;
	private double totalHT;
	private double totalTva;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getTva() {
		return tva;
	}

	public void setTva(double tva) {
		this.tva = tva;
	}

	public double getTotalHT() {
		return totalHT;
	}

	public void setTotalHT(double totalHT) {
		this.totalHT = totalHT;
	}

	public double getTotalTva() {
		return totalTva;
	}

	public void setTotalTva(double totalTva) {
		this.totalTva = totalTva;
	}
}
