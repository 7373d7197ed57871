/*
 * Converts a kitchen design into a cutting model tree. Each element becomes an article, and each
 * production-flagged solid 2D piece becomes a piece record with its name, material, location,
 * dimensions, edge banding and machining operations. transformcuisineToModelTree calls
 * transformElementToArticleTree for each element, and that calls transformPiece2DToPieceTree for
 * each kept piece. The piece method picks a machining plane, then turns its cuboids and circles
 * into operations, doing the arithmetic in BigDecimal thousandths with grain rotation and
 * edge-band offsets from fixChant. Cuboid and Cercle2D positions and sizes are rewritten in place
 * during this conversion.
 */
package dressing.handlers;

import Guillotine.OperationCoin;
import Guillotine.OperationRainure;
import Guillotine.OperationTree;
import Guillotine.OperationTrou;

import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.Cercle2D;
import dressing.cam.model.Cuboid;
import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.config.ReportingPreferences;
import dressing.model.Cavity;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Space3D;
import dressing.model.ZaldaLixProject;
import dressing.ui.util.StaticUiObjects;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modeljtree.ArticleTree;
import modeljtree.ModelTree;
import modeljtree.PieceTree;

import param.Chant;
import param.PieceType;

import utils.EmfUtils;

public class TransformCadToCoup {

	/**
	 * Builds the root tree with id -1, using the project name as both reference and project. Every
	 * element is cast to Space3D, so any other element type throws ClassCastException. Each
	 * element's index comes from its scene index plus a flag that is false for elements
	 * EmfUtils.isFausseFacade reports true.
	 */
	public static ModelTree transformcuisineToModelTree(Kitchen cuisine) {
		ModelTree model = new ModelTree(-1);
		model.setId(-1);
		model.setRef(cuisine.getProject().getName());
		model.setClient(cuisine.getProject().getClient());
		model.setProject(cuisine.getProject().getName());
		
		// When this preference is on (default true), the element index is prefixed to the article
		// designation, separated by one space.
		boolean isAddArticleIndex = ReportingPreferences.getInstance().getProperty("superoupe.AddArticleIndex", true);
		
		for (DesignObject3D elt : cuisine.getElements()) {
			String index = StaticUiObjects.generateGCodeelementIndex(elt.getSceneIndex(),!EmfUtils.isFausseFacade(elt));
			ArticleTree article = transformElementToArticleTree((Space3D) elt,index,cuisine);
			if(isAddArticleIndex){				
				article.setDES_ART(index+" "+article.getDES_ART());
			}
			model.getV_art().add(article);
		}

		return model;
	}


	/**
	 * Designation and reference are both the name plus "_" plus the outer length truncated to int,
	 * so 600.7 gives "_600". A piece is kept only if its material type and material are non-null,
	 * the material is production-flagged, its definition type is PIECE2D and it is solid.
	 * pieceIndex counts only kept pieces, starting at 1.
	 */
	public static ArticleTree transformElementToArticleTree(Space3D elt,String index,Kitchen kitchen) {
		ArticleTree art = new ArticleTree();
		art.setDES_ART(elt.getName()+"_"+(int)elt.getLongeurext());
		art.setREF_ART(elt.getName()+"_"+(int)elt.getLongeurext());
		art.setQT_ART(1);
		int pieceIndex =1;
		for (Piece2D piece : elt.getListPieces()) {
			if(piece.getMaterialType()!= null && piece.getMaterialType().getMaterial()!=null && piece.getMaterialType().getMaterial().isProduction()){
				if( piece.getMechanicDesignElementDefinition().getType().equals(PieceType.PIECE2D)){
					if(piece.isSolid()){
						art.getV_piece().add(transformPiece2DToPieceTree(piece,index,pieceIndex,kitchen));
						pieceIndex ++;
					}
				}
			}

		}
		return art;

	}


