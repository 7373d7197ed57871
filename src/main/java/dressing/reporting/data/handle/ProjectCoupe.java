/*
 * Builds the data for a printed quote or cutting report of one project and holds it for the report
 * templates. The constructor stores the project and the quote flag, then init runs once. It
 * formats the dates and client fields. Unless the project is a quote, it wraps each kitchen
 * element in a DesignCoupe and merges their accessories, hardware and profiles. It then builds the
 * priced article rows with numbered title rows, computes the HT/TVA/TTC totals, splits the rows
 * into pages, and merges material and edge-band groups across elements. After construction,
 * addArticle is the only method that recomputes totals and pages; the other methods are getters
 * and display flags read by the templates.
 */
package dressing.reporting.data.handle;

import dressing.config.ReportingPreferences;
import dressing.model.AccessoiresAndQuicailleriesManger;
import dressing.model.DesignException;
import dressing.model.DesignObject3D;
import dressing.model.Space3DFree;
import dressing.model.ZaldaLixProject;
import dressing.model.stock.ModelAccessoire;
import dressing.ui.util.PriceToTextConverter;
import dressing.ui.util.StaticUiObjects;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

import param.Article;
import param.Chant;
import param.Material;
import param.MechanicDesign;

import reporting.data.handle.PieceCoupe;

public class ProjectCoupe {
	
	private ZaldaLixProject  project;

	public ZaldaLixProject getProject() {
		return project;
	}

	public void setProject(ZaldaLixProject project) {
		this.project = project;
	}

	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Overwritten by the constructor with the project's commercial, so a value set through
	 * setUserName before construction has no effect.
	 */
	private String userName;
	private String clientName;
	private String date ;
	private String dateString;
	private String adresse ;
	private String comment;
	private String clientPhonenumbers ;
	private String companyMail;
	private String companyWebSite;
	private String companyAdresse = "12 RUE EXEMPLE - VILLE-0000";
	private String companyName="ACME MOBILIER";
	private String TechnicienName;
	private String technicienPhoneNumber;
	private String projectPlanNumber;
	private String projectName;
	
	/**
	 * One DesignCoupe per kitchen element, numbered from 1; it stays empty for a quote, so every
	 * aggregate built from it is empty too.
	 */
	private List<DesignCoupe> dressings;
	
	/**
	 * Sum of DesignCoupe.getTotaldesignCost over all dressings, set only in
	 * createAccessoireAndQuicaillerieGroup; the s-prefixed strings beside these doubles hold the
	 * same values formatted with decimalMoneyFormat.
	 */
	private double totalProjectCost = 0d;
	private String sTotalProjectCost ;

	private double totaldesignCost = 0d;
	private String stotalDesignCost ;
	
	private double totalAccessoiresCost = 0d;
	private String stotalAccessoiresCost ; 
	
	private double totalQuincailleriesCost = 0d;
	private String stotalQuincailleriesCost ;
	
	private double totalCost = 0d;
	private String sTotalCost ;
	
	
	
	/**
	 * Material, edge-band and profile groups merged across all dressings; they are filled only for
	 * non-quote projects, the first two at the end of init.
	 */
	private List<DressingMaterialGroup> matgroups = new ArrayList<>();
	private List<DressingChantGroup> chantgroups = new ArrayList<>();
	private List<DressingProfileMaterialGroup> profileGroups = new ArrayList<>();
	
	/**
	 * Accessories (flag true) and hardware (flag false) merged across dressings; both stay null
	 * for a quote.
	 */
	private AccessoireGroupCoupe accessoires;
	private AccessoireGroupCoupe Quincailleries;
	
	
	// Totals Material
	private String stotalMaterialCost ;
	private double totalMatrialCost = 0d;
	private double totalChantCost = 0d;
	private String stotalChantCost ;
	
	
	
	private String BoxMaterial;
	private String facadeMaterial;
	private String dosMaterial;

	// Totals 
	private double brutHT;
	private double totalRemise;
	private double totalTax;
	private double netHT;
	/**
	 * Fixed stamp duty added once to totalTTC, so a project with no rows still shows a TTC of 1.
	 */
	private double timbre  = 1;
	private double totalTTC;
	private double netAPayer;




