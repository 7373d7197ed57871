/*
 * Holds one piece as a plain bean: text fields for name, material, article, location labels,
 * machining, size and mounting, four edge labels each with an int id, and the piece's
 * OperationTree operations. The setters store values as given, with no checks or conversions.
 */
package modeljtree;

import Guillotine.OperationTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Une piece du fichier de decoupe : dimensions, chants et operations.
 */
public class PieceTree {
	private String name;
	/**
	 * Defaults to 0 until set.
	 */
	private int quantite;
	private String materiauname;
	private String article_name;
	private String chantierPiece;
	private String etagePiece;
	private String appartementPiece;
	private String usinage;
	/**
	 * hauteur and largeur are kept as text; nothing here checks that they hold numbers, so any
	 * parsing and its errors belong to the callers.
	 */
	private String hauteur;
	private String largeur;
	private String montage;
	/**
	 * One label per side (gauche, droit, haut, bas), paired by side with the id_chaunt_ fields
	 * below; both must be set for a side to be fully described.
	 */
	private String chaunt_gauche;
	private String chaunt_droit;
	private String chaunt_haut;
	private String chaunt_bas;
	/**
	 * Default to 0, so a side whose id was never set cannot be told apart from a side given id 0.
	 */
	private int id_chaunt_gauche;
	private int id_chaunt_droit;
	private int id_chaunt_haut;
	private int id_chaunt_bas;
	/**
	 * Final and returned by getOperationslist itself, so operations are added to that list and
	 * every holder of it sees the same contents.
	 */
	private final List<OperationTree> operationslist = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQuantite() {
		return quantite;
	}

	public void setQuantite(int quantite) {
		this.quantite = quantite;
	}

	public String getMateriauname() {
		return materiauname;
	}

	public void setMateriauname(String materiauname) {
		this.materiauname = materiauname;
	}

	public String getArticle_name() {
		return article_name;
	}

	public void setArticle_name(String article_name) {
		this.article_name = article_name;
	}

	public String getChantierPiece() {
		return chantierPiece;
	}

	public void setChantierPiece(String chantierPiece) {
		this.chantierPiece = chantierPiece;
	}

	public String getEtagePiece() {
		return etagePiece;
	}

	public void setEtagePiece(String etagePiece) {
		this.etagePiece = etagePiece;
	}

	public String getAppartementPiece() {
		return appartementPiece;
	}

	public void setAppartementPiece(String appartementPiece) {
		this.appartementPiece = appartementPiece;
	}

	public String getUsinage() {
		return usinage;
	}

	public void setUsinage(String usinage) {
		this.usinage = usinage;
	}

	public String getHauteur() {
		return hauteur;
	}

	public void setHauteur(String hauteur) {
		this.hauteur = hauteur;
	}

	public String getLargeur() {
		return largeur;
	}

	public void setLargeur(String largeur) {
		this.largeur = largeur;
	}

	public String getMontage() {
		return montage;
	}

	public void setMontage(String montage) {
		this.montage = montage;
	}

	public String getChaunt_gauche() {
		return chaunt_gauche;
	}

	public void setChaunt_gauche(String chaunt_gauche) {
		this.chaunt_gauche = chaunt_gauche;
	}

	public String getChaunt_droit() {
		return chaunt_droit;
	}

	public void setChaunt_droit(String chaunt_droit) {
		this.chaunt_droit = chaunt_droit;
	}

	public String getChaunt_haut() {
		return chaunt_haut;
	}

	public void setChaunt_haut(String chaunt_haut) {
		this.chaunt_haut = chaunt_haut;
	}

	public String getChaunt_bas() {
		return chaunt_bas;
	}

	public void setChaunt_bas(String chaunt_bas) {
		this.chaunt_bas = chaunt_bas;
	}

	public int getId_chaunt_gauche() {
		return id_chaunt_gauche;
	}

	public void setId_chaunt_gauche(int id_chaunt_gauche) {
		this.id_chaunt_gauche = id_chaunt_gauche;
	}

	public int getId_chaunt_droit() {
		return id_chaunt_droit;
	}

	public void setId_chaunt_droit(int id_chaunt_droit) {
		this.id_chaunt_droit = id_chaunt_droit;
	}

	public int getId_chaunt_haut() {
		return id_chaunt_haut;
	}

	public void setId_chaunt_haut(int id_chaunt_haut) {
		this.id_chaunt_haut = id_chaunt_haut;
	}

	public int getId_chaunt_bas() {
		return id_chaunt_bas;
	}

	public void setId_chaunt_bas(int id_chaunt_bas) {
		this.id_chaunt_bas = id_chaunt_bas;
	}

	public List<OperationTree> getOperationslist() {
		return operationslist;
	}
}