	//methode qui gere la transformation des usinages 2.5D vers des operation de coupes 
	public static PieceTree transformPiece2DToPieceTree(Piece2D piece, String index, int pieceIndex,Kitchen kitchen) {
		ZaldaLixProject project = kitchen.getProject();
		PieceTree tree = new PieceTree();
		// getPieceName also writes the raw piece name into the tree's montage field, so it needs
		// this tree.
		tree.setName(getPieceName(piece,tree,index,pieceIndex,kitchen));
		tree.setQuantite(1);
		tree.setMateriauname(piece.getMaterial().getName().trim());
		tree.setArticle_name(piece.getRoot().getName().trim());

		tree.setChantierPiece(project.getChantier());
		tree.setEtagePiece(project.getEtage());
		// The apartment falls back to the project name when null or empty. The machining name
		// below is the piece's own file names when present; otherwise it is the index plus a
		// three-digit piece number, e.g. pieceIndex 7 gives "_P007".
		tree.setAppartementPiece(project.getAppartement()!=null && !project.getAppartement().isEmpty()?project.getAppartement():project.getName());
		//generate usinage name
		if(piece.getUsaingesFileNames()!=null && !piece.getUsaingesFileNames().isEmpty())
			tree.setUsinage(piece.getUsaingesFileNames());
		else
			tree.setUsinage(index+String.format("_P%03d", pieceIndex));


		//here we choose the plan that has most usinages(coups)
		PlanUsinage plan1 = piece.getPrimaryPrespective();
		PlanUsinage plan2 = piece.getSecondaryPrespective();
		// Both planes are queried so the one carrying more cuboids plus holes can be chosen.
		List<Cuboid> cuboidsPlan1 =  Util.getcuboidsforPlan(plan1,piece);
		List<Cercle2D> cereclesPlan1 = Util.gettrousforPlan(plan1,piece);

		List<Cuboid> cuboidsPlan2 =  Util.getcuboidsforPlan(plan2,piece);
		List<Cercle2D> cereclesPlan2 = Util.gettrousforPlan(plan2,piece);
		PlanUsinage plan =plan1;
		List<Cuboid> cuboids=null;
		List<Cercle2D> cercles=null;
		int nb1=0;

		// A null list counts as zero operations.
		if(cuboidsPlan1 !=null)
			nb1 =nb1+cuboidsPlan1.size();
		if( cereclesPlan1 !=null)
			nb1 =nb1+cereclesPlan1.size();

		int nb2=0;

		if(cuboidsPlan2 !=null)
			nb2 =nb2+cuboidsPlan2.size();
		if( cereclesPlan2 !=null)
			nb2 =nb2+cereclesPlan2.size();

		// The comparison is strict, so a tie (including 0 against 0) selects the secondary plane.
		if(nb1 >nb2) {
			plan=plan1;
			cuboids=cuboidsPlan1;
			cercles=cereclesPlan1;
		}else {
			plan=plan2;
			cuboids=cuboidsPlan2;
			cercles=cereclesPlan2;
			
		}

		// h and l from the chosen plane stay in use after the size is replaced below. l detects
		// grain rotation, and both are passed when converting holes.
		float h = (float)Util.getPieceH(piece,plan);


		float l = (float)Util.getPieceL(piece,plan);

		tree.setHauteur(String.valueOf(h));

		tree.setLargeur(String.valueOf(l ));

		boolean isSenseFil = ReportingPreferences.getInstance().getProperty("superoupe.SenseFil", true);
		boolean ispredebitchant = ReportingPreferences.getInstance().getProperty("superoupe.predebitchant", true);
		boolean isSenseFilInverse = ReportingPreferences.getInstance().getProperty("superoupe.SenseFilInverse", false);
		//taking consideration of the sense fil
		Vector3 dim = Util.getMaterialDependentDimention(piece,isSenseFil,ispredebitchant,isSenseFilInverse); // pour prendre en consedaration le sense fil and predebitage et inversionsens fil
	
		// The piece size becomes the material-dependent dimension, which accounts for grain
		// direction, pre-cut edging and grain inversion.
		tree.setHauteur(String.valueOf(dim.y));

		tree.setLargeur(String.valueOf(dim.x ));

		
		//dimensions without predebitage
		Vector3 dimwithoutany = Util.getMaterialDependentDimention(piece,isSenseFil,false,isSenseFilInverse);


		// Pre-cut is disabled here, so these values give the un-edged frame used for rotation.
		// movePointRight(3) scales by 1000 after rounding with Util.context, so 0.6 becomes 600
		// and later comparisons work on decimals instead of doubles.
		BigDecimal widthorigin = new BigDecimal(dimwithoutany.x,Util.context).movePointRight(3);
		BigDecimal hightorigin = new BigDecimal(dimwithoutany.y,Util.context).movePointRight(3);
		
		
		BigDecimal dimx = new BigDecimal(dim.x,Util.context).movePointRight(3);
		BigDecimal dimy = new BigDecimal(dim.y,Util.context).movePointRight(3);
		
	
		// When l differs from the un-edged width, the material dimension has swapped axes against
		// the plane, and every cuboid and hole is rotated.
		BigDecimal lbigdeicimal = new BigDecimal(l,Util.context).movePointRight(3);


		// fixChant also writes band labels and ids into the tree. The returned map holds each
		// side's band thickness scaled by 1000, or zero when that side has no band.
		Map<PlanUsinage, BigDecimal> chantsMap = fixChant(piece,tree,lbigdeicimal.compareTo(widthorigin)!=0);


			for(Cuboid cub : cuboids){
				BigDecimal x = new BigDecimal(cub.getxPos(),Util.context).movePointRight(3);
				BigDecimal y = new BigDecimal(cub.getyPos(),Util.context).movePointRight(3);
				BigDecimal cubl = new BigDecimal(cub.getLongeur(),Util.context).movePointRight(3);
				BigDecimal cubH = new BigDecimal(cub.getHauteur(),Util.context).movePointRight(3);

				//cub transformation if sensfil
				if(lbigdeicimal.compareTo(widthorigin)!=0) {
					// Rotation: new x = old y, new y = height − old x − length, and length and
					// height swap. With height 600, x 100, y 20, length 50, height 30, this gives
					// x 20, y 450, length 30, height 50.
					x = y;
					y = hightorigin.subtract(new BigDecimal(cub.getxPos(),Util.context).movePointRight(3)).subtract(cubl);
				
					//swap l and h
					cubl=cubH;
					cubH = new BigDecimal(cub.getLongeur(),Util.context).movePointRight(3);
				}
				
				// With pre-cut edging, the origin moves by the left and bottom band thicknesses,
				// and the cuboid is then clipped to the piece size.
				if(ispredebitchant) {
					x=x.subtract(chantsMap.get(PlanUsinage.LEFT));
					y=y.subtract(chantsMap.get(PlanUsinage.DOWN));
					
					// A cuboid starting before the edge keeps its far end: x −2 with length 50
					// becomes x 0 with length 48.
					if(x.compareTo(BigDecimal.ZERO.setScale(x.scale()))==-1) {
						cubl=cubl.subtract(x.abs());
						x=BigDecimal.ZERO;
					}
					if(y.compareTo(BigDecimal.ZERO.setScale(x.scale()))==-1) {
						cubH=cubH.subtract(y.abs());
						y=BigDecimal.ZERO;
					}
					
					// A cuboid passing the far edge is shortened to end there: dimx 600, x 580,
					// length 50 gives length 20.
					if(x.add(cubl).compareTo(dimx)==1) {
						BigDecimal xmax =x.add(cubl);
						cubl=cubl.subtract(((xmax.subtract(dimx)).abs()));
					}
					if(y.add(cubH).compareTo(dimy)==1) {
						BigDecimal ymax =y.add(cubH);
						cubH=cubH.subtract(((ymax.subtract(dimy)).abs()));
					}

				}
				// Values are scaled back and written into the Cuboid itself, so the caller's
				// object now holds piece coordinates.
				cub.setxPos( x.movePointLeft(3).doubleValue());
				cub.setyPos( y.movePointLeft(3).doubleValue());
				
				cub.setLongeur(cubl.movePointLeft(3).doubleValue());
				cub.setHauteur( cubH.movePointLeft(3).doubleValue());
				
				// The piece size is passed in the original unit, because corner detection compares
				// against it with exact equality.
				tree.getOperationslist().add(transformUsinageToOperationTree(cub,dimx.movePointLeft(3).doubleValue(),dimy.movePointLeft(3).doubleValue()));
			}
		// Holes use the same rotation without subtracting a size, because a hole position is a
		// single point. They get the same band shift but no clipping.
		for(Cercle2D cercle : cercles){
			BigDecimal xpos = new BigDecimal(cercle.getxPos(),Util.context).movePointRight(3);
			BigDecimal ypos = new BigDecimal(cercle.getyPos(),Util.context).movePointRight(3);
			
			if(lbigdeicimal.compareTo(widthorigin)!=0) {
		        xpos = ypos;
				ypos = hightorigin.subtract(new BigDecimal(cercle.getxPos(),Util.context).movePointRight(3));
			
				
			}

			if(ispredebitchant) {
				xpos=xpos.subtract(chantsMap.get(PlanUsinage.LEFT));
				ypos=ypos.subtract(chantsMap.get(PlanUsinage.DOWN));
			}
			
			cercle.setxPos(xpos.movePointLeft(3).doubleValue());
			cercle.setyPos(ypos.movePointLeft(3).doubleValue());
			
			// The hole overload ignores l and h.
			tree.getOperationslist().add(transformUsinageToOperationTree(cercle,l,h));
		}
		return tree;
	}