	/**
	 * Report rows in print order: an "Eléments" title row with design rows, then an optional
	 * "Accessoires" title row with stand-alone accessory rows.
	 */
	private List <ArticleReport> articles = new ArrayList<> ();
	/**
	 * One entry per distinct TVA rate, built from non-title rows only.
	 */
	private List<BaseTaxable> baseTaxables = new ArrayList<>();
	/**
	 * Pages of at most 25 rows; each page holds a subList view of articles, so it must be rebuilt
	 * after every change to that list.
	 */
	private List<ReportPage> pages = new ArrayList<>();
	
	
	
	/**
	 * True for a quote: init then skips the material names, dressings, accessory/hardware groups,
	 * profiles and material/edge-band aggregation, and keeps only the priced rows and totals.
	 */
	private boolean isDevis = false;
	

	/**
	 * The project must be set before init runs, because init reads its creation date, client data
	 * and current kitchen straight away.
	 */
	public ProjectCoupe(boolean isDevis, ZaldaLixProject  project) {
		super();
		this.project = project;
		this.isDevis = isDevis;
		 
		init();
	}
	
	
	/**
	 * Fills every derived field in one pass; the order matters because the dressings must exist
	 * before their groups are merged, and the rows must exist before totals, totals attributes and
	 * pages are built.
	 */
	private void init () {
		

		    // Step 2: Create a DateTimeFormatter with the desired format and locale
		    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, 'le' d MMMM yyyy", Locale.FRENCH);

		    // Step 3: Format the date
		    String formattedDate = getProject().getCreationDate().format(formatter);

		    // Step 4: Capitalize the first character
		    formattedDate = uppercaseFirstCharacter(formattedDate);
		    // The French pattern gives a lowercase day name first, e.g. "lundi, le ...";
		    // uppercaseFirstCharacter turns it into "Lundi, le ...".
		    this.dateString = formattedDate;

		 
		
		// Short numeric form of the same creation date, day/month/year with two-digit day and
		// month.
		this.date = getProject().getCreationDate().toLocalDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy",Locale.FRENCH));
		this.userName = this.project.getCommercial();

		this.clientName  = this.project.getClient();
		this.clientPhonenumbers  = this.project.getClientNumber();
		this.projectName = getProject().getName();
		
		
		if (!isDevis) {
			// Each material name falls back to "--" when the kitchen has no material of that kind.
			this.BoxMaterial = project.getCurrentKitchen().getPrimaryMaterial() !=null ? project.getCurrentKitchen().getPrimaryMaterial().getName() : "--";
			this.facadeMaterial = project.getCurrentKitchen().getFaceMaterial() !=null ? project.getCurrentKitchen().getFaceMaterial().getName() : "--";
			this.dosMaterial = project.getCurrentKitchen().getBackMaterial() !=null ? project.getCurrentKitchen().getBackMaterial().getName() : "--";

			
		}
			
		
		
		
		
		dressings = new ArrayList<DesignCoupe>();
		if (!isDevis) {
			// Dressing numbers start at 1 and follow the order of the kitchen's element list.
			int i =1;
			for (DesignObject3D el : project.getCurrentKitchen().getElements()) {
			
			DesignCoupe dressing = new DesignCoupe (el, el.getName(), String.valueOf(i++),
					
				el.getLongeurext(),
				el.getHauteurext(),
				el.getProfondeurext()
					);
			
			
				
			dressings.add (dressing);
			}
			// Must run after the dressings list is full, since both calls only merge what each
			// DesignCoupe already holds.
			createAccessoireAndQuicaillerieGroup();
			generateProfileList ();
		}
	
		// Row numbers run on across both sections: with 3 design rows after compaction, the
		// accessory rows are numbered from 4; title rows get no number.
		int i = 1;
		//Elements 
		if (!project.getCurrentKitchen().getElements().isEmpty()) { 
			// Filled by createArticlesFromDesign with the stand-alone accessories of every
			// element, which get their own section rather than being attached to a design row.
			List<ModelAccessoire> accesoires = new ArrayList<>();

			
			List<ArticleReport>  articlesdesigns = new ArrayList<>();
			
			createArticlesFromDesign( accesoires, articlesdesigns);
			
			articlesdesigns = ArticleReport.compactArticleReports(articlesdesigns);

            for (ArticleReport art : articlesdesigns) {
                art.setNb(String.valueOf(i++));
       
            }

           // The title's count is the sum of row quantities after compaction, not the number of
           // rows; e.g. two rows of quantities 2 and 1 give "Eléments ( 3 )".
           double nbArticle = articlesdesigns.stream().mapToDouble(ArticleReport::getNumber).sum();
            
            ArticleReport articletile = new ArticleReport("Eléments ( " + (int)nbArticle+" )", "",1, 0d, 0, 0, null, true);
            // The title row is inserted at index 0 after numbering, so it keeps no number and
            // leads its section.
            articlesdesigns.add(0, articletile);
			
			this.articles.addAll(articlesdesigns);
			
			// The accessory section, title included, is added only when at least one stand-alone
			// accessory exists.
			if (!accesoires.isEmpty()) {
				
				List<ArticleReport>  articlesAccessoires = new ArrayList<>();
				for (ModelAccessoire acc : accesoires) {
					ArticleReport articleacc = createArticleReportFromAccessoire(acc);
					articlesAccessoires.add (articleacc);
				}
				
				
				articlesAccessoires = ArticleReport.compactArticleReports(articlesAccessoires);

	            for (ArticleReport art : articlesAccessoires) {
	                art.setNb(String.valueOf(i++));
	       
	            }

	           double nbAccessoire = articlesAccessoires.stream().mapToDouble(ArticleReport::getNumber).sum();
	            
	            ArticleReport articleAccessoiretile = new ArticleReport("Accessoires( " + (int)nbAccessoire+" )", "",1, 0d, 0, 0, null, true);
	            articlesAccessoires.add(0,articleAccessoiretile);
	            
	            
				this.articles.addAll(articlesAccessoires);
			}
		}
		
		//calculate totals
		calculateTotals();

		
		
		createTotalsAttributes () ;
			
		
		// The first page and each later page both take 25 rows.
		pages = generateReportPages(articles, 25, 25);
		
		
		
		// Quantity took from Design
		Map<Material, List<PieceCoupe>> matcoupe = new HashMap<>();
		// This local map shadows the chantgroups field; the field is filled later through
		// this.chantgroups.
		Map<Chant, List<DressingChantGroup>> chantgroups = new HashMap<>();
		// Keeps materials in first-seen order, so matgroups follow dressing order, unlike the
		// HashMap's own iteration order.
		List<Material> materials  = new ArrayList<>();
		for (DesignCoupe dress : dressings) {
			for (DressingMaterialGroup matgroup : dress.getMatgroups()) {

				if (!matcoupe.containsKey(matgroup.getMaterial())) {
					matcoupe.put (matgroup.getMaterial(), new ArrayList<PieceCoupe>());
					materials.add(matgroup.getMaterial());
				}

				matcoupe.get(matgroup.getMaterial()).addAll(matgroup.getPieceCoupes());
			}
			
			for (DressingChantGroup group : dress.getChantgroups()) {
				if (!chantgroups.containsKey(group.getChant())) {
					chantgroups.put(group.getChant(), new ArrayList<>());
	
					
				}
				
				chantgroups.get(group.getChant()).add(group);

			}
		}
	
		for (Material mat: materials) {
			DressingMaterialGroup matgroup = new DressingMaterialGroup (mat, matcoupe.get(mat));
			matgroups.add (matgroup);
				
		}
		
		
		// Edge-band groups follow the HashMap's key order, which is not defined, so their print
		// order can differ between runs.
		for (Chant chant : chantgroups.keySet()) {
			
			// Each edge band gets one group whose length is the sum of the lengths from every
			// dressing that uses it.
			DressingChantGroup group = new DressingChantGroup (chant, chantgroups.get(chant).stream().mapToDouble(chgroup -> chgroup.getTotalLongeur()).sum());
			this.chantgroups.add (group);
			
		}
		
		// Total cost is read back from the merged groups, so it depends on how each
		// DressingChantGroup prices its summed length.
		totalChantCost = this.chantgroups.stream().mapToDouble(DressingChantGroup::getTotalCost).sum();
		stotalChantCost = StaticUiObjects.decimalMoneyFormat.format(totalChantCost);
		
		
		totalMatrialCost =  matgroups.stream().mapToDouble(DressingMaterialGroup::getTotalCost).sum();
		stotalMaterialCost = StaticUiObjects.decimalMoneyFormat.format(totalMatrialCost);
		
		
		// accessory groups are only built for non-quote projects
		double accessoiresPrice = getAccessoires() != null ? getAccessoires().getTotalPrice() : 0d;
		double quincailleriesPrice = getQuincailleries() != null ? getQuincailleries().getTotalPrice() : 0d;
		// This cutting total covers materials, edge bands, accessories and hardware; it is
		// separate from the priced article totals computed by calculateTotals.
		totalCost = totalMatrialCost + totalChantCost + accessoiresPrice + quincailleriesPrice ;
		
		sTotalCost = StaticUiObjects.decimalMoneyFormat.format(totalCost);
		
		

				

	}
	
	
	/**
	 * Merges the profile lines of all dressings, one DressingProfileMaterialGroup per parent
	 * article, numbered by ordre from 1. It runs once from init; a second call would append a
	 * second set of groups to profileGroups.
	 */
	public void generateProfileList () {
		
		
		Map<Article, List<ArticleCoupe>> articlesAccessoiresCoupe = new HashMap<>();

		for (DesignCoupe dress : dressings) {

			List<DressingProfileMaterialGroup>  dressProfiles = dress.getProfileGroups();
			for (DressingProfileMaterialGroup profilegroup : dressProfiles) {
				for (ArticleCoupe dressArtCoupe : profilegroup.getArticleCoupes()) {
					dressing.model.stock.Article accessoire = dressArtCoupe.getArticle();
					// A fresh ArticleCoupe is created for each line, so the merged totals change
					// no dressing's own entry.
					ArticleCoupe art = new ArticleCoupe(accessoire, 1);
					art.setQty (dressArtCoupe.getQty());

					// This local list shadows the articles field and holds the merged entries for
					// one parent article.
					List<ArticleCoupe> articles = articlesAccessoiresCoupe.get(accessoire.getArticle());
					if (articles == null) {
						articles = new ArrayList<>();
						articlesAccessoiresCoupe.put(accessoire.getArticle(), articles);
					}
					boolean found = false;

					if (!articles.isEmpty()) {

						for (ArticleCoupe exist : articles) {

							// Within one parent article, an entry with the same getNumber value
							// absorbs the quantity; e.g. two lines with equal numbers and
							// quantities 2 and 3 merge into one entry with quantity 5.
							if (exist.getNumber() == art.getNumber()) {
								exist.setQty(exist.getQty() + art.getQty());
								found = true;
								break;
							}

						}
					}
					if (!found) {

						articles.add(art);

					}
				}
			}
       	}

		int ordre = 1;
		// Group order, and so ordre, follows the HashMap's key order, which is not defined.
		for (Article  art : articlesAccessoiresCoupe.keySet()) {
			DressingProfileMaterialGroup coupe = new DressingProfileMaterialGroup(art,
					articlesAccessoiresCoupe.get(art));
			coupe.setOrdre (ordre);
			profileGroups.add(coupe);
			ordre++;
		}
		
		
		
		
	}
	
	
	
