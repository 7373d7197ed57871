/*
 * Plain mutable holder for one row of the cutting sheet: each setter stores its value as given and
 * each getter returns it, with no validation, defaults or change events, so whatever builds the
 * sheet must fill every field it needs.
 */
package dressing.model;

/**
 * Ligne de la fiche de debit : une piece, ses dimensions, son materiau et ses chants.
 */
public class Piece2DCoupe {
	private double pieceH;
	private double pieceL;
	private String material;
	private String chants;
	/**
	 * Stored as given; a zero or negative count is not rejected here.
	 */
	private int qty;
	private String piecename;
	/**
	 * Plain strings, not links into the design tree, so renaming a parent later does not change a
	 * row that is already built.
	 */
	private String parentname;
	private String caissonname;

	public double getPieceH() {
		return pieceH;
	}

	public void setPieceH(double pieceH) {
		this.pieceH = pieceH;
	}

	public double getPieceL() {
		return pieceL;
	}

	public void setPieceL(double pieceL) {
		this.pieceL = pieceL;
	}

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public String getChants() {
		return chants;
	}

	public void setChants(String chants) {
		this.chants = chants;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getPiecename() {
		return piecename;
	}

	public void setPiecename(String piecename) {
		this.piecename = piecename;
	}

	public String getParentname() {
		return parentname;
	}

	public void setParentname(String parentname) {
		this.parentname = parentname;
	}

	public String getCaissonname() {
		return caissonname;
	}

	public void setCaissonname(String caissonname) {
		this.caissonname = caissonname;
	}
}
