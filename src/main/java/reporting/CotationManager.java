package reporting;

import com.badlogic.gdx.math.Vector2;

import dressing.cam.model.CamShape;
import dressing.cam.model.Cercle2D;
import dressing.cam.model.Cuboid;
import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.model.DesignException;
import dressing.model.Piece2D;
import dressing.model.Usinage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CotationManager {
	private Piece2D piece; //La pièce à cotter
	private Vector2 pieceCenter; // Le centre de la pièce
	private PlanUsinage face; //La face à cotter
	private CotationPreferences preferences;

	public final ArrayList<Cotation> cotations = new ArrayList<Cotation>(); //Les lignes de cotation à extraire
	public HashMap<Cercle2D,ArrayList<Cotation>> diameterCotations = new HashMap<>();
	public ArrayList<CamShape> shapes;
	
	public final String DIAMETER_HTML_CODE  = "&#8960;";
	
	/**
	 * Génere une liste de cotation contenant les distances et les diamètres pour une pièce à une face donnée.
	 * @param piece La pièce à cotter
	 * @param face La face à cotter
	 * @param prefs Préférences de présentation
	 * @return Une liste de cotation contenant les distances et les diamètres pour la pièce et la face données
	 */
	public ArrayList<Cotation> generateCotationForProjection(Piece2D piece, PlanUsinage face, CotationPreferences prefs){
		init(piece,face);
		preferences = (prefs==null)?new CotationPreferences():prefs;
		
		prepareShapes();
		
		addPieceDimensionCotation(face);
		
		ArrayList<Cercle2D> holes = getHoles();	
		for(Cercle2D hole : holes) {
			generateDiameterCotations(hole);
		}	
		
		filter();
		
		cotations.addAll(selectDiamterCotations());

		updateCotationText();
		
		cotations.addAll(generateCenterCotations(holes));
		
		return cotations;
	}
	
	/**
	 * Place la valeur de cotation le plus près possible de la cotation et perpendiculairement à celle-ci. 
	 * Tourne le texte de manière à ce que la cotation soit lisible quelque soit son orientation
	 */
	private void updateCotationText() {
		for(Cotation cot : cotations) {
			if(cot.getLines().size()>1)
				continue;
			Line line = cot.getLines().get(0);
			Vector2 middle = line.getMiddle();
			if(middle.x>pieceCenter.x*2.f || middle.y>pieceCenter.y*2.f) {
				line = line.getInversed();
			}
			float rot = line.getDirection().angle();
			Vector2 normal = line.getNormal().nor();
			normal.scl(-Math.signum(normal.dot(pieceCenter.cpy().sub(middle))));
			
			cot.setTextPos(middle.add(normal.scl(5)));
			cot.setTextRot(-rot);
		}
	}
	
	/**
	 * Sélectionne une cotation par diamètre parmis les candidates en minimisant 
	 * les chevauchements et en alternant stratégiquement les quadrants.
	 * Quadrant 0 = Haut/Droite, 1 = Haut/Gauche, 2 = Bas/Gauche, 3 = Bas/Droite
	 */
	private ArrayList<Cotation> selectDiamterCotations() {
		HashMap<Cotation, Integer> cotationQuadrant = new HashMap<>();
		for (Cercle2D c : diameterCotations.keySet()) {
			ArrayList<Cotation> list = diameterCotations.get(c);
			for (int i = 0; i < list.size(); i++) {
				cotationQuadrant.put(list.get(i), i);
			}
		}

		removeOverlappingWithDistanceCot();

		ArrayList<Cotation> chosenCotations = new ArrayList<>();
		HashMap<Cercle2D, Integer> chosenQuadrant = new HashMap<>();

		float leaderExtent = preferences.DIAMETER_DIAG_LEN + preferences.DIAMETER_HOR_LEN;
		float diagExtent   = preferences.DIAMETER_DIAG_LEN;

		while (!diameterCotations.isEmpty()) {

			Cercle2D bestCircle = null;
			int bestSize = Integer.MAX_VALUE;
			for (Cercle2D c : diameterCotations.keySet()) {
				int size = diameterCotations.get(c).size();
				if (size < bestSize) {
					bestSize = size;
					bestCircle = c;
				}
			}

			ArrayList<Cotation> group = diameterCotations.get(bestCircle);

			// On cherche le meilleur candidat :
			// priorité 1 = pas de chevauchement ET quadrant non consécutif (alternance)
			// priorité 2 = pas de chevauchement (quelconque)
			// priorité 3 = texte le plus éloigné des cotations déjà choisies
			Cotation best = null;
			int bestQuad  = 0;

			outer:
			for (Cotation cot : group) {
				int quad = cotationQuadrant.containsKey(cot) ? cotationQuadrant.get(cot) : 0;

				// Vérif chevauchement avec cotations déjà choisies
				for (Cotation chosen : chosenCotations) {
					if (cot.overlap(chosen) || textsTooClose(cot, chosen)) continue outer;
				}
				for (Cercle2D chosenCircle : chosenQuadrant.keySet()) {
					float dist = bestCircle.getCenter().dst(chosenCircle.getCenter());
					if (dist < leaderExtent && chosenQuadrant.get(chosenCircle) == quad) continue outer;
					if (dist < diagExtent) {
						int otherQuad = chosenQuadrant.get(chosenCircle);
						if ((quad + 1) % 4 == otherQuad || (otherQuad + 1) % 4 == quad) continue outer;
					}
				}

				best      = cot;
				bestQuad  = quad;
				break;
			}

			// Sinon, le premier candidat sans chevauchement, quel que soit son quadrant
			if (best == null) {
				for (Cotation cot : group) {
					int quad = cotationQuadrant.containsKey(cot) ? cotationQuadrant.get(cot) : 0;
					boolean overlaps = false;
					for (Cotation chosen : chosenCotations) {
						if (cot.overlap(chosen) || textsTooClose(cot, chosen)) { overlaps = true; break; }
					}
					if (!overlaps) { best = cot; bestQuad = quad; break; }
				}
			}

			// Dernier recours : le texte le plus éloigné des textes déjà choisis, sinon le premier
			if (best == null) {
				float maxMinDst = -1.f;
				for (Cotation cot : group) {
					Vector2 pos = cot.getTextPos();
					if (pos == null) continue;
					float minDst = Float.MAX_VALUE;
					for (Cotation chosen : chosenCotations) {
						Vector2 cp = chosen.getTextPos();
						if (cp != null) minDst = Math.min(minDst, pos.dst(cp));
					}
					if (minDst == Float.MAX_VALUE) minDst = 0;
					if (minDst > maxMinDst) {
						maxMinDst = minDst;
						best      = cot;
						bestQuad  = cotationQuadrant.containsKey(cot) ? cotationQuadrant.get(cot) : 0;
					}
				}
				if (best == null) {
					best     = group.get(0);
					bestQuad = cotationQuadrant.containsKey(best) ? cotationQuadrant.get(best) : 0;
				}
			}

			chosenCotations.add(best);
			chosenQuadrant.put(bestCircle, bestQuad);
			diameterCotations.remove(bestCircle);

			ArrayList<Cercle2D> exhausted = new ArrayList<>();
			for (Cercle2D c : diameterCotations.keySet()) {
				ArrayList<Cotation> list = diameterCotations.get(c);
				ArrayList<Cotation> toRemove = new ArrayList<>();
				float dist = bestCircle.getCenter().dst(c.getCenter());

				for (Cotation cot : list) {
					int quad = cotationQuadrant.containsKey(cot) ? cotationQuadrant.get(cot) : 0;
					boolean conflicts = cot.overlap(best) || textsTooClose(cot, best);
					if (!conflicts && dist < leaderExtent && quad == bestQuad) conflicts = true;
					if (!conflicts && dist < diagExtent && ((quad + 1) % 4 == bestQuad || (bestQuad + 1) % 4 == quad)) conflicts = true;
					if (conflicts) toRemove.add(cot);
				}

				if (list.size() - toRemove.size() > 0) list.removeAll(toRemove);
				if (list.isEmpty()) exhausted.add(c);
			}

			for (Cercle2D e : exhausted) {
				ArrayList<Cotation> remaining = diameterCotations.remove(e);
				if (!remaining.isEmpty()) {
					Cotation fallback = remaining.get(0);
					chosenCotations.add(fallback);
					int quad = cotationQuadrant.containsKey(fallback) ? cotationQuadrant.get(fallback) : 0;
					chosenQuadrant.put(e, quad);
				}
			}
		}

		return chosenCotations;
	}

	/**
	 * Vérifie si deux cotations ont leurs textes trop proches
	 */
	private boolean textsTooClose(Cotation a, Cotation b) {
		Vector2 pa = a.getTextPos();
		Vector2 pb = b.getTextPos();
		if (pa == null || pb == null) return false;
		float minGap = preferences.DIAMETER_DIAG_LEN + (preferences.DIAMETER_HOR_LEN * 1.5f);
		return pa.dst(pb) < minGap;
	}
	
	
	/**
	 * Suprime les cotations en conflits avec les cotations de distances générées. 
	 * En partculier, suprime les cotations croisant le contour de la pièce ou les lignes de cotation existantes.
	 */
	private void removeOverlappingWithDistanceCot() {
		ArrayList<Line> lines = new ArrayList<>();
		lines.add(new Line(new Vector2(),pieceCenter.cpy().scl(2,0),false));
		lines.add(new Line(pieceCenter.cpy().scl(2,0),pieceCenter.cpy().scl(2),false));
		lines.add(new Line(pieceCenter.cpy().scl(2),pieceCenter.cpy().scl(0,2),false));
		lines.add(new Line(pieceCenter.cpy().scl(0,2),new Vector2(),false));
		for(Cotation cot : cotations) {
			if(cot == null)continue;
			lines.addAll(cot.getLines());
		}
		
		for(Cercle2D cercle : diameterCotations.keySet()) {
			ArrayList<Cotation> choices = diameterCotations.get(cercle);
			boolean repeat = false;
			do {
				repeat = false;
				for(Cotation cot : choices) {
					boolean remove =false;
					for(Line line : lines) {
						if(cot.overlap(line)) {
							remove = true;
							break;
						}
					}
					if(remove) {
						choices.remove(cot);
						repeat = choices.size()>1;
						break;
					}
				}
			}while(repeat);
		}
	}
	
	
	
	/**
	 * Ajoute les cotations de dimensions de la pièce dans la liste des cotations.
	 * @param face La face utilisée en projection
	 */
	private void addPieceDimensionCotation(PlanUsinage face) {
		int width = (int) Math.round(Util.getPieceL(piece,face));
		int height = (int) Math.round(Util.getPieceH(piece,face));
		
		Cotation widthCot = new Cotation();
		widthCot.addline(new Line(new Vector2(),new Vector2(width,0),false));
		widthCot.setText(""+width);
		widthCot.setTextPos(new Vector2(width/2.f,0));
		
		Cotation heightCot = new Cotation();
		heightCot.addline(new Line(new Vector2(),new Vector2(0,height),false));
		heightCot.setText(""+height);
		heightCot.setTextPos(new Vector2(0,height/2.f));
		

		cotations.add(widthCot);
		cotations.add(heightCot);
	}
	
	/** Filtre et tri les cotations dans la liste des cotations */
	private void filter() {
		HashSet<Cotation> cotationSet = new HashSet<Cotation>();
		for(Cotation cotation : cotations){
			cotationSet.add(cotation);
		}
		
		HashMap<Vector2, ArrayList<Cotation>> cotationsGroup = groupByDirection(cotationSet);

		ArrayList<ArrayList<Cotation>> groups = new ArrayList<>();
		for(Vector2 dir : cotationsGroup.keySet()){
			groups.addAll(splitBySide(cotationsGroup.get(dir)));
		}
		
		for(ArrayList<Cotation> group : groups){
			deduplicate(group);
			sort(group);
		}
		
		cotations.clear();
		for(ArrayList<Cotation> group : groups){
			cotations.addAll(align(group));
		}
	}
	
	
	/** 
	 * Supprime les cotations de la liste ayant même longueur et même origine qu'une cotation précédente
	 * @param cotations liste de cotations à filtrer
	 */
	private void deduplicate(ArrayList<Cotation> cotations) {
		HashSet<String> seen = new HashSet<>();
		ArrayList<Cotation> toRemove = new ArrayList<>();
		
		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			int len = Math.round(line.getLength());
			Vector2 dir = line.getDirection().nor();
			Vector2 mid = line.getMiddle();
			float half = line.getLength() / 2f;

			int start;
			if(Math.abs(dir.x) >= Math.abs(dir.y)) {
				// horizontale : origine selon x
				start = Math.round(mid.x - half);
			} else {
				// verticale : origine selon y
				start = Math.round(mid.y - half);
			}

			String key =  len + ":" + start;
			if(!seen.add(key)) toRemove.add(cot);
		}
		cotations.removeAll(toRemove);
	}
	
	/** 
	 * Supprime les cotations de liste 1 ayant la même longueur que des cotations de la liste 2
	 * @param list1 liste à filtrer
	 * @param list2 liste de référence
	 */
	private void deduplicateAcross(ArrayList<Cotation> list1, ArrayList<Cotation> list2) {
		HashSet<Integer> lengths = collectLengths(list2);
		removeByLength(list1, lengths);
	}

	/**
	 * Retourne la lengueurs des cotations données. Les lengueurs sont arrondis à l'entier.
	 * @param cotList liste de cotations à extraire.
	 * @return La lengueurs des cotations données
	 */
	private HashSet<Integer> collectLengths(ArrayList<Cotation> cotList) {
		HashSet<Integer> lengths = new HashSet<>();
		for(Cotation cot : cotList) {
			lengths.add(Math.round(cot.getLines().get(0).getLength()));
		}
		return lengths;
	}
	
	/**
	 * Retourne la lengueurs des cotations horizontales données. 
	 * Les lengueurs sont arrondis à l'entier.
	 * @param cotList liste de cotations à extraire.
	 * @return La lengueurs des cotations horizontales données
	 */
	private HashSet<Integer> collectHorizontalLengths(ArrayList<Cotation> cotList) {
		HashSet<Integer> lengths = new HashSet<>();
		for(Cotation cot : cotList) {
			if(cot.getLines().size() != 1) continue;
			Vector2 dir = cot.getLines().get(0).getDirection().nor();
			if(Math.abs(dir.x) > Math.abs(dir.y))
				lengths.add(Math.round(cot.getLines().get(0).getLength()));
		}
		return lengths;
	}
	
	/**
	 * Retourne la lengueurs des cotations verticals données. 
	 * Les lengueurs sont arrondis à l'entier.
	 * @param cotList liste de cotations à extraire.
	 * @return La lengueurs des cotations verticales données
	 */
	private HashSet<Integer> collectVerticalLengths(ArrayList<Cotation> cotList) {
		HashSet<Integer> lengths = new HashSet<>();
		for(Cotation cot : cotList) {
			if(cot.getLines().size() != 1) continue;
			Vector2 dir = cot.getLines().get(0).getDirection().nor();
			if(Math.abs(dir.y) > Math.abs(dir.x))
				lengths.add(Math.round(cot.getLines().get(0).getLength()));
		}
		return lengths;
	}
	
	/** 
	 * Supprime les cotations d'une liste ayant une lengueur spécifiée.
	 * @param cotList Liste de cotations à filtrer. 
	 * @param lengths Lengeurs à suprimer.
	 */
	private void removeByLength(ArrayList<Cotation> cotList, HashSet<Integer> lengths) {
		ArrayList<Cotation> toRemove = new ArrayList<>();
		for(Cotation cot : cotList) {
			if(lengths.contains(Math.round(cot.getLines().get(0).getLength())))
				toRemove.add(cot);
		}
		cotList.removeAll(toRemove);
	}
	

	/**
	 * Aligne les lignes de cotations d'un groupe de cotations dans une direction.
	 * La direction d'alignement est choisie pour etre vers l'extérieur de la pièce
	 * Les lignes de cotations sont alignées selon leur direction et selon la distance de preferences.ALIGN_DST
	 * @param cotations groupe de cotations à aligner
	 * @return le groupe de cotations aligné
	 */
	private ArrayList<Cotation> align(ArrayList<Cotation> cotations){
		Vector2 cotationDir = cotations.get(0).getLines().get(0).getDirection().nor();
		Vector2 translationDirection = cotations.get(0).getLines().get(0).getMiddle().cpy().sub(pieceCenter);
		translationDirection.sub(cotationDir.cpy().scl(translationDirection.dot(cotationDir))).nor();//Selection de la direction de translation perpendiculaire à la ligne
		float scale = preferences.ALIGN_DST*cotations.size();
		for(Cotation cot : cotations) {
			Vector2 translation = translationDirection.cpy().scl(scale);
			if(cot == null)continue;
			cot.getLines().get(0).translate(translation.x, translation.y);
			scale -= preferences.ALIGN_DST;
		}
		return cotations;
	}
	
	/**
	 * Groupe les cotations dont le milieu se trouve sur la ligne de la première cotation d'un groupe.
	 * @param cotations cotations à grouper
	 * @return la liste des groupes de cotations
	 */
	private ArrayList<ArrayList<Cotation>> splitBySide(ArrayList<Cotation> cotations){
		HashMap<Line, ArrayList<Cotation>> groups = new HashMap<>();
		for(Cotation cotation : cotations) {
			Vector2 point = cotation.getLines().get(0).getMiddle();
			ArrayList<Cotation> group = null;
			for(Line line : groups.keySet()){
				if(line.isOnline(point)) {
					group = groups.get(line);
					group.add(cotation);
					break;
				}
			}
			if(group == null) {
				group = new ArrayList<>();
				group.add(cotation);
				groups.put(cotation.getLines().get(0),group);
			}
		}
		
		ArrayList<ArrayList<Cotation>> cotationsArray = new ArrayList<>();
		for(Line line : groups.keySet()) {
			cotationsArray.add(groups.get(line));
		}
		return cotationsArray;
	}
	
	
	/** Tri dans l'ordre décroissant des lignes de cotations selon leur longeurs */
	private void sort(ArrayList<Cotation> cotations){
		//Tri selon la lengueurs
		ArrayList<Cotation> sortedCotations = new ArrayList<>();
		
		while(sortedCotations.size()<cotations.size()) {
			Cotation largest = null;
			for(Cotation cot : cotations) {
				if(sortedCotations.contains(cot))continue;
				if(largest == null) {
					largest = cot;
					continue;
				}
				if(cot.getLines().get(0).getLength()>largest.getLines().get(0).getLength()){
					largest = cot;
				}
			}
			sortedCotations.add(largest);
		}

		if(sortedCotations.contains(null)) {
			System.err.println("CotationManager.sort(): null cotation encountered, skipping.");
			sortedCotations.remove(null);
		}
		
		cotations.clear();
		cotations.addAll(sortedCotations);
	}
	
	
	/**
	 * Groupe une liste de cotation en fonction de la direction de leur ligne de cotation.
	 * Deux directions colinéaires (tolérance 0.0001) sont associées au même groupe de cotation.
	 * @param cotations cotations à grouper
	 * @return les groupes de cotations indexés par direction
	 */
	private HashMap<Vector2,ArrayList<Cotation>> groupByDirection(HashSet<Cotation> cotations){
		HashMap<Vector2, ArrayList<Cotation>> cotationsGroup = new HashMap<>();
		
		for(Cotation cotation : cotations) {
			Vector2 dir = cotation.getLines().get(0).getDirection();
			ArrayList<Cotation> group = null;
			for(Vector2 direction : cotationsGroup.keySet()){
				if(direction.isOnLine(dir,0.0001f)
						){
					group = cotationsGroup.get(direction);
					group.add(cotation);
					break;
				}
			}
			if(group == null) {
				group = new ArrayList<>();
				group.add(cotation);
				cotationsGroup.put(dir, group);
			}
		}
		return cotationsGroup;
	}
	
	
	/**
	 * Initialise les données nécessaires au traitement à partir de la pièce et de la face de la pièce.
	 * @param piece la pièce à cotter
	 * @param face la face de la pièce utilisée.
	 */
	private void init(Piece2D piece, PlanUsinage face) {
		this.face = face;
		this.piece = piece;
		cotations.clear();
		this.diameterCotations.clear();
		if(shapes!=null)
			shapes.clear();
		
		float width = (float)Util.getPieceL(piece,face);
		float height = (float)Util.getPieceH(piece,face);
		pieceCenter = new Vector2(width,height).scl(0.5f);
	}

	/**
	 * Génere les cotations de position des centres des trous par rapport aux bords les plus proches,
	 * puis les répartit et les place par niveaux autour de la pièce.
	 */
	private ArrayList<Cotation> generateCenterCotations(ArrayList<Cercle2D> holes){
		float width = (float)Util.getPieceL(piece,face);
		float height = (float)Util.getPieceH(piece,face);
		float textGap = preferences.ALIGN_DST*0.4f;

		// -------------------------------------------------------------------------
		// HORIZONTALES
		// On sépare directement selon la moitié de la pièce :
		// x < width/2 → côté gauche  → origine en x = 0
		// x >= width/2 → côté droit   → origine en x = width
		// y < height/2 → bas   → cotation placée sous la pièce
		// y >= height/2 → haut  → cotation placée au-dessus de la pièce
		// -------------------------------------------------------------------------
		ArrayList<Cotation> horizontalTop    = new ArrayList<>();
		ArrayList<Cotation> horizontalBottom = new ArrayList<>();

		for(Cercle2D hole : holes) {
			Vector2 center = hole.getCenter();
			float originX = (center.x < 0.5f*width)  ? 0      : width;
			float originY = (center.y < 0.5f*height) ? 0      : height;

			if(Math.round(Math.abs(center.x - originX)) > 0){
				Line h = new Line(new Vector2(originX, center.y), new Vector2(center.x, center.y), false);
				Cotation cot = new Cotation(); cot.addline(h);
				cot.setText(""+Math.round(h.getLength()));
				if(originY == 0)
					horizontalBottom.add(cot);
				else
					horizontalTop.add(cot);
			}
		}

		deduplicate(horizontalTop);
		deduplicate(horizontalBottom);

		HashSet<Integer> existingHorizontal = collectHorizontalLengths(cotations);
		removeByLength(horizontalTop,    existingHorizontal);
		removeByLength(horizontalBottom, existingHorizontal);

		sort(horizontalTop);
		sort(horizontalBottom);

		removeCrossEquivalents(horizontalTop, horizontalBottom);
		sort(horizontalTop);

		balanceHorizontal(horizontalTop, horizontalBottom, 1, 2);

		// -------------------------------------------------------------------------
		// VERTICALES
		// On sépare selon la moitié de la pièce :
		// par côté (x) et par haut/bas (y)
		// -------------------------------------------------------------------------
		ArrayList<Cotation> topLeft     = new ArrayList<>();
		ArrayList<Cotation> topRight    = new ArrayList<>();
		ArrayList<Cotation> bottomLeft  = new ArrayList<>();
		ArrayList<Cotation> bottomRight = new ArrayList<>();

		for(Cercle2D hole : holes) {
			Vector2 center = hole.getCenter();
			float originX = (center.x < 0.5f*width)  ? 0      : width;
			float originY = (center.y < 0.5f*height) ? 0      : height;

			if(Math.round(Math.abs(center.y - originY)) > 0){
				Line v = new Line(new Vector2(center.x, originY), new Vector2(center.x, center.y), false);
				Cotation cot = new Cotation(); cot.addline(v);
				cot.setText(""+Math.round(v.getLength()));
				if(originY == 0 && originX == 0)     bottomLeft.add(cot);
				else if(originY == 0)                bottomRight.add(cot);
				else if(originX == 0)                topLeft.add(cot);
				else                                 topRight.add(cot);
			}
		}

		// Trier chaque groupe par y croissant
		sortByY(topLeft);
		sortByY(topRight);
		sortByY(bottomLeft);
		sortByY(bottomRight);

		// Dédoublonner par longueur et origine au sein de chaque groupe
		deduplicateByLength(topLeft);
		deduplicateByLength(topRight);
		deduplicateByLength(bottomLeft);
		deduplicateByLength(bottomRight);

		// Dédoublonner les croisements verticaux (gauche vs droite)
		alternatingCrossDedup(topLeft, topRight);
		alternatingCrossDedup(bottomLeft, bottomRight);

		// Filtrer celles qui correspondent à des cotations déjà existantes dans la pièce
		HashSet<Integer> existingVertical = collectVerticalLengths(cotations);
		removeByLength(topLeft,     existingVertical);
		removeByLength(topRight,    existingVertical);
		removeByLength(bottomLeft,  existingVertical);
		removeByLength(bottomRight, existingVertical);

		// Merger les 4 groupes en 2 listes (gauche / droite) par longueur décroissante
		ArrayList<Cotation> verticalLeft  = new ArrayList<>();
		ArrayList<Cotation> verticalRight = new ArrayList<>();
		for(Cotation c : topLeft)     verticalLeft.add(c);
		for(Cotation c : bottomLeft)  verticalLeft.add(c);
		for(Cotation c : topRight)    verticalRight.add(c);
		for(Cotation c : bottomRight) verticalRight.add(c);

		sort(verticalLeft);
		sort(verticalRight);

		removeCrossEquivalents(verticalRight, verticalLeft);
		sort(verticalRight);

		// Balancer entre gauche et droite
		balanceVertical(verticalLeft, verticalRight, 2, 1); 

		// -------------------------------------------------------------------------
		// PLACEMENT DÉFINITIF
		// -------------------------------------------------------------------------
		placeHorizontalCotations(horizontalTop,    height, 1.f, textGap, 1);
		placeHorizontalCotations(horizontalBottom, 0,     -1.f, textGap, 2);
		placeVerticalCotations(verticalLeft,  0,    -1.f, textGap, 2);
		placeVerticalCotations(verticalRight, width, 1.f, textGap, 1);
		
		ArrayList<Cotation> result = new ArrayList<>();
		result.addAll(horizontalTop);
		result.addAll(horizontalBottom);
		result.addAll(verticalLeft);
		result.addAll(verticalRight);
		return result;
	}

	private void sortByY(ArrayList<Cotation> list) {
		ArrayList<Cotation> sorted = new ArrayList<>();
		ArrayList<Cotation> remaining = new ArrayList<>(list);
		while(!remaining.isEmpty()) {
			Cotation lowest = remaining.get(0);
			for(Cotation c : remaining) {
				if(c.getLines().get(0).getMiddle().y < lowest.getLines().get(0).getMiddle().y)
					lowest = c;
			}
			sorted.add(lowest);
			remaining.remove(lowest);
		}
		list.clear();
		list.addAll(sorted);
	}

	private void deduplicateByLength(ArrayList<Cotation> cotations) {
		HashSet<String> seen = new HashSet<>();
		ArrayList<Cotation> toRemove = new ArrayList<>();
		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			int len = Math.round(line.getLength());
			Vector2 dir = line.getDirection().nor();
			Vector2 mid = line.getMiddle();
			float half = line.getLength() / 2f;
			int start = Math.abs(dir.x) >= Math.abs(dir.y) ?
				Math.round(mid.x - half) : Math.round(mid.y - half);
			String key = len + ":" + start;
			if(!seen.add(key)) toRemove.add(cot);
		}
		cotations.removeAll(toRemove);
	}

	private void alternatingCrossDedup(ArrayList<Cotation> listA, ArrayList<Cotation> listB) {
		// Construire les clés longueur:start pour chaque liste
		HashSet<String> keysA = collectKeySet(listA);
		HashSet<String> keysB = collectKeySet(listB);

		// Pour chaque clé commune, supprimer en alternance dans A puis B
		int turn = 0;
		for(String key : new ArrayList<>(keysA)) {
			if(keysB.contains(key)) {
				if(turn % 2 == 0) removeFirstOfKey(listA, key);
				else               removeFirstOfKey(listB, key);
				turn++;
			}
		}
	}

	private HashSet<String> collectKeySet(ArrayList<Cotation> cotations) {
		HashSet<String> keys = new HashSet<>();
		for(Cotation cot : cotations) keys.add(cotationKey(cot));
		return keys;
	}

	private void removeFirstOfKey(ArrayList<Cotation> cotations, String key) {
		for(int i = 0; i < cotations.size(); i++) {
			if(cotationKey(cotations.get(i)).equals(key)) {
				cotations.remove(i);
				return;
			}
		}
	}

	private String cotationKey(Cotation cot) {
		Line line = cot.getLines().get(0);
		int len = Math.round(line.getLength());
		Vector2 dir = line.getDirection().nor();
		Vector2 mid = line.getMiddle();
		float half = line.getLength() / 2f;
		int start = Math.abs(dir.x) >= Math.abs(dir.y) ?
			Math.round(mid.x - half) : Math.round(mid.y - half);
		return len + ":" + start;
	}
	
	private void distributeToSides(ArrayList<Cotation> sideA, ArrayList<Cotation> sideB,
									ArrayList<Cotation> outA,  ArrayList<Cotation> outB) {
		int pA = 0, pB = 0;
		int turn = 0;
		while(pA < sideA.size() || pB < sideB.size()) {
			Cotation cot;
			if(pA < sideA.size() && (pB >= sideB.size() || turn % 2 == 0))
				cot = sideA.get(pA++);
			else
				cot = sideB.get(pB++);
			if(turn % 2 == 0) outA.add(cot);
			else              outB.add(cot);
			turn++;
		}
	}

	private void removeCrossEquivalents(ArrayList<Cotation> list1, ArrayList<Cotation> list2) {
		HashSet<String> keys2 = collectKeySet(list2);
		ArrayList<Cotation> toRemove = new ArrayList<>();
		for(Cotation cot : list1) {
			if(keys2.contains(cotationKey(cot))) toRemove.add(cot);
		}
		list1.removeAll(toRemove);
	}
	
	private void balanceHorizontal(ArrayList<Cotation> top, ArrayList<Cotation> bottom,
								   int marginTop, int marginBottom) {
		while(true) {
			HashMap<Cotation, Integer> topLevels    = assignHorizontalLevels(top, marginTop);
			HashMap<Cotation, Integer> bottomLevels = assignHorizontalLevels(bottom, marginBottom);
			int maxTop    = maxLevel(topLevels);
			int maxBottom = maxLevel(bottomLevels);

			if(maxBottom - maxTop > 1) {
				ArrayList<Cotation> move = getCotationsAtLevel(bottom, bottomLevels, maxBottom);
				bottom.removeAll(move);
				top.addAll(move);
				sort(top);
			} else if(maxTop - maxBottom > 1 && maxBottom > 0) {
				ArrayList<Cotation> move = getCotationsAtLevel(top, topLevels, maxTop);
				top.removeAll(move);
				bottom.addAll(move);
				sort(bottom);
			} else {
				break;
			}
		}
	}

	private void balanceVertical(ArrayList<Cotation> left, ArrayList<Cotation> right,
								 int marginLeft, int marginRight) {
		while(true) {
			HashMap<Cotation, Integer> leftLevels  = assignVerticalLevels(left,  marginLeft);
			HashMap<Cotation, Integer> rightLevels = assignVerticalLevels(right, marginRight);
			int maxLeft  = maxLevel(leftLevels);
			int maxRight = maxLevel(rightLevels);

			if(maxLeft - maxRight > 1) {
				ArrayList<Cotation> move = getCotationsAtLevel(left, leftLevels, maxLeft);
				left.removeAll(move);
				right.addAll(move);
				sort(right);
			} else if(maxRight - maxLeft > 1 && maxLeft > 0) {
				ArrayList<Cotation> move = getCotationsAtLevel(right, rightLevels, maxRight);
				right.removeAll(move);
				left.addAll(move);
				sort(left);
			} else {
				break;
			}
		}
	}
	
	private HashMap<Cotation, Integer> assignVerticalLevels(ArrayList<Cotation> cotations, int startMargin) {
		HashMap<Cotation, Integer> result = new HashMap<>();
		HashMap<Integer, ArrayList<float[]>> levelRanges = new HashMap<>();

		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			float midY = line.getMiddle().y;
			float half = line.getLength() / 2f;
			float yStart = midY - half;
			float yEnd   = midY + half;

			int level = startMargin;
			while(true) {
				ArrayList<float[]> ranges = levelRanges.get(level);
				boolean conflict = false;
				if(ranges != null) {
					for(float[] r : ranges) {
						if(yStart < r[1] && yEnd > r[0]) { conflict = true; break; }
					}
				}
				if(!conflict) {
					if(ranges == null) { ranges = new ArrayList<>(); levelRanges.put(level, ranges); }
					ranges.add(new float[]{ yStart, yEnd });
					result.put(cot, level);
					break;
				}
				level++;
			}
		}
		return result;
	}
	
	
	private HashMap<Cotation, Integer> assignHorizontalLevels(ArrayList<Cotation> cotations, int startMargin) {
		HashMap<Cotation, Integer> result = new HashMap<>();
		HashMap<Integer, ArrayList<float[]>> levelRanges = new HashMap<>();

		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			float midX = line.getMiddle().x;
			float half = line.getLength() / 2f;
			float xStart = midX - half;
			float xEnd   = midX + half;

			int level = startMargin;
			while(true) {
				ArrayList<float[]> ranges = levelRanges.get(level);
				boolean conflict = false;
				if(ranges != null) {
					for(float[] r : ranges) {
						if(xStart < r[1] && xEnd > r[0]) { conflict = true; break; }
					}
				}
				if(!conflict) {
					if(ranges == null) { ranges = new ArrayList<>(); levelRanges.put(level, ranges); }
					ranges.add(new float[]{ xStart, xEnd });
					result.put(cot, level);
					break;
				}
				level++;
			}
		}
		return result;
	}
	
	private int maxLevel(HashMap<Cotation, Integer> levels) {
		int max = 0;
		for(int l : levels.values()) if(l > max) max = l;
		return max;
	}

	private ArrayList<Cotation> getCotationsAtLevel(ArrayList<Cotation> cotations, HashMap<Cotation, Integer> levels, int level) {
		ArrayList<Cotation> result = new ArrayList<>();
		for(Cotation cot : cotations) {
			if(levels.containsKey(cot) && levels.get(cot) == level)
				result.add(cot);
		}
		return result;
	}
	
	private void placeHorizontalCotations(ArrayList<Cotation> cotations,
										  float baseY, float yDir, float textGap, int startMargin) {
		HashMap<Integer, ArrayList<float[]>> levelRanges = new HashMap<>();

		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			float midX = line.getMiddle().x;
			float half = line.getLength() / 2f;
			float xStart = midX - half;
			float xEnd   = midX + half;

			int level = startMargin;
			while(true) {
				ArrayList<float[]> ranges = levelRanges.get(level);
				boolean conflict = false;
				if(ranges != null) {
					for(float[] r : ranges) {
						if(xStart < r[1] && xEnd > r[0]) { conflict = true; break; }
					}
				}
				if(!conflict) {
					if(ranges == null) { ranges = new ArrayList<>(); levelRanges.put(level, ranges); }
					ranges.add(new float[]{ xStart, xEnd });
					float targetY = baseY + yDir * preferences.ALIGN_DST * level;
					line.translate(0, targetY - line.getMiddle().y);
					cot.setTextPos(new Vector2(midX, targetY - yDir * textGap));
					cot.setTextRot(0);
					break;
				}
				level++;
			}
		}
	}
	
	private void placeVerticalCotations(ArrayList<Cotation> cotations,
										float baseX, float xDir, float textGap, int startMargin) {
		HashMap<Integer, ArrayList<float[]>> levelRanges = new HashMap<>();

		for(Cotation cot : cotations) {
			Line line = cot.getLines().get(0);
			float midY  = line.getMiddle().y;
			float half  = line.getLength() / 2f;
			float yStart = midY - half;
			float yEnd   = midY + half;

			int level = startMargin;
			while(true) {
				ArrayList<float[]> ranges = levelRanges.get(level);
				boolean conflict = false;
				if(ranges != null) {
					for(float[] r : ranges) {
						if(yStart < r[1] && yEnd > r[0]) { conflict = true; break; }
					}
				}
				if(!conflict) {
					if(ranges == null) { ranges = new ArrayList<>(); levelRanges.put(level, ranges); }
					ranges.add(new float[]{ yStart, yEnd });
					float targetX = baseX + xDir * preferences.ALIGN_DST * level;
					line.translate(targetX - line.getMiddle().x, 0);
					cot.setTextPos(new Vector2(targetX + xDir * textGap, midY));
					cot.setTextRot(90);
					break;
				}
				level++;
			}
		}
	}

	
	/**
	 * Genere les cotations de diamètre pour un diamètre donné, partant en diagonale du centre du cercle.
	 * 4 cotations candidates par diamètre, une par quadrant.
	 * @param hole le diamètre à cotter
	 */
	private void generateDiameterCotations(Cercle2D hole) {
		//Construction d'une ligne brisée avec une composante horizontale et diagonale
		ArrayList<Cotation> cotations = new ArrayList<Cotation>();
		String text = DIAMETER_HTML_CODE+Math.round(hole.getDiameter());
		
		Vector2 center = hole.getCenter();

		// ligne diagonale avec x,y>=0
		Vector2 diagBase = new Vector2(1,1).nor().scl(preferences.DIAMETER_DIAG_LEN);
		// ligne horizontale avec x>=0
		Vector2 hBase = new Vector2(1,0).nor().scl(preferences.DIAMETER_HOR_LEN);
		
		Vector2 d = diagBase.cpy().rotate(0);
		Line diag = new Line(center,center.cpy().add(d),false);
		Line hor = new Line(diag.getEnd(),diag.getEnd().cpy().add(hBase.cpy()),false);
		Cotation cotation = new Cotation();
		cotation.addline(diag.cpy(),hor.cpy());
		cotation.setText(text);
		cotation.setTextPos(hor.getMiddle());
		cotation.setTextRot(0);
		
		cotations.add(cotation.cpy());
		
		d = diagBase.cpy().rotate(90);
		diag = new Line(center,center.cpy().add(d),false);
		hor = new Line(diag.getEnd(),diag.getEnd().cpy().add(hBase.cpy().scl(-1)),false);
		cotation.clearLines();
		cotation.addline(diag.cpy(),hor.cpy());
		cotation.setTextPos(hor.getMiddle());
		
		cotations.add(cotation.cpy());
		
		
		d = diagBase.cpy().rotate(180);
		diag = new Line(center,center.cpy().add(d),false);
		hor = new Line(diag.getEnd(),diag.getEnd().cpy().add(hBase.cpy().scl(-1)),false);
		cotation.clearLines();
		cotation.addline(diag.cpy(),hor.cpy());
		cotation.setTextPos(hor.getMiddle());
		
		cotations.add(cotation.cpy());
		
		d = diagBase.cpy().rotate(270);
		diag = new Line(center,center.cpy().add(d),false);
		hor = new Line(diag.getEnd(),diag.getEnd().cpy().add(hBase.cpy()),false);
		cotation.clearLines();
		cotation.addline(diag.cpy(),hor.cpy());
		cotation.setTextPos(hor.getMiddle());

		cotations.add(cotation.cpy());
		
		diameterCotations.put(hole,cotations);
	}
	
	/**
	 * Génere la liste des formes/usinages sur la pièces pour la face donné
	 */
	private void prepareShapes() {
		if(shapes == null) {
			shapes = new ArrayList<CamShape>();
		}else {
			shapes.clear();
		}
		
		
		for(Usinage usinage : piece.getusinage()) {
			CamShape shape = null;
			try {
				shape = usinage.getShape();
			} catch (DesignException e) {
				e.printStackTrace();
				shape = null;
			}
			if(shape != null && shape.getPlan() == face)
				shapes.add(shape);
		}
	}
	
	/** 
	 * Retourne la liste de cercles debouchant à la face choisie.
	 * @return la liste de cercles debouchant à la face choisie.
	 */
	public ArrayList<Cercle2D> getHoles(){
		ArrayList<Cercle2D> holes = new ArrayList<Cercle2D>();
		for(CamShape shape : shapes){
			if(shape instanceof Cercle2D)
				holes.add((Cercle2D)shape);
		}
		return holes;
	}
	
	/**
	 * Retourne la liste de rainures debouchant à la face choisie
	 * @return la liste de rainures debouchant à la face choisie
	 */
	public ArrayList<Cuboid> getRainures(){
		ArrayList<Cuboid> rainures = new ArrayList<Cuboid>();
		for(CamShape shape : shapes){
			if(shape instanceof Cuboid)
				rainures.add((Cuboid)shape);
		}
		return rainures;
	}
}
