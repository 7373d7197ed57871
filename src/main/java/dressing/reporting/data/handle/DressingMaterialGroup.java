/*
 * Groups the cut pieces of one material and prices them by surface. The constructor fixes the unit
 * price, the summed surface and the cost once, using the reporting preference that was current at
 * that moment. The text getters format those stored values for display.
 */
package dressing.reporting.data.handle;

import dressing.config.ReportingPreferences;
import dressing.ui.util.StaticUiObjects;

import java.util.List;

import param.Material;

import reporting.data.handle.PieceCoupe;

/**
 * Les pièces d'un matériau, leur surface (m²) et leur coût.
 */
public class DressingMaterialGroup {
	private final Material material;
	private final List<PieceCoupe> pieceCoupes;
	private final double price;
	private final double totalSurface;
	private final double totalCost;

	public DressingMaterialGroup(Material material, List<PieceCoupe> pieceCoupes) {
		this.material = material;
		this.pieceCoupes = pieceCoupes;
		// The preference is read only here, so changing it later does not change a group that
		// already exists.
		boolean isUseSalePrice = ReportingPreferences.getInstance().getBoolean("report.isUseSalePrice", false);
		// Without a material the price is 0, which makes the cost 0 whatever the surface.
		this.price = material == null ? 0d : isUseSalePrice ? material.getSalePrice() : material.getPrice();
		this.totalSurface = pieceCoupes.stream().mapToDouble(PieceCoupe::getSurface).sum();
		// For example, 2.5 m² at a price of 40 gives a cost of 100.
		this.totalCost = totalSurface * price;
	}

	public Material getMaterial() {
		return material;
	}

	public String getName() {
		return material != null && material.getName() != null ? material.getName() : "";
	}

	public List<PieceCoupe> getPieceCoupes() {
		return pieceCoupes;
	}

	public int getPieceCount() {
		// This counts each piece's qty rather than the list entries: two entries with qty 3 and 1
		// give 4.
		return pieceCoupes.stream().mapToInt(PieceCoupe::getQty).sum();
	}

	public double getPrice() {
		return price;
	}

	public double getTotalSurface() {
		return totalSurface;
	}

	public String getStotalSurface() {
		return StaticUiObjects.decimalCotation3Format.format(totalSurface) + " m²";
	}

	public double getTotalCost() {
		return totalCost;
	}

	public String getStotalCost() {
		return StaticUiObjects.decimalMoneyFormat.format(totalCost);
	}
}