	/**
	 * Sums each money field over all rows; title rows are dropped only for the TVA breakdown. Net
	 * to pay equals TTC including the stamp duty, e.g. rows totalling 500 TTC give 501.
	 */
	private void calculateTotals() {
		brutHT = articles.stream().mapToDouble(ArticleReport::getBrutHT).sum();
        totalRemise = articles.stream().mapToDouble(ArticleReport::getMontantRemise).sum();
        totalTax = articles.stream().mapToDouble(ArticleReport::getMontantTva).sum();
        netHT = articles.stream().mapToDouble(ArticleReport::getTotal_Net_HT).sum();
        totalTTC = articles.stream().mapToDouble(ArticleReport::getTotalTTC).sum() + timbre;
        netAPayer = totalTTC;
        baseTaxables = createBaseTaxableList(articles.stream().filter(art -> !art.isTitle()).toList());
	}


	/**
	 * Reads the design objects from the scene's KitchenElement instances, not from the kitchen's
	 * element list used for the dressings, and skips any other scene object. Each design object
	 * becomes one row, and its stand-alone accessories are appended to accesoires.
	 */
	private void createArticlesFromDesign( List<ModelAccessoire> accesoires, List<ArticleReport>  articlesdesigns ) {
		
		for (WorldObject object : this.project.getCurrentKitchen().getScene().getSceneObjects()) {
			
			if (object instanceof KitchenElement element) {
				
				DesignObject3D el = element.getDesignObject();
				
				// This call comes first because it refreshes the element's accessory list, which
				// the next line then filters.
				ArticleReport article = createArticleFromDesignObject(el);
				// The cast assumes every design object in the scene is a Space3DFree; any other
				// type throws ClassCastException.
				accesoires.addAll (((Space3DFree)el).getAccessoires().stream().filter(acc -> acc.getAccessoire().isStandAlone()).toList());

				articlesdesigns.add(article);
				
			}
		}
		
	}
	