	/**
	 * The name is built outward. The piece name is abbreviated, then prefixed with P and a
	 * three-digit index, then with the caisson name and root length ÷ 10, then the element index,
	 * then the apartment. For piece "Cote gauche", index 3, root "Bas 600" of length 600, this
	 * gives "B.6_60_P003_C.g" before the last two prefixes.
	 */
	private static String getPieceName(Piece2D piece, PieceTree pieceCoupe,String index,int pieceIndex,Kitchen kitchen) {
		String name="";

		boolean isAppartementName = ReportingPreferences.getInstance().getProperty("superoupe.addappartmentNameToPieceName", true);
		boolean isAddArticleName = ReportingPreferences.getInstance().getProperty("superoupe.addelementNameToPieceName", true);
		boolean isAddCaissonName = ReportingPreferences.getInstance().getProperty("superoupe.addCaissonNameToPieceName", true);
		boolean isAddModuleName = ReportingPreferences.getInstance().getProperty("superoupe.addModuleNameToPieceName", true);
		boolean isABVName = ReportingPreferences.getInstance().getProperty("superoupe.isABVName", true);
		boolean isABVcaissonName = ReportingPreferences.getInstance().getProperty("superoupe.isABVCaissonName", true);
		String caissonNameReplacers = ReportingPreferences.getInstance().getProperty("superoupe.caissonNameReplacers", "");

		boolean isAddArticleIndex = ReportingPreferences.getInstance().getProperty("superoupe.AddArticleIndex", true);
		boolean isAddPieceIndex = ReportingPreferences.getInstance().getProperty("superoupe.AddPieceIndex", true);

		ZaldaLixProject project = kitchen.getProject();	
		name=piece.getName();

		pieceCoupe.setMontage(name);
		if(isABVName) {
			name = getNameABV(1, name);
		}

		if(isAddPieceIndex ) {
			name= String.format("P%03d_", pieceIndex)+name.trim();
		}

		DesignObject3D root =piece.getRoot();
		String caissonName =root.getName();


		//*****************renaming the caisson name*********//
		if(caissonNameReplacers!=null && !caissonNameReplacers.isEmpty()) {
			// Replacers have the form "a:b,c:d". Each entry must contain a colon, and its left
			// side is applied as a regex through replaceAll.
			String[] replacers = caissonNameReplacers.split(",");

			if(replacers.length>0) {
				for(int i=0; i<replacers.length;i++) {
					String[] dual = replacers[i].split(":");
					if(caissonName.contains(dual[0])) {
						caissonName= caissonName.replaceAll(dual[0], dual[1]);
					}
				}
			}
		}
		if(isAddArticleName || isAddCaissonName){
			// The abbreviated form is built from the root's raw name, so the replacers above only
			// affect the full-name branch.
			if(isABVcaissonName) {
				// The integer division drops the last digit, so a root length of 605 gives 60.
				name=getNameABV(1,root.getName()).trim()+"_"+((int)root.getLongeurext())/10+"_"+name.trim();
			}else
				name=caissonName.trim()+"_"+((int)root.getLongeurext())/10+"_"+name.trim();
		}
		if(isAddArticleIndex) {
			name = index+"_"+name;
		}

		if(isAppartementName) {
			// This uses the same apartment-or-project-name fallback as the piece record.
			String appName =project.getAppartement()!=null && !project.getAppartement().isEmpty()?project.getAppartement():project.getName();
			name = appName.trim()+"_"+name.trim();
		}
		return name;
	}

