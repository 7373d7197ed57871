/*
 * Groups identical cut pieces into one row of a cutting list. The first piece fixes the row's
 * name, its cutting record (length, height, material, edge bands) and its thickness. Later pieces
 * join through addPiece once contains has matched them. The quantity is the size of the piece
 * list, and addPiece also writes it into the cutting record.
 */
package reporting.data.handle;

import dressing.model.Piece2D;
import dressing.model.Piece2DCoupe;

import java.util.ArrayList;
import java.util.List;

/**
 * Ligne de la fiche de débit : des pièces identiques (même nom, dimensions, matériau et chants) et leur nombre.
 */
public class PieceCoupe {
	private String name;
	private final List<Piece2D> pieces = new ArrayList<>();
	private final Piece2DCoupe coupe;

	public PieceCoupe(String name, Piece2D piece) {
		this.name = name;
		// Dimensions and material are read from this record of the first piece only, so every
		// later piece must match it within the tolerances in contains.
		this.coupe = piece.createPieceCoupe();
		pieces.add(piece);
	}

	/** La pièce est identique à celles de la ligne. */
	public boolean contains(Piece2D piece) {
		// A piece already in the list matches at once, without building a second cutting record.
		if (pieces.contains(piece))
			return true;
		Piece2DCoupe other = piece.createPieceCoupe();
		// Otherwise the name, material and edge-band strings must be equal (two nulls count as
		// equal). Length, height and thickness must each differ by less than 0.01.
		return same(name, piece.getName()) && same(coupe.getMaterial(), other.getMaterial())
				&& same(coupe.getChants(), other.getChants())
				&& Math.abs(coupe.getPieceL() - other.getPieceL()) < 0.01
				&& Math.abs(coupe.getPieceH() - other.getPieceH()) < 0.01
				&& Math.abs(getEpaisseur() - piece.getEpaisseur()) < 0.01;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public void addPiece(Piece2D piece) {
		pieces.add(piece);
		// Keeps the record's quantity equal to the list size after each added piece.
		coupe.setQty(pieces.size());
	}

	public String getName() {
		return name;
	}

	public List<Piece2D> getPieces() {
		return pieces;
	}

	public int getQty() {
		return pieces.size();
	}

	public double getLongeur() {
		return coupe.getPieceL();
	}

	public double getHauteur() {
		return coupe.getPieceH();
	}

	public double getEpaisseur() {
		// The list is never empty, because the constructor adds the first piece.
		return pieces.get(0).getEpaisseur();
	}

	public String getMaterial() {
		return coupe.getMaterial();
	}

	public String getChants() {
		return coupe.getChants() == null ? "" : coupe.getChants();
	}

	public String getCaisson() {
		return coupe.getCaissonname() == null ? "" : coupe.getCaissonname();
	}

	/** Surface de toutes les pièces de la ligne (m²) */
	public double getSurface() {
		// Example: 600 x 400 with 2 pieces gives 480000 / 1000000 = 0.48.
		return getLongeur() * getHauteur() * getQty() / 1_000_000d;
	}
}