	/**
	 * Quantity comes from the model accessory, while price, discount and TVA come from the
	 * underlying stock accessory; the row has no design and is not a title.
	 */
	private ArticleReport createArticleReportFromAccessoire(ModelAccessoire acc) {
		return new ArticleReport(acc.getName(), acc.getArticle().getCode(), acc.getNumber().doubleValue(),  acc.getAccessoire().getAccessoire().getPrix(),acc.getAccessoire().getAccessoire().getRemise(),acc.getAccessoire().getAccessoire().getTva(), null, false);
	}
	
	
 
	
	

	/**
	 * One row of quantity 1 priced from the design's definition. The element's accessories and
	 * hardware are recomputed first, and only the non-stand-alone ones are attached to the row.
	 */
	private ArticleReport createArticleFromDesignObject(DesignObject3D element ) {
		
		MechanicDesign design = element.getMechanicDesignDefinition();
		
		double remise = design.getRemise();
		
		ArticleReport article = new ArticleReport(design.getName(), design.getCode(), 1, design.getPrice(),remise,design.getTva(), design,false);
		
		
		// A failed recomputation is only printed; the row is still returned with whatever
		// accessory list the element holds.
		try {
			AccessoiresAndQuicailleriesManger.updateAccessoiresAndQuincailleries(element, design, null);
		} catch (DesignException e) {
			 
			e.printStackTrace();
		} catch (GeometricEngineException e) {
			 
			e.printStackTrace();
		}
	
		List<ModelAccessoire> articlesdesigns = ((Space3DFree)element).getAccessoires().stream().filter(acc-> !acc.getAccessoire().isStandAlone()).toList();
		   
		article.setAccessories(articlesdesigns);
		
	   return article;
	}
	
	
	/**
	 * Computes the cost totals across dressings, then merges every dressing's accessories and
	 * hardware into the two shared groups. Each distinct stock article gets one ArticleCoupe,
	 * numbered in first-seen order per group.
	 */
	private void createAccessoireAndQuicaillerieGroup() {
		
		
		totalProjectCost = dressings.stream().mapToDouble(DesignCoupe::getTotaldesignCost).sum();
		sTotalProjectCost = StaticUiObjects.decimalMoneyFormat.format(totalProjectCost);
		

		totaldesignCost = dressings.stream().mapToDouble(DesignCoupe::getDesignCost).sum();
		stotalDesignCost = StaticUiObjects.decimalMoneyFormat.format(totaldesignCost);

		 totalAccessoiresCost = dressings.stream().mapToDouble(DesignCoupe::getTotalAccessoiresCost).sum();
		stotalAccessoiresCost = StaticUiObjects.decimalMoneyFormat.format(totalAccessoiresCost);
		
		
		totalQuincailleriesCost = dressings.stream().mapToDouble(DesignCoupe::getTotalQuincailleriesCost).sum();
		stotalQuincailleriesCost = StaticUiObjects.decimalMoneyFormat.format(totalQuincailleriesCost);
		
		accessoires = new AccessoireGroupCoupe (null, true);
		Quincailleries = new AccessoireGroupCoupe(null, false);
		
		int ordreAcc = 1;
		int ordreQuincaillerie = 1;
		
		List<ArticleCoupe> articlesAcceessoire = new ArrayList<>();
		List<ArticleCoupe> articlesQuincailleries = new ArrayList<>();

		Map<Article, ArticleCoupe> articlesAccessoiresCoupe = new HashMap<>();
		Map<Article, ArticleCoupe> articlesQuincailleriesCoupe = new HashMap<>();


		for (DesignCoupe dress : dressings) {

			for (ArticleCoupe coupe : dress.getAccessoires().getArticles()) {
				
				if (!articlesAccessoiresCoupe.containsKey(coupe.getArticle().getArticle())) {
					// The first occurrence takes the next order number; later occurrences only add
					// their count, e.g. counts 4 and 2 of the same article across two dressings
					// give one line with number 6.
					ArticleCoupe artcoupe = new ArticleCoupe(coupe.getArticle(), ordreAcc++);
					articlesAccessoiresCoupe.put(coupe.getArticle().getArticle(), artcoupe);
					articlesAcceessoire.add(artcoupe);
				} else {
					ArticleCoupe artCoupe = articlesAccessoiresCoupe.get(coupe.getArticle().getArticle());
					artCoupe.setNumber(artCoupe.getNumber() + coupe.getArticle().getNumber());
				}

			}

			
			for (ArticleCoupe coupe : dress.getQuincailleries().getArticles()) {
				
				if (!articlesQuincailleriesCoupe.containsKey(coupe.getArticle().getArticle())) {
					ArticleCoupe artcoupe = new ArticleCoupe(coupe.getArticle(), ordreQuincaillerie++);
					articlesQuincailleriesCoupe.put(coupe.getArticle().getArticle(), artcoupe);
					articlesQuincailleries.add(artcoupe);
				} else {
					ArticleCoupe artCoupe = articlesQuincailleriesCoupe.get(coupe.getArticle().getArticle());
					artCoupe.setNumber(artCoupe.getNumber() + coupe.getArticle().getNumber());
				}

			}
			}
		
		
		// The groups compute their totals only here, after all dressings are merged.
		accessoires.calculate(articlesAcceessoire);
		Quincailleries.calculate(articlesQuincailleries);

	}
	
	
	