	//ABV 
	public static String getNameABV(int number, String name) {
		// Whitespace runs collapse to one space. Each word longer than number keeps its first
		// number characters; any other word keeps only its first character. Words are joined with
		// dots, so with number 1, "Porte  haute" gives "P.h". An empty name gives "".
		String[] parts = name.trim().replaceAll("\\s+", " ").split(" ");	
		String abv="";
		int wordPos=0;
		System.err.println(name);
		for (String word : parts) {
			abv+=word.length()>number?word.substring(0, number):word.substring(0, Math.min(1, word.length()));
			if(parts.length-1>wordPos)
				abv= abv.concat(".");
			wordPos++;
		}
		return abv;
	}
	
	
	/**
	 * Bands come per side from Util.getChants, which takes into account whether the grain is
	 * reversed. A present band sets its formatted label and id 0, and an absent one sets id -2.
	 * The map always holds all four sides, so the callers' get never returns null.
	 */
	public static Map<PlanUsinage,BigDecimal> fixChant(Piece2D piece,PieceTree tree,boolean isSenseReversed){

		BigDecimal leftchantEP,rightChantEP,topChantEP,bottomChantEP;
		leftchantEP = BigDecimal.ZERO;
		rightChantEP = BigDecimal.ZERO;
		topChantEP = BigDecimal.ZERO;
		bottomChantEP = BigDecimal.ZERO;


		Map<PlanUsinage,Chant> chants =  Util.getChants(piece,isSenseReversed);
		Chant leftchant =chants.get(PlanUsinage.LEFT);
		Chant rightChant =chants.get(PlanUsinage.RIGHT);
		Chant topChant =chants.get(PlanUsinage.TOP);
		Chant bottomChant =chants.get(PlanUsinage.DOWN);

		Map<PlanUsinage, BigDecimal> chantsMap = new HashMap<>();
		if(leftchant!=null) {
			tree.setChaunt_gauche(Util.formatChantForSuperCoupe(leftchant));	
			leftchantEP = new BigDecimal(leftchant.getEpaisseur(),Util.context).movePointRight(3);
			tree.setId_chaunt_gauche(0);//always 0?
		}
		else
			tree.setId_chaunt_gauche(-2);
		if(rightChant!=null) {
			tree.setChaunt_droit	(Util.formatChantForSuperCoupe(rightChant));
			rightChantEP = new BigDecimal(rightChant.getEpaisseur(),Util.context).movePointRight(3);
			tree.setId_chaunt_droit(0);//always 0?

		}
		else
			tree.setId_chaunt_droit(-2);
		if(topChant!=null) {
			tree.setChaunt_haut	(Util.formatChantForSuperCoupe(topChant));
			topChantEP = new BigDecimal(topChant.getEpaisseur(),Util.context).movePointRight(3);

			tree.setId_chaunt_haut(0);//always 0?

		}
		else
			tree.setId_chaunt_haut(-2);
		if(bottomChant!=null) {
			tree.setChaunt_bas	(Util.formatChantForSuperCoupe(bottomChant));
			bottomChantEP = new BigDecimal(bottomChant.getEpaisseur(),Util.context).movePointRight(3);

			tree.setId_chaunt_bas(0);//always 0?

		}
		else
			tree.setId_chaunt_bas(-2);
		chantsMap.put(PlanUsinage.LEFT, leftchantEP);
		chantsMap.put(PlanUsinage.RIGHT, rightChantEP);
		chantsMap.put(PlanUsinage.TOP, topChantEP);
		chantsMap.put(PlanUsinage.DOWN, bottomChantEP);
		
		return chantsMap;
	}
	
