/*
 * Builds the costed sheet of one design object once, in the constructor. Solid pieces with a
 * material are grouped by material, and their edge lengths are summed per chant; for Space3DFree
 * designs the profile accessories are grouped by article and length. Two AccessoireGroupCoupe
 * objects then cover accessories and hardware, and the panel-plus-edge cost is fixed before any
 * getter runs. The totals add accessories, profiles and hardware to that fixed cost.
 */
package dressing.reporting.data.handle;

import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Space3DFree;
import dressing.model.stock.ModelAccessoire;
import dressing.ui.util.StaticUiObjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import param.Article;
import param.Chant;
import param.Material;

/**
 * Fiche d'un élément : ses pièces par matériau, ses chants, ses profilés, ses accessoires et quincailleries et
 * leurs coûts.
 */
public class DesignCoupe {
	private final DesignObject3D design;
	private final String name;
	private final String index;
	private final double longeur;
	private final double hauteur;
	private final double profondeur;

	private final List<DressingMaterialGroup> matgroups = new ArrayList<>();
	private final List<DressingChantGroup> chantgroups = new ArrayList<>();
	private final List<DressingProfileMaterialGroup> profileGroups = new ArrayList<>();
	private final AccessoireGroupCoupe accessoires;
	private final AccessoireGroupCoupe quincailleries;
	private double designCost;

	public DesignCoupe(DesignObject3D design, String name, String index, double longeur, double hauteur,
			double profondeur) {
		this.design = design;
		this.name = name;
		this.index = index;
		this.longeur = longeur;
		this.hauteur = hauteur;
		this.profondeur = profondeur;
		// Both group builders must run before designCost below, which sums the lists they fill.
		createPieceGroups();
		createProfileGroups();
		accessoires = new AccessoireGroupCoupe(design, true);
		quincailleries = new AccessoireGroupCoupe(design, false);
		// Computed once from panels and edges only; profiles, accessories and hardware are added
		// later in getTotaldesignCost.
		designCost = matgroups.stream().mapToDouble(DressingMaterialGroup::getTotalCost).sum()
				+ chantgroups.stream().mapToDouble(DressingChantGroup::getTotalCost).sum();
	}

	/** Les pièces pleines par matériau (pièces identiques regroupées) et la longueur de chaque chant (m). */
	private void createPieceGroups() {
		Map<Material, List<Piece2D>> byMaterial = new LinkedHashMap<>();
		Map<Chant, Double> chantLengths = new LinkedHashMap<>();
		for (Piece2D piece : design.getListPieces()) {
			// Pieces that are not solid or have no material are skipped, so their edges are not
			// counted either.
			if (!piece.isSolid() || piece.getMaterial() == null)
				continue;
			byMaterial.computeIfAbsent(piece.getMaterial(), m -> new ArrayList<>()).add(piece);
			Map<PlanUsinage, Chant> chants = Util.getChants(piece, false);
			for (Map.Entry<PlanUsinage, Chant> entry : chants.entrySet()) {
				if (entry.getValue() == null)
					continue;
				boolean alongL = entry.getKey() == PlanUsinage.LEFT || entry.getKey() == PlanUsinage.RIGHT;
				// LEFT and RIGHT edges run along the piece's L side and the others along H, and
				// dividing by 1000 gives metres: a piece with L 720 and H 560, edged on LEFT and
				// TOP with one chant, adds 0.72 + 0.56 = 1.28 m to it.
				double length = (alongL ? piece.getPieceL() : piece.getPieceH()) / 1000d;
				// Lengths of the same chant add up across all pieces, kept in first-seen order.
				chantLengths.merge(entry.getValue(), length, Double::sum);
			}
		}
		for (Map.Entry<Material, List<Piece2D>> entry : byMaterial.entrySet())
			matgroups.add(new DressingMaterialGroup(entry.getKey(), Util.compactPieces2D(entry.getValue())));
		for (Map.Entry<Chant, Double> entry : chantLengths.entrySet())
			chantgroups.add(new DressingChantGroup(entry.getKey(), entry.getValue()));
	}

	/** Les profilés par article, les longueurs égales regroupées. */
	private void createProfileGroups() {
		// Only Space3DFree designs carry profiles; for any other design profileGroups stays empty.
		if (!(design instanceof Space3DFree space))
			return;
		Map<Article, List<ArticleCoupe>> profiles = new LinkedHashMap<>();
		for (ModelAccessoire acc : space.getAccessoires()) {
			if (acc.getAccessoire().getAccessoire() == null || !acc.getAccessoire().getAccessoire().isProfile())
				continue;
			List<ArticleCoupe> list = profiles.computeIfAbsent(acc.getArticle(), a -> new ArrayList<>());
			// Profiles of exactly equal length share one line, with a null length counting as 0:
			// three of 600 and one of 900 give two lines with qty 3 and 1.
			ArticleCoupe same = list.stream().filter(c -> c.getNumber() == (acc.getNumber() != null ? acc.getNumber() : 0d)).findFirst().orElse(null);
			if (same != null)
				same.setQty(same.getQty() + 1);
			else
				list.add(new ArticleCoupe(acc, list.size() + 1));
		}
		// Groups are numbered from 1 in the order their article first appeared.
		int ordre = 1;
		for (Map.Entry<Article, List<ArticleCoupe>> entry : profiles.entrySet()) {
			DressingProfileMaterialGroup group = new DressingProfileMaterialGroup(entry.getKey(), entry.getValue());
			group.setOrdre(ordre++);
			profileGroups.add(group);
		}
	}

	public DesignObject3D getDesign() {
		return design;
	}

	public String getName() {
		return name;
	}

	public String getIndex() {
		return index;
	}

	public double getLongeur() {
		return longeur;
	}

	public double getHauteur() {
		return hauteur;
	}

	public double getProfondeur() {
		return profondeur;
	}

	public List<DressingMaterialGroup> getMatgroups() {
		return matgroups;
	}

	public List<DressingChantGroup> getChantgroups() {
		return chantgroups;
	}

	public List<DressingProfileMaterialGroup> getProfileGroups() {
		return profileGroups;
	}

	public AccessoireGroupCoupe getAccessoires() {
		return accessoires;
	}

	public AccessoireGroupCoupe getQuincailleries() {
		return quincailleries;
	}

	/** Coût des panneaux et des chants */
	public double getDesignCost() {
		return designCost;
	}

	public double getTotalAccessoiresCost() {
		// Profile costs are counted with the accessories, not the hardware.
		return accessoires.getTotalPrice() + profileGroups.stream().mapToDouble(DressingProfileMaterialGroup::getTotalCost).sum();
	}

	public double getTotalQuincailleriesCost() {
		return quincailleries.getTotalPrice();
	}

	public double getTotaldesignCost() {
		return designCost + getTotalAccessoiresCost() + getTotalQuincailleriesCost();
	}

	public String getStotaldesignCost() {
		return StaticUiObjects.decimalMoneyFormat.format(getTotaldesignCost());
	}
}