	/**
	 * Groups rows by exact TVA rate, summing net HT and TVA amounts. For example, rows at 19 with
	 * net HT 100 and 50 give one base "19 %" with HT 150. The list order follows the HashMap's
	 * values and is not defined; an empty input gives an empty list.
	 */
	public static List<BaseTaxable> createBaseTaxableList(List<ArticleReport> articleReports) {
        // Map to hold the aggregated results
        Map<Double, BaseTaxable> tvaBaseTaxableMap = new HashMap<>();
        
        for (ArticleReport report : articleReports) {
            double tva = report.getTva();
            double totalHT = report.getTotal_Net_HT();
            double totalTva = report.getMontantTva();

            // Aggregate values in the map
            BaseTaxable baseTaxable = tvaBaseTaxableMap.get(tva);
            if (baseTaxable == null) {
                baseTaxable = new BaseTaxable();
                baseTaxable.setName(formatTvaToString(tva)); // tva is formatted as "X %"
                baseTaxable.setTva(tva);
                baseTaxable.setTotalHT(totalHT);
                baseTaxable.setTotalTva(totalTva);
                tvaBaseTaxableMap.put(tva, baseTaxable);
            } else {
                double updatedTotalHT = baseTaxable.getTotalHT() + totalHT;
                double updatedTotalTva = baseTaxable.getTotalTva() + totalTva;
                baseTaxable.setTotalHT(updatedTotalHT);
                baseTaxable.setTotalTva(updatedTotalTva);
            }
        }

        // Convert the map values to a list
        return new ArrayList<>(tvaBaseTaxableMap.values());
    }
	
	
	private DocumentValuesGroup totals = new DocumentValuesGroup();
	public DocumentValuesGroup getTotals() {
		return this.totals;
	}
	/**
	 * Replaces the totals group with a new one each call, so callers must read getTotals again
	 * after a change. Each put returns the Attribute that then takes its label; only the net to
	 * pay is styled bold.
	 */
	public DocumentValuesGroup createTotalsAttributes () {
	totals = new DocumentValuesGroup();
	
	
	totals.put("BRUT_HT", getMoneyTotalFormat (brutHT)).setLabel("BRUT HT :");
	totals.put("TOTAL_REMISE", getMoneyTotalFormat (totalRemise)).setLabel("Total Remise HT :");
	totals.put("NET_HT", getMoneyTotalFormat (netHT)).setLabel("Total Net HT :");
	totals.put("TOTAL_TVA", getMoneyTotalFormat (totalTax)).setLabel("Total TVA :");
	totals.put("TIMBRE", getMoneyTotalFormat (timbre)).setLabel("Droit de Timbre :");
	totals.put("TOTAL_TTC", getMoneyTotalFormat (totalTTC)).setLabel("TOTAL TTC :");
	Attribute netAPayer = totals.put("NET_A_PAYER", getMoneyTotalFormat (this.netAPayer));
	netAPayer.setLabel("Net à payer :");
	netAPayer.setStyle("font-weight: bold;");

	
	return totals;
	}
	
	
	 /**
	  * Null or empty input is returned unchanged.
	  */
	 private static String uppercaseFirstCharacter(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
	 
	 /**
	  * Truncates toward zero, so a rate of 7.5 is shown as "7 %" and grouped separately from a
	  * rate of 7.
	  */
	 private static String formatTvaToString(double tva) {
	        return String.valueOf((int) tva) + " %";
	    }
	 
	 
	 /**
	  * The first page takes up to FIRST_PAGE_ROWS rows and each later page up to ROWS_PER_PAGE,
	  * numbered from 1. With 60 rows and 25/25: ceil(60/25) = 3 pages holding rows 0–24, 25–49 and
	  * 50–59. An empty list still gives one empty page.
	  */
	 public static List<ReportPage> generateReportPages(List<ArticleReport> articleReports, int FIRST_PAGE_ROWS, int ROWS_PER_PAGE) {
	        // Create a list to hold the report pages
	        List<ReportPage> reportPages = new ArrayList<>();

	    
	        int totalReports = articleReports.size();
	        int totalPages = (int) Math.ceil((double) totalReports / ROWS_PER_PAGE);

	        int startIndex = 0;
	        int endIndex = Math.min(FIRST_PAGE_ROWS, totalReports);
	        // Pages hold subList views backed by the list, not copies.
	        reportPages.add(new ReportPage(articleReports.subList(startIndex, endIndex), 1));
	        startIndex = endIndex;

	    
	        for (int page = 2; page <= totalPages; page++) {
	            endIndex = Math.min(startIndex + ROWS_PER_PAGE, totalReports);
	            List<ArticleReport> pageArticles = articleReports.subList(startIndex, endIndex);
	            reportPages.add(new ReportPage(pageArticles, page));
	            startIndex = endIndex;
	        }

	        return reportPages;
	}
	 /**
	  * Appends a row after construction and rebuilds the totals, the totals attributes and the
	  * pages. The pages must be rebuilt because the old subList views become unusable once the
	  * list changes; the new row gets no number.
	  */
	 public void addArticle( ArticleReport article) {
		 articles.add (article);
		 
		//calculate totals
			calculateTotals();
				
			createTotalsAttributes ();
			pages = generateReportPages(articles, 25, 25);
	 }
	
	/**
	 * A null or blank client name, address or phone number is returned as an empty string so the
	 * template prints nothing.
	 */
	public String getClientName() {
		return  clientName != null && !clientName.isBlank() ? clientName:"";
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public List<DesignCoupe> getDressings() {
		return dressings;
	}

	public void setDressings(List<DesignCoupe> dressings) {
		this.dressings = dressings;
	}

	
	

	public String getDateString() {
		return dateString;
	}

	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getAdresse() {
		return adresse != null && !adresse.isBlank() ? adresse:"";
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	


	public String getBoxMaterial() {
		return BoxMaterial;
	}

	


	public String getFacadeMaterial() {
		return facadeMaterial;
	}

	


	public String getDosMaterial() {
		return dosMaterial;
	}

	


	public String getClientPhonenumbers() {
		return clientPhonenumbers != null && !clientPhonenumbers.isBlank() ? clientPhonenumbers:"";
	}

	public void setClientPhonenumbers(String clientPhonenumbers) {
		this.clientPhonenumbers = clientPhonenumbers;
	}

	
	public String getCompanyMail() {
		return companyMail;
	}

	public void setCompanyMail(String companyMail) {
		this.companyMail = companyMail;
	}

	public String getCompanyWebSite() {
		return companyWebSite;
	}

	public void setCompanyWebSite(String companyWebSite) {
		this.companyWebSite = companyWebSite;
	}

	public String getTechnicienName() {
		return TechnicienName;
	}


	public void setTechnicienName(String technicienName) {
		TechnicienName = technicienName;
	}


	public String getTechnicienPhoneNumber() {
		return technicienPhoneNumber;
	}


	public void setTechnicienPhoneNumber(String technicienPhoneNumber) {
		this.technicienPhoneNumber = technicienPhoneNumber;
	}

	
	
	

	public String getProjectPlanNumber() {
		return projectPlanNumber;
	}


	public void setProjectPlanNumber(String projectPlanNumber) {
		this.projectPlanNumber = projectPlanNumber;
	}


	public String getProjectName() {
		return projectName;
	}


	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}


	public double getTotalProjectCost() {
		return totalProjectCost;
	}

	public String getsTotalProjectCost() {
		return sTotalProjectCost;
	}

	public AccessoireGroupCoupe getAccessoires() {
		return accessoires;
	}

	public AccessoireGroupCoupe getQuincailleries() {
		return Quincailleries;
	}

	
	
	
	public List<DressingProfileMaterialGroup> getProfileGroups() {
		return profileGroups;
	}

	/**
	 * True only when the report.accessoire preference (default true) is on and the merged
	 * accessory group counts more than zero.
	 */
	public boolean isshowAccessoire() {
		boolean isShowAccessoire = ReportingPreferences.getInstance().getProperty("report.accessoire", true);
		if (isShowAccessoire && accessoires.getTotalNumber()>0)
			return true;
		
		
		return false;
	}
	
	/**
	 * Same rule as the accessory flag, using the report.quicaillerie preference and the hardware
	 * group.
	 */
	public boolean isShowQuicaillerie() {

		boolean isShowQuicaillerie = ReportingPreferences.getInstance().getProperty("report.quicaillerie", true);
		if (isShowQuicaillerie && Quincailleries.getTotalNumber()>0)
			return true;
		
		return false;
	}
	
	
	public boolean isshowAccessoireAndQuicaillerie() {
		if (isshowAccessoire() || isShowQuicaillerie()) 
			return true;
		
		return false;
	}
	
	
	/**
	 * Profiles are shown only when accessories are shown, the report.profile preference is on and
	 * at least one profile group exists.
	 */
	public boolean isShowProfile() {
		 boolean isShowProfile = ReportingPreferences.getInstance().getProperty("report.profile", true);

		return isshowAccessoire() && isShowProfile && profileGroups.size() > 0;
	}

	public double getTotaldesignCost() {
		return this.totaldesignCost;
	}

	public String getStotalDesignCost() {
		return this.stotalDesignCost;
	}

	public double getTotalAccessoiresCost() {
		return this.totalAccessoiresCost;
	}

	public String getStotalAccessoiresCost() {
		return this.stotalAccessoiresCost;
	}

	public double getTotalQuincailleriesCost() {
		return this.totalQuincailleriesCost;
	}

	public String getStotalQuincailleriesCost() {
		return this.stotalQuincailleriesCost;
	}

	public List<ArticleReport> getArticles() {
		return articles;
	}
	public List<ReportPage> getPages() {
		return pages;
	}

	/**
	 * decimalMoneyFormat is used for row and group amounts; the totals block uses
	 * decimalMoneyTotalFormat.
	 */
	public String getMoneyFormat (double val) {
		return StaticUiObjects.decimalMoneyFormat.format(val);	
		
	}
	public String getMoneyTotalFormat (double val) {
		return StaticUiObjects.decimalMoneyTotalFormat.format(val);	
		
	}
	
	public String getPourcentFormat (double val) {
		
		return StaticUiObjects.decimalPOURCENTFormat.format(val);	
		
	}
	
	
	public double getBrutHT() {
		return this.brutHT;
	}


	public double getTotalRemise() {
		return this.totalRemise;
	}

	public double getTotalTax() {
		return this.totalTax;
	}

	public double getNetHT() {
		return this.netHT;
	}

	public double getTimbre() {
		return this.timbre;
	}

	public double getTotalTTC() {
		return this.totalTTC;
	}

	public List<BaseTaxable> getBaseTaxables() {
		return this.baseTaxables;
	}

	public double getNetAPayer() {
		return this.netAPayer;
	}
	
	/**
	 * Net to pay, stamp duty included, converted to words by PriceToTextConverter.
	 */
	public String getMontantEnLettre() {
		return  PriceToTextConverter.convertPriceToText(getNetAPayer(), true);
	}

	public String getCompanyAdresse() {
		return companyAdresse;
	}
	public String getCompanyName() {
		return companyName;
	}
	
	public List<DressingMaterialGroup> getMatgroups() {
		return matgroups;
	}
	
	
	public List<DressingChantGroup> getChantgroups() {
		return chantgroups;
	}

	public String getStotalMaterialCost() {
		return stotalMaterialCost;
	}

	public double getTotalMatrialCost() {
		return totalMatrialCost;
	}

	


	public double getTotalChantCost() {
		return totalChantCost;
	}

	public String getStotalChantCost() {
		return stotalChantCost;
	}

	/**
	 * Cutting total of materials, edge bands, accessories and hardware computed in init, separate
	 * from getTotalTTC.
	 */
	public double getTotalCost() {
		return totalCost;
	}

	public String getsTotalCost() {
		return sTotalCost;
	}

	
	
	

}