	////////////////////////////////////////////////////  transformation usinages en operations//////////////////////////////////////////////////// 
	public static OperationTree transformUsinageToOperationTree(Cuboid usin, double l, double h) {
		// A cavity exactly touching a corner becomes a corner operation: 1 is x=0,y=0; 2 is right
		// edge at y=0; 3 is right and top edges; 4 is x=0 at the top. The tests are not chained
		// with else, so the last match wins; a bottom cavity spanning the full width matches 1 and
		// 2 and gets 2.
		OperationTree operation = null;// les deux cas 
		boolean iscoins =false;
		int coin =0;
		// a cavity touching a corner becomes a corner operation

		if(usin.getUsin() instanceof Cavity){

			
			
			
			if(usin.getxPos()==0 && usin.getyPos()==0) {
				iscoins =true;
				coin=1;
			}if(usin.getxPos()+usin.getLongeur()==l && usin.getyPos()==0) {
				iscoins =true;
				coin=2;
			}if(usin.getxPos()+usin.getLongeur()==l && usin.getyPos()+usin.getHauteur()==h) {
				iscoins =true;
				coin=3;
			}if(usin.getxPos()==0 && usin.getyPos()+usin.getHauteur()==h) {
				iscoins =true;
				coin=4;
			}
			// A cavity touching no corner is instead stretched past any edge it touches.
			if(!iscoins)
				addDepassementEdgeCavity(usin,l,h);
		}
		if(iscoins) {
			operation = new OperationCoin();
			((OperationCoin)operation).setCoin(coin);
			((OperationCoin) operation).setXdim(usin.getLongeur());
			((OperationCoin) operation).setYdim(usin.getHauteur());
		}
		else {
			// Everything else becomes a groove: the cuboid length becomes its thickness and its
			// height the groove length.
			operation = new OperationRainure();
			double ep=usin.getLongeur();
			double  longeur=usin.getHauteur();
			double x =usin.getxPos();
			double y =usin.getyPos();
			boolean rainureLine = ReportingPreferences.getInstance().getProperty("superoupe.VueRainureLine", false);
			double rainureDepassement = ReportingPreferences.getInstance().getProperty("superoupe.rainureDepassement", 0.0);

			if(usin.getUsin() instanceof Rainure){
				// In line mode, the narrower side collapses to a centre line: thickness 8, length
				// 400, x 100 gives x 104 and thickness 0.
				if(rainureLine) {
					if(ep<longeur) {
						x += ep/2;
						ep=0;

					}else {
						y += longeur/2;
						longeur=0;
					}
				}
				// The overrun then extends the long axis at both ends: with overrun 2, y 20 and
				// length 400 become y 18 and length 404. Equal sides extend along x.
				if(ep<longeur) {
					y = y-rainureDepassement;
					longeur +=rainureDepassement*2;
				}
				else {
					x = x-rainureDepassement;
					ep +=rainureDepassement*2;
				}
			}
			((OperationRainure) operation).setEpaisseur(ep);
			((OperationRainure) operation).setLongeur(longeur);
			((OperationRainure) operation).setProfondeur(usin.getDepth());
			((OperationRainure) operation).setXpos(x);
			((OperationRainure) operation).setYpos(y);
		}
		return operation;
	}
	
	public static void addDepassementEdgeCavity(Cuboid usin,double l, double h ){
		// The overrun defaults to 0, which leaves the cavity unchanged.
		double CavityEdgeDepassement = ReportingPreferences.getInstance().getProperty("superoupe.CavityEdgeDepassement", 0.0);

		// On the left edge, x moves back by the overrun and the length grows by the same amount,
		// so the right end stays fixed and the right-edge test below still sees the original end.
		// With overrun 2, x 0 and length 50 become x −2 and length 52.
		if(usin.getxPos()==0){
			usin.setxPos(usin.getxPos()-CavityEdgeDepassement);
			usin.setLongeur(usin.getLongeur()+CavityEdgeDepassement);
		}
		if(usin.getxPos()+usin.getLongeur()==l){
			usin.setLongeur(usin.getLongeur()+CavityEdgeDepassement);
		}
		
		// The bottom edge works the same way as the left edge, along y.
		if(usin.getyPos()==0){
			usin.setyPos(usin.getyPos()-CavityEdgeDepassement);
			usin.setHauteur(usin.getHauteur()+CavityEdgeDepassement);
		}
		if(usin.getyPos()+usin.getHauteur()==h){
			usin.setHauteur(usin.getHauteur()+CavityEdgeDepassement);
		}
		
	}

	public static OperationTree transformUsinageToOperationTree(Cercle2D usin, double l, double h) {
		OperationTree operation = null;

		// A hole needs only its diameter, position and depth; the plane size is not used.
		operation = new OperationTrou(usin.getDiameter(), usin.getxPos(), usin.getyPos());
		((OperationTrou)operation).setDepth(usin.getDepth());

		return operation;

	}
}
