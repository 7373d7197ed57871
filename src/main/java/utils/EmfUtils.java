/*
 * Static helpers over the EMF parameter model used for furniture designs. The main path is
 * transformPieceElementToMechanicDesign. It collects every parameter name that a piece element's
 * equations, existence conditions and machining nodes refer to, and resolves those names against
 * the parent design's public group first and then its private group, following referenced values
 * recursively. It copies the matches as imported parameters and, for doors and non-corner sides,
 * adds overflow parameters and rewrites the element's own equations. It then wraps the element in
 * a new child design that is appended to the parent. The remaining methods read typed parameters
 * from a DesignObject3D's definition, map typedef keys onto enums with defaults, and derive boxes
 * for shelf gaps, ovens, microwaves and fridges. The only shared state is the static key sets and
 * string constants.
 */
package utils;

import com.badlogic.gdx.math.Vector3;

import dressing.model.DesignObject3D;
import dressing.model.Intervale;
import dressing.model.Piece2D;
import dressing.model.types.CaissonType;
import dressing.model.types.GolaForm;
import dressing.model.types.Orientation;
import dressing.model.types.PoigneePosition;
import dressing.model.types.PoigneeType;
import dressing.model.types.PortType;
import dressing.model.types.PorteDirection;
import dressing.model.types.PositionReferenceType;

import geometry.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.util.EcoreUtil;

import param.Cavity;
import param.CondtionalEquation;
import param.Equation;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPrivateParam;
import param.MechanicPublicParam;
import param.ParamFactory;
import param.PieceType;
import param.PrivateParamGroup;
import param.PublicParamGroup;
import param.Rainure;
import param.UsinageNode;
import param.UsinageTrou;

public class EmfUtils {	
	
	/**
	 * Keys of parameters that are marked not changeable when copied into a piece design by
	 * addDependenciesToParams; the lookup compares against the trimmed key exactly, so "global.h"
	 * and "global_h" are not treated alike here.
	 */
	public static final HashSet<String> unchagableParams = new HashSet<String>(Arrays.asList("PORT_TYPE", "POIGNEE_POSITION", "POIGNEE_ORIENTATION", "PORTE_DIRECTION", "POIGNEE_TYPE", "gola_Type", "PORTE_MAXWIDTH", "global.p", "global.l", "global.h"));
	/**
	 * Keys whose parameters in the parent design's own public group are set not changeable at the
	 * start of transformPieceElementToMechanicDesign; each is looked up through findParamFlexible,
	 * so a parameter stored as "global_ep" is also matched.
	 */
	public static final HashSet<String> unchagableGloabalParams = new HashSet<>(Arrays.asList("global.ep", "global.epface", "global.epback", "DOS_TYPE", "CAISSON_TYPE", "POSITION_TYPE"));
	
	/**
	 * Keys of the six overflow parameters that addDebordementToFacade and addDebordementToCote
	 * create on a piece design.
	 */
	public static final String DebordementHaut_Key = "Debordement.haut";
	public static final String DebordementBas_Key = "Debordement.bas";
	public static final String DebordementArriere_Key = "Debordement.Arriere";
	public static final String DebordementAvant_Key = "Debordement.Avant";
	public static final String DebordementGauche_Key = "Debordement.gauche";
	public static final String DebordementDroite_Key = "Debordement.droite";
	
	public static final String DebordementHaut_Equation_Key = "@Debordement.haut@";
	public static final String DebordementBas_Equation_Key = "@Debordement.bas@";
	public static final String DebordementArriere_Equation_Key = "@Debordement.Arriere@";
	public static final String DebordementAvant_Equation_Key = "@Debordement.Avant@";
	public static final String DebordementGauche_Equation_Key = "@Debordement.gauche@";
	public static final String DebordementDroite_Equation_Key = "@Debordement.droite@";
	
	/**
	 * Labels shown to the user; createValuePublicParam uses them as both the name and the user
	 * label of the overflow parameters.
	 */
	public static final String DebordementHaut_Label = "Débordement haut";
	public static final String DebordementBas_Label = "Débordement bas";
	public static final String DebordementArriere_Label = "Débordement Arrière";
	public static final String DebordementAvant_Label = "Débordement Avant";
	public static final String DebordementGauche_Label = "Débordement gauche";
	public static final String DebordementDroite_Label = "Débordement droite";

	/**
	 * extract used variables from a given condition string
	 * ignores qualified function calls and their parameters
	 * @param condition the condition string
	 * @return a set of variable names used in the condition
	 */
	public static Set<String> extractVariables(String condition) {
	    Set<String> variables = new HashSet<>();
	    // Null or empty input gives an empty set, so callers can pass absent existence or
	    // when-expressions without checking.
	    if (condition == null || condition.isEmpty()) return variables;

	    // 1️⃣ Remove patterns like "name.function(...)"
	    // This will remove e.g. Math.max(0, 4.2) or anything with .function(...)
	    String cleaned = condition.replaceAll("\\b\\w+\\.\\w+\\s*\\([^\\)]*\\)", "");

	    // 2️⃣ Remove quoted strings
	    cleaned = cleaned.replaceAll("'[^']*'", "");

	    // 3️⃣ Extract standalone variable names
	    Pattern pattern = Pattern.compile("\\b[A-Za-z_]\\w*\\b");
	    Matcher matcher = pattern.matcher(cleaned);

	    // 4️⃣ Exclude keywords / constants / operators
	    Set<String> ignore = new HashSet<>(java.util.Arrays.asList(
	        "true", "false", "null", "if", "else", "&&", "==", "||", "<", ">", "<=", ">=", "!="
	    ));

	    // The set removes duplicates, so "a + a" gives {a}; the order of the names is not kept.
	    while (matcher.find()) {
	        String token = matcher.group();
	        if (!ignore.contains(token) && !token.matches("'[^']*'|\\d+(\\.\\d+)?")) {
	            variables.add(token);
	        }
	    }

	    return variables;
	}
	/**
	 * this method is used to extract the dependencies from an equation
	 * @param equation the equation string that contains the dependencies
	 * @return a set of strings that contains the dependencies
	 */
	public static Set<String> parseDependencies(String equation) {
        Set<String> dependencies = new HashSet<>();
        // Matches '@', word characters, one dot, word characters, '@'; the tokens keep their @
        // signs, e.g. "@global.h@ - 2*@global.ep@" gives {"@global.h@", "@global.ep@"}, while a
        // dotless "@x@" is not matched.
        String regex = "@\\w*\\.\\w*@";
        // The equation must be non-null, since Pattern.matcher throws NullPointerException on null
        // input.
        Matcher matcher = Pattern.compile(regex).matcher(equation);
        while (matcher.find()) {
            dependencies.add(equation.substring(matcher.start(), matcher.end()));
        }
        return dependencies;
    }
	

	/**
	 * this method is used to transform a piece element in a mechanic design
	 * that is added to the given design
	 * @param design the mechanic design
	 * @param element the piece element to transform
	 * @return true
	 */
	public static boolean transformPieceElementToMechanicDesign(MechanicDesign design,
			MechanicDesignElment element) {
		// The parent's groups are only searched and flagged; the two lists gather copies for the
		// new piece design.
		PublicParamGroup publicParamGroup = design.getPublicparamgroup();
		PrivateParamGroup privateParamGroup = design.getPrivateparamgroup();
		List<MechanicPublicParam> publicParams = new ArrayList<>();
		List<MechanicPrivateParam> privateParams = new ArrayList<>();
		Set<String> dependencies = new HashSet<>();

		// add the equations and define the dependencies
		List<Equation> pieceEquations = element.getEquation(); 
		// The set mixes bare identifiers from extractVariables with @-wrapped tokens from
		// parseDependencies; addDependenciesToParams strips the @ signs so both forms resolve the
		// same way.
		dependencies.addAll(extractVariables(element.getExistexpression()));
		
		addEquationsDependencies(dependencies, pieceEquations);
		for (UsinageNode node : element.getUsinagenode()) {
			addUsinageNodeDependencies(dependencies, node);
		}
		// mark the global params of the design as unchangeable
		for(String key : unchagableGloabalParams) {
			MechanicPublicParam param = findParamFlexible(publicParamGroup, key);
			if(param!=null)
				param.setChangeable(false);
		}
		// A fresh visited set per transformation makes each normalized name resolve at most once
		// and stops reference cycles between parameter values.
		addDependenciesToParams(publicParamGroup, privateParamGroup, publicParams, privateParams, dependencies, new HashSet<>());
		MechanicDesign pieceDesign = createPieceMechanicDesign(design, 
				element, 
				publicParams, 
				privateParams);
		// The method returns true whenever it does not throw.
		design.getMechanicdesign().add(pieceDesign);
		return true;
	}

	/**
	 * Builds the child design around the element: not deletable, public, of type PIECE2D, version
	 * "1.0", with both name and code taken from the element name.
	 */
	private static MechanicDesign createPieceMechanicDesign(MechanicDesign design, 
			MechanicDesignElment element, 
			List<MechanicPublicParam> publicParams, 
			List<MechanicPrivateParam> privateParams) {
		MechanicDesign pieceDesign = ParamFactory.eINSTANCE.createMechanicDesign();
		pieceDesign.setDeleteable(false);
        pieceDesign.setName(element.getName());
        pieceDesign.setCode(element.getName());
        pieceDesign.setPublic(true);
        pieceDesign.setType(PieceType.PIECE2D);
        pieceDesign.setVersion("1.0");
        pieceDesign.setMechanicelementgroup(ParamFactory.eINSTANCE.createMechanicElementGroup());
        MechanicDesignElment pieceElement = element;
        // The piece type selects the overflow rule: left and right doors get facade overflow,
        // while left and right sides get side overflow only when the parent's caisson type is not
        // one of the corner types.
        dressing.model.types.PieceType type = getPieceType(pieceElement);
        // A parent without CAISSON_TYPE yields "", which isElementCoin treats as not a corner.
        String caissonType = EmfUtils.getMechanicDesignCaissonType(design);
        if(type.equals(dressing.model.types.PieceType.PORTE_GAUCHE) || type.equals(dressing.model.types.PieceType.PORTE_DROITE)) {
        	// The overflow helpers append to publicParams and rewrite the element's equations in
        	// place, so they must run before the lists are copied into the new groups below.
        	addDebordementToFacade(publicParams, pieceElement);
        } else if(!EmfUtils.isElementCoin(caissonType) && (type.equals(dressing.model.types.PieceType.COTE_GAUCHE) || type.equals(dressing.model.types.PieceType.COTE_DROITE))) {
        	addDebordementToCote(publicParams, pieceElement);
        }
        
        pieceDesign.setPublicparamgroup(ParamFactory.eINSTANCE.createPublicParamGroup());
        pieceDesign.getPublicparamgroup().getMechanicpublicparam().addAll(publicParams);
        pieceDesign.setPrivateparamgroup(ParamFactory.eINSTANCE.createPrivateParamGroup());
        pieceDesign.getPrivateparamgroup().getMechanicprivateparam().addAll(privateParams);
        // The element passed in becomes the single element of the new design's element group.
        pieceDesign.getMechanicelementgroup().getMechanicdesignelment().add(pieceElement);
        pieceDesign.setPrincipalmaterial(design.getPrincipalmaterial());
        pieceDesign.setFacadeMaterial(design.getFacadeMaterial());
        pieceDesign.setSecondmaterial(design.getSecondmaterial());
        pieceDesign.setResultDelimeters(ParamFactory.eINSTANCE.createOuterDelimeterGroup());
		return pieceDesign;
	}

	/**
	 * Every door gets top and bottom overflow: this.h grows by bottom plus top and this.posy drops
	 * by bottom. For example, with global.h 700, bas 5 and haut 10, the height becomes 715 and the
	 * door starts 5 lower, so it sticks out 5 below and 10 above.
	 */
	public static void addDebordementToFacade(List<MechanicPublicParam> publicParams, MechanicDesignElment pieceElement) {
		MechanicPublicParam debordementHaut = createValuePublicParam(DebordementHaut_Label, DebordementHaut_Key, 0);
		publicParams.add(debordementHaut);
		MechanicPublicParam debordementBas = createValuePublicParam(DebordementBas_Label, DebordementBas_Key, 0);
		publicParams.add(debordementBas);
		MechanicPublicParam debordementGauche = createValuePublicParam(DebordementGauche_Label, DebordementGauche_Key, 0);
		MechanicPublicParam debordementDroite = createValuePublicParam(DebordementDroite_Label, DebordementDroite_Key, 0);
		dressing.model.types.PieceType type = getPieceType(pieceElement);
		// Keys are compared after strip(), so " this.h " still matches.
		for (Equation eq : pieceElement.getEquation()) {
			if(eq.getKey().strip().equals("this.h")) {
				// appendToAll extends both the main expression and every conditional expression of
				// the equation.
				String add = " + (" + DebordementBas_Equation_Key + ") + (" + DebordementHaut_Equation_Key + ")";
		        appendToAll(eq, add);
			}
			if(eq.getKey().strip().equals("this.posy")) {
				String add = " - (" + DebordementBas_Equation_Key + ")";
		        appendToAll(eq, add);
			}
			// A left door widens only by the right overflow and keeps its posx, so it extends to
			// the right.
			if(type.equals(dressing.model.types.PieceType.PORTE_GAUCHE)) {
				publicParams.add(debordementDroite);
				if(eq.getKey().strip().equals("this.l")) {
					String add = " + (" + DebordementDroite_Equation_Key + ")";
			        appendToExpression(eq, add);
			        for(CondtionalEquation cond : eq.getCondtionalequation()) {
			        	String exp = cond.getWhenexpression();
			        	// Branches whose when-expression, with spaces removed, contains
			        	// PORT_TYPE=='FRANCAISE2V' keep their width unchanged; the main expression
			        	// is always extended.
			        	if(!exp.replaceAll(" ", "").contains("PORT_TYPE==\'FRANCAISE2V\'")) {
				        	cond.setExpression(cond.getExpression() + add);
				        }
			        }
				}
			}else if(type.equals(dressing.model.types.PieceType.PORTE_DROITE)) {
				publicParams.add(debordementGauche);
				if(eq.getKey().strip().equals("this.l")) {
					String add = " + (" + DebordementGauche_Equation_Key + ")";
			        appendToExpression(eq, add);
			        for(CondtionalEquation cond : eq.getCondtionalequation()) {
			        	String exp = cond.getWhenexpression();
			        	if(!exp.replaceAll(" ", "").contains("PORT_TYPE==\'FRANCAISE2V\'")) {
				        	cond.setExpression(cond.getExpression() + add);
				        }
			        }
				}
				if(eq.getKey().strip().equals("this.posx")) {
					String add = " - (" + DebordementGauche_Equation_Key + ")";
					appendToExpression(eq, add);
					for(CondtionalEquation cond : eq.getCondtionalequation()) {
			        	String exp = cond.getWhenexpression();
			        	if(!exp.replaceAll(" ", "").contains("PORT_TYPE==\'FRANCAISE2V\'")) {
				        	cond.setExpression(cond.getExpression() + add);
				        }
			        }
				}
			}
		}
	}

	/**
	 * Sides get top and bottom overflow as doors do, plus depth: this.p grows by back plus front
	 * overflow and this.posz drops by the back overflow. With p 560 and arriere 10, the side
	 * becomes 570 deep and starts 10 further back.
	 */
	public static void addDebordementToCote(List<MechanicPublicParam> publicParams, MechanicDesignElment pieceElement) {
		MechanicPublicParam debordementHaut = createValuePublicParam(DebordementHaut_Label, DebordementHaut_Key, 0);
		publicParams.add(debordementHaut);
		MechanicPublicParam debordementBas = createValuePublicParam(DebordementBas_Label, DebordementBas_Key, 0);
		publicParams.add(debordementBas);
		MechanicPublicParam debordementAvant = createValuePublicParam(DebordementAvant_Label, DebordementAvant_Key, 0);
		// The front overflow is created with value 0 and cannot be changed by the user, so in
		// practice only the back overflow moves the depth.
		debordementAvant.setChangeable(false);
		publicParams.add(debordementAvant);
		MechanicPublicParam debordementArriere = createValuePublicParam(DebordementArriere_Label, DebordementArriere_Key, 0);
		publicParams.add(debordementArriere);
		for (Equation eq : pieceElement.getEquation()) {
			if(eq.getKey().strip().equals("this.h")) {
				String add = " + (" + DebordementBas_Equation_Key + ") + (" + DebordementHaut_Equation_Key + ")";
		        appendToAll(eq, add);
			}
			if(eq.getKey().strip().equals("this.posy")) {
				String add = " - (" + DebordementBas_Equation_Key + ")";
		        appendToAll(eq, add);
			}
			if(eq.getKey().strip().equals("this.p")) {
				String add = " + (" + DebordementArriere_Equation_Key + ") + (" + DebordementAvant_Equation_Key + ")";
				appendToAll(eq, add);
			}
			if(eq.getKey().strip().equals("this.posz")) {
				String add = " - (" + DebordementArriere_Equation_Key + ")";
				appendToAll(eq, add);
			}
		}
	}
	
	private static boolean hasConditionals(Equation eq) {
	    // A null list counts as having no conditionals, which lets appendToConditionalExpressions
	    // skip it without failing.
	    if (eq.getCondtionalequation() == null || eq.getCondtionalequation().isEmpty()) {
	        return false;
	    }else {
	    	return true;
	    }
	}

	/**
	 * Appends the given text to the main expression
	 */
	private static void appendToExpression(Equation eq, String addition) {
	    eq.setExpression(eq.getExpression() + addition);
	}

	/**
	 * Appends the given text to all conditional expressions
	 */
	private static void appendToConditionalExpressions(Equation eq, String addition) {
		if(hasConditionals(eq)) {
			for (CondtionalEquation cond : eq.getCondtionalequation()) {
		        cond.setExpression(cond.getExpression() + addition);
		    }
		}
	}

	/**
	 * Appends the given text to both main expression and all conditional expressions
	 */
	private static void appendToAll(Equation eq, String addition) {
	    appendToExpression(eq, addition);
	    appendToConditionalExpressions(eq, addition);
	}

	/**
	 * Creates a changeable parameter whose name and user label are both the given text; the
	 * default is written with String.valueOf(double), so 0 is stored as "0.0".
	 */
	public static MechanicPublicParam createValuePublicParam(String name, String key, double defaultValue) {
		MechanicPublicParam debordementBas = ParamFactory.eINSTANCE.createMechanicPublicParam();
        debordementBas.setChangeable(true);
        debordementBas.setUserlabel(name);
        debordementBas.setName(name);
        debordementBas.setDefaultvalue(String.valueOf(defaultValue));
        debordementBas.setKey(key);
		return debordementBas;
	}
	
	/**
	 * Resolution order: if the element has a "PieceType" typedef with a non-empty element key,
	 * that key is parsed; if the parse fails, the element name is parsed without a catch, so that
	 * failure reaches the caller. Without such a typedef, the name is parsed and GENERIC is kept
	 * when it is not a constant, e.g. name "PORTE_GAUCHE" gives PORTE_GAUCHE.
	 */
	private static dressing.model.types.PieceType getPieceType(MechanicDesignElment pieceElement) {
		// get the piece type from the piece element
		dressing.model.types.PieceType type = dressing.model.types.PieceType.GENERIC;
		if(pieceElement.getTypedef() != null && pieceElement.getTypedef().getKey().contentEquals("PieceType")
				&& pieceElement.getTypedefelement()!=null && pieceElement.getTypedefelement().getKey()!=null && !pieceElement.getTypedefelement().getKey().isEmpty()) {
			String typedefElment = pieceElement.getTypedefelement().getKey();
			try {
				type = dressing.model.types.PieceType.valueOf(typedefElment);
			}catch(Exception e) {
				type = dressing.model.types.PieceType.valueOf(pieceElement.getName());
			}
		}else {
			try {
				type = dressing.model.types.PieceType.valueOf(pieceElement.getName());
			}catch (Exception e) {
				// unknown name keeps the generic type
			}
		}
		return type;
	}
	
	/**
	 * Walks the node's existence condition, then each cavity, rainure and trou, merging the names
	 * they reference into the shared set.
	 */
	private static void addUsinageNodeDependencies(Set<String> dependencies, UsinageNode node) {
		dependencies.addAll(extractVariables(node.getExistexpression()));
		// add the cavity dependencies
		for (Cavity cavity : node.getCavities()) {
			dependencies.addAll(extractVariables(cavity.getExistexpression()));
			addEquationsDependencies(dependencies, cavity.getEquation());
		}
		// add the rainure dependencies
		for(Rainure rainure : node.getUsinageRainure()) {
			dependencies.addAll(extractVariables(rainure.getExistexpression()));
			addEquationsDependencies(dependencies, rainure.getEquation());
		}
		// add the trou dependencies
		for (UsinageTrou trou : node.getUsinagetrou()) {
			addTrouDependencies(dependencies, trou);
		}
	}

	/**
	 * Dimension and coordinate fields are scanned only for @-wrapped references and must be
	 * non-null, while the existence and opposite-side conditions are scanned for bare identifiers.
	 */
	private static void addTrouDependencies(Set<String> dependencies, UsinageTrou trou) {
		dependencies.addAll(extractVariables(trou.getExistexpression()));
		addEquationsDependencies(dependencies, trou.getEquation());
		dependencies.addAll(parseDependencies(trou.getDiameter()));
		dependencies.addAll(parseDependencies(trou.getOppositeDiameter()));
		dependencies.addAll(parseDependencies(trou.getProfondeur()));
		dependencies.addAll(parseDependencies(trou.getOppositeProfondeur()));
		dependencies.addAll(parseDependencies(trou.getX()));
		dependencies.addAll(parseDependencies(trou.getY()));
		dependencies.addAll(parseDependencies(trou.getZ()));
		dependencies.addAll(extractVariables(trou.getHaveOppositeExpression()));
	}
	
	private static void addDependenciesToParams(PublicParamGroup publicParamGroup, 
            PrivateParamGroup privateParamGroup, 
            List<MechanicPublicParam> publicParams, 
            List<MechanicPrivateParam> privateParams,
            Set<String> dependencies,
            Set<String> visited) {
			for(String var : dependencies) {
			String dependString = var.replace("@", "").trim();
			String normalized = normalizeName(dependString);
			// visited holds dot-normalized names, so "global.h" and "global_h" count as one; a
			// false return means the name was already handled, and this is also what stops cycles.
			if (!visited.add(normalized)) continue;
			MechanicPublicParam publicParam = findParamFlexible(publicParamGroup, dependString);
			if (publicParam != null) {
				// EcoreUtil.copy gives a detached copy, so the import and changeable flags set
				// below do not alter the parent's parameter.
				MechanicPublicParam copiedPublicParam = (MechanicPublicParam) EcoreUtil.copy(publicParam);
				copiedPublicParam.setImport(true);
				if(unchagableParams.contains(copiedPublicParam.getKey().trim()))
					copiedPublicParam.setChangeable(false);
				
				// A public copy is skipped only when an entry with exactly this name, compared
				// case-sensitively and with dots kept, is already in the list.
				if (publicParams.stream().noneMatch(p -> dependString.equals(p.getName()))) {
				    publicParams.add(copiedPublicParam);
				}
				String defaultValue = copiedPublicParam.getDefaultvalue();
				if (defaultValue != null && !defaultValue.isEmpty()) {
					Set<String> paramDependencies = parseDependencies(defaultValue);
					if (!paramDependencies.isEmpty()) {
						// The same visited set is passed down, so a name reached again through a
						// value is not processed twice.
						addDependenciesToParams(publicParamGroup, privateParamGroup, publicParams, privateParams, paramDependencies, visited);
					}
				}
			} else {
				MechanicPrivateParam privateParam = null;
				try {
					// The private lookup declares Exception; any failure is printed and treated as
					// not found.
					privateParam = findParamFlexible(privateParamGroup, dependString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (privateParam != null) {
					MechanicPrivateParam copiedPrivateParam = (MechanicPrivateParam) EcoreUtil.copy(privateParam);
					copiedPrivateParam.setImport(true);
					// Private duplicates are compared more loosely than public ones, ignoring case
					// and treating dots and underscores alike.
					if (privateParams.stream().noneMatch(p -> namesEqual(p.getName(), dependString))) {
					    privateParams.add(copiedPrivateParam);
					}
					String value = copiedPrivateParam.getValue();
					if (value != null && !value.isEmpty()) {
						Set<String> paramDependencies = parseDependencies(value);
						if (!paramDependencies.isEmpty()) {
							addDependenciesToParams(publicParamGroup, privateParamGroup, publicParams, privateParams, paramDependencies, visited);
						}
					}
				}
			}	  	
		}
	}
	/**
	 * Tries four spellings in turn: as given, with dots replaced by underscores, with underscores
	 * replaced by dots, and normalized (the same as the second). "global_ep" is thus also found as
	 * "global.ep", but every underscore is replaced, so "PORT_TYPE" is also tried as "PORT.TYPE".
	 * The name must be non-null.
	 */
	public static MechanicPublicParam findParamFlexible(PublicParamGroup group, String name) {
	    if (group == null) return null;
	    String normalized = normalizeName(name);
	    MechanicPublicParam p = group.getParam(name);
	    if (p == null) p = group.getParam(name.replace('.', '_'));
	    if (p == null) p = group.getParam(name.replace('_', '.'));
	    if (p == null) p = group.getParam(normalized);
	    return p;
	}
	
	public static MechanicPrivateParam findParamFlexible(PrivateParamGroup group, String name) throws Exception {
	    if (group == null) return null;
	    String normalized = normalizeName(name);
	    MechanicPrivateParam p = group.getParam(name);
	    if (p == null) p = group.getParam(name.replace('.', '_'));
	    if (p == null) p = group.getParam(name.replace('_', '.'));
	    if (p == null) p = group.getParam(normalized);
	    return p;
	}

	/**
	 * Null becomes "", so visited and namesEqual can handle absent names without a null check.
	 */
	private static String normalizeName(String name) {
	    return name == null ? "" : name.replace('.', '_');
	}

	private static boolean namesEqual(String n1, String n2) {
	    // Null names compare as "", and "Global.H" equals "global_h".
	    return normalizeName(n1).equalsIgnoreCase(normalizeName(n2));
	}
	
	/**
	 * True only for the four corner caisson types; null, empty and every other value give false.
	 */
	public static boolean isElementCoin(String caissonType) {
		if(caissonType==null || caissonType.isEmpty()) {
			return false;
		}else {
			switch (caissonType) {
			case "BAS_COINS_ANGLE":
				return true;
			case "HAUT_COINS_ANGLE":
				return true;
			case "BAS_COINS_L":
				return true;
			case "HAUT_COINS_L":
				return true;
			default:
				return false;
			}
		}
		
		
	}
	
	/**
	 * Main and conditional expressions are scanned for @-wrapped references, while
	 * when-expressions are scanned for bare identifiers, since conditions name parameters without
	 * @.
	 */
	private static void addEquationsDependencies(Set<String> dependencies, List<Equation> pieceEquations) {
        for(Equation eq : pieceEquations) {
			dependencies.addAll(parseDependencies(eq.getExpression()));
			for(CondtionalEquation condEquation : eq.getCondtionalequation()) {
				dependencies.addAll(parseDependencies(condEquation.getExpression()));
				dependencies.addAll(extractVariables(condEquation.getWhenexpression()));
			}
		}
    }
	
	/**
	 * Returns the fallback when the group is null, the parameter or its default is missing, or the
	 * default is not a number (e.g. "abc"); each case is logged to stderr and none of them throws.
	 * Double.parseDouble trims surrounding whitespace, so " 12 " gives 12.0.
	 */
	public static double safeParseParam(PublicParamGroup group, String key, double fallback) throws NumberFormatException {
	    try {
	        if (group == null) {
	            System.err.println("PublicParamGroup is null. Using fallback for: " + key);
	            return fallback;
	        }
	        MechanicPublicParam param = group.getParam(key);
	        
	        if (param == null || param.getDefaultvalue() == null) {
	            System.err.println("Param '" + key + "' is missing or null. Using fallback: " + fallback);
	            return fallback;
	        }

	        return Double.parseDouble(param.getDefaultvalue());

	    } catch (NumberFormatException ex) {
	        System.err.println("Invalid number format for param '" + key + "': " + ex.getMessage() + ". Using fallback: " + fallback);
	        return fallback;
	    }
	}
	
	public static double safeParseParam(DesignObject3D design, String key, double fallback) throws NumberFormatException {
	    // The design and its definition must be non-null; this call is outside the protective try.
	    return safeParseParam(design.getMechanicDesignDefinition().getPublicparamgroup(), key, fallback);
	}

	/**
	 * A public parameter wins even when its default is null, in which case null is returned
	 * without trying the private group; any exception also yields null.
	 */
	public static String resolveParam(DesignObject3D design, String key) {
	    String value = null;
	    try {
	        // First try public parameters
	        MechanicPublicParam publicParam = design.getMechanicDesignDefinition().getPublicParam(key);
	        if (publicParam != null) {
	            value = publicParam.getDefaultvalue();
	        } else {
	            // Fallback: try private parameters
	            MechanicPrivateParam privateParam = design.getMechanicDesignDefinition().getPrivateParam(key);
	            if (privateParam != null) {
	                value = privateParam.getValue();
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        value = null;
	    }
	    return value;
	}
	
	public static MechanicPublicParam getElementPositionType(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("POSITION_TYPE");
	}
	
	/**
	 * A missing parameter or an unknown key gives MONO_CAISSON; null is returned only when
	 * something throws, such as a null typedef element, or a null key, which makes the string
	 * switch throw.
	 */
	public static CaissonType getPositionType(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPositionType(design);
			if (param == null) return CaissonType.MONO_CAISSON;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "MONO":
				return CaissonType.MONO_CAISSON;
			case "DROITE":
				return CaissonType.EXTREME_DROITE;
			case "GAUCHE":
				return CaissonType.EXTREME_GAUCHE;
			case "MILIEU":
				return CaissonType.MILIEU;
			default:
				return CaissonType.MONO_CAISSON;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static MechanicPublicParam getElementPorteDirection(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("PORTE_DIRECTION");
	}
	
	/**
	 * Same pattern as getPositionType: LEFT when the parameter is missing or the key is unknown,
	 * and null only on an exception.
	 */
	public static PorteDirection getPorteDirection(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPorteDirection(design);
			if (param == null) return PorteDirection.LEFT;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "LEFT":
				return PorteDirection.LEFT;
			case "RIGHT":
				return PorteDirection.RIGHT;
			default:
				return PorteDirection.LEFT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static MechanicPublicParam getElementPoigneeType(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("POIGNEE_TYPE");
	}
	
	/**
	 * Same pattern: AVEC_POIGNEE when missing or unknown, and null only on an exception.
	 */
	public static PoigneeType getPoigneeType(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPoigneeType(design);
			if (param == null) return PoigneeType.AVEC_POIGNEE;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "AVEC_POIGNEE":
				return PoigneeType.AVEC_POIGNEE;
			case "SANS_POIGNEE":
				return PoigneeType.SANS_POIGNEE;
			default:
				return PoigneeType.AVEC_POIGNEE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static MechanicPublicParam getElementPorteType(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("PORT_TYPE");
	}
	
	/**
	 * Same pattern over the seven door kinds: FRANCAISE when missing or unknown, and null only on
	 * an exception.
	 */
	public static PortType getPorteType(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPorteType(design);
			if (param == null) return PortType.FRANCAISE;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "BASCULANT":
				return PortType.BASCULANT;
			case "BASCULANT2H":
				return PortType.BASCULANT2H;
			case "FRANCAISE":
				return PortType.FRANCAISE;
			case "FRANCAISE2H":
				return PortType.FRANCAISE2H;
			case "FRANCAISE2V":
				return PortType.FRANCAISE2V;
			case "COLISSANT":
				return PortType.COLISSANT;
			case "BASCULANT2H2P":
				return PortType.BASCULANT2H2P;
			default:
				return PortType.FRANCAISE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static MechanicPublicParam getElementPoigneePosition(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("POIGNEE_POSITION");
	}
	
	/**
	 * Same pattern over the nine handle positions: TOP_LEFT when missing or unknown, and null only
	 * on an exception.
	 */
	public static PoigneePosition getPoigneePosition(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPoigneePosition(design);
			if (param == null) return PoigneePosition.TOP_LEFT;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "TOP_LEFT":
				return PoigneePosition.TOP_LEFT;
			case "TOP_RIGHT":
				return PoigneePosition.TOP_RIGHT;
			case "BOTTOM_LEFT":
				return PoigneePosition.BOTTOM_LEFT;
			case "BOTTOM_RIGHT":
				return PoigneePosition.BOTTOM_RIGHT;
			case "CENTER":
				return PoigneePosition.CENTER;
			case "TOP_MIDDLE":
				return PoigneePosition.TOP_MIDDLE;
			case "BOTTOM_MIDDLE":
				return PoigneePosition.BOTTOM_MIDDLE;
			case "LEFT_MIDDLE":
				return PoigneePosition.LEFT_MIDDLE;
			case "RIGHT_MIDDLE":
				return PoigneePosition.RIGHT_MIDDLE;
			default:
				return PoigneePosition.TOP_LEFT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes the enum's name as the typedef key of POIGNEE_POSITION; a null position makes the
	 * switch throw, which is caught and reported as false.
	 */
	public static boolean setPoigneePosition(DesignObject3D design, PoigneePosition position) {
		try {
			String pos = "TOP_RIGHT";
			switch(position) {
			case BOTTOM_LEFT:
				pos = "BOTTOM_LEFT";
				break;
			case BOTTOM_MIDDLE:
				pos = "BOTTOM_MIDDLE";
				break;
			case BOTTOM_RIGHT:
				pos = "BOTTOM_RIGHT";
				break;
			case CENTER:
				pos = "CENTER";
				break;
			case LEFT_MIDDLE:
				pos = "LEFT_MIDDLE";
				break;
			case RIGHT_MIDDLE:
				pos = "RIGHT_MIDDLE";
				break;
			case TOP_LEFT:
				pos = "TOP_LEFT";
				break;
			case TOP_MIDDLE:
				pos = "TOP_MIDDLE";
				break;
			case TOP_RIGHT:
				pos = "TOP_RIGHT";
				break;
			default:
				break;
			}
			design.getMechanicDesignDefinition().getPublicparamgroup().setParamType("POIGNEE_POSITION", pos);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static MechanicPublicParam getElementPoigneeOrientation(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("POIGNEE_ORIENTATION");
	}
	
	/**
	 * Same pattern: HORIZONTAL when missing or unknown, and null only on an exception.
	 */
	public static Orientation getPoigneeOrientation(DesignObject3D design) {
		try {
			MechanicPublicParam param = getElementPoigneeOrientation(design);
			if (param == null) return Orientation.HORIZONTAL;
			String type = param.getTypedefelement().getKey();
			switch(type) {
			case "HORIZONTAL":
				return Orientation.HORIZONTAL;
			case "VERTICAL":
				return Orientation.VERTICAL;
			default:
				return Orientation.HORIZONTAL;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes "HORIZONTAL" or "VERTICAL" into POIGNEE_ORIENTATION; a null orientation throws in the
	 * switch and returns false.
	 */
	public static boolean setPoigneeOrientation(DesignObject3D design, Orientation position) {
		try {
			String pos = "HORIZONTAL";
			switch(position) {
			case HORIZONTAL:
				pos = "HORIZONTAL";
				break;
			case VERTICAL:
				pos = "VERTICAL";
				break;
			default:
				pos = "HORIZONTAL";
				break;
			}
			design.getMechanicDesignDefinition().getPublicparamgroup().setParamType("POIGNEE_ORIENTATION", pos);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * No fallback here: a missing global.l throws NullPointerException and a non-numeric value
	 * throws NumberFormatException to the caller; getDesignHauteur and getDesignProfondeur behave
	 * the same way.
	 */
	public static double getDesignLongeur(DesignObject3D design) throws Exception {
		MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("global.l");
		String value = param.getDefaultvalue();
		return Double.valueOf(value);
	}
	
	public static double getDesignHauteur(DesignObject3D design) throws Exception {
		MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("global.h");
		String value = param.getDefaultvalue();
		return Double.valueOf(value);
	}
	
	public static double getDesignMaxPorteLongeur(DesignObject3D design) {
		// 600 is used when PORTE_MAXWIDTH is absent; an unparsable value is printed and also
		// leaves 600.
		double longeur = 600.0;
		try {
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("PORTE_MAXWIDTH");
			if(param!=null) {
				String value = param.getDefaultvalue();
				longeur = Double.valueOf(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longeur;
	}
	
	public static double getDesignProfondeur(DesignObject3D design) throws Exception {
		MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("global.p");
		String value = param.getDefaultvalue();
		return Double.valueOf(value);
	}
	
	public static boolean isDesignContainsParam(DesignObject3D design, String key) {
		return design.getMechanicDesignDefinition().isContainPublicParam(key);
	}
	
	// check if the design contains a socle
	public static boolean getDesignContainSocle(DesignObject3D design) {
	    String value ="";
		try {
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("contains_socle");
			// Boolean.valueOf is true only for "true", ignoring case; a missing parameter or
			// typedef is swallowed silently and gives false.
			value = param.getTypedefelement().getKey();
			return Boolean.valueOf(value);
		} catch (Exception e) {
		}
		return false;
	}		
	
	// get the global altitude of the element to have the position of the socle
	public static float getDesignAltitude(DesignObject3D design) {
		float altitude = 0;
		String value = null;
		try {
			
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("element.positionY");
			value = param.getDefaultvalue();
			// A missing parameter or a non-numeric default is swallowed silently, leaving altitude
			// 0.
			altitude = (float) (value!=null? Float.valueOf(value) : 0.f);
			
		} catch (Exception e) {
		}
		return altitude;
	}
	
	public static PositionReferenceType getDesignAltitudeReference(DesignObject3D design) {
		PositionReferenceType reference = PositionReferenceType.BAS;
		String value = "";
		
		try {
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("element_YReference");
			value = param.getTypedefelement().getKey(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// "TOP" in any case gives HAUT; everything else gives BAS, including a missing parameter,
		// whose exception is printed while value stays "".
		if(value!=null && value.toUpperCase().contentEquals("TOP")) {
			reference = PositionReferenceType.HAUT;
		}else {
			reference = PositionReferenceType.BAS;
		}
		return reference;
	}
	
	/**
	 * Returns "" when CAISSON_TYPE or its typedef element is absent, never null.
	 */
	public static String getDesignCaissonType(DesignObject3D design) {
		String value = "";
		try {
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("CAISSON_TYPE");
			if(param!=null && param.getTypedefelement()!=null)
				value = param.getTypedefelement().getKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static String getMechanicDesignCaissonType(MechanicDesign design) {
		String value = "";
		try {
			// Unlike getDesignCaissonType, a missing parameter here throws inside the try; it is
			// printed and "" is returned.
			MechanicPublicParam param = design.getPublicParam("CAISSON_TYPE");
			value = param.getTypedefelement().getKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static int getNbTiroir(DesignObject3D design) {
		String value = null;
		try {
			MechanicPublicParam param = design.getMechanicDesignDefinition().getPublicParam("NB_TIROIR");
			value = param.getDefaultvalue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gives -1 when NB_TIROIR is missing; the parse sits outside the try, so a non-integer
		// default such as "2.0" throws NumberFormatException to the caller.
		return value!=null? Integer.valueOf(value) : -1;
	}
	public static MechanicPublicParam getElementNombrEtagere(DesignObject3D design) throws Exception {
		return design.getMechanicDesignDefinition().getPublicParam("ETAGERE_COUNT");
	}
	
	public static boolean isFausseFacade(DesignObject3D design) {
		// Exact, case-sensitive match on the caisson type, which is "" when missing.
		return EmfUtils.getDesignCaissonType(design).contentEquals("FAUSSE_FACADE");
	}
	
	/**
	 * Finds the open gaps between shelves. Shelves are sorted by center height, and each pair of
	 * neighbours bounds a gap; a gap is kept as a box unless some facade overlaps it by more than
	 * twice the lower shelf's thickness. With two shelves or fewer, the list is empty.
	 */
	public static List<Box> getArrangmentSpaces(DesignObject3D design) {
		List<Box> boxes = new ArrayList<>();
		List<Piece2D> fixedShelfs = design.getListPieces().stream().filter(p -> p.getPiecetype().isShelf()).toList();
		if (fixedShelfs.size() > 2) {
			// The list is copied because Stream.toList returns an unmodifiable list that cannot be
			// sorted.
			fixedShelfs = new ArrayList<>(fixedShelfs);
			// The difference is cast to int, so centers less than 1 apart compare as equal.
			fixedShelfs.sort((p1, p2) -> (int)(p1.getCenter().y - p2.getCenter().y));
			List<Piece2D> facades = design.getListPieces().stream().filter(p -> p.getPiecetype().isFacade()).toList();
			for(int i =0; i < fixedShelfs.size()-1; i++) {
				Piece2D current = fixedShelfs.get(i);
				Piece2D next = fixedShelfs.get(i+1);
				float yMin = current.getCenter().y;
				float yMax = next.getCenter().y;
				boolean isCached = false;
				for(Piece2D facade : facades) {
					float center = facade.getCenter().y;
					float facadeYmin = facade.getPosition().y;
					float facadeYmax = facade.getPosition().y + facade.getSize().y;
					Intervale facadeInterval = new Intervale(facadeYmin, true, facadeYmax, true);
					Intervale shelfInterval = new Intervale(yMin, true, yMax, true);
					Intervale intersection = facadeInterval.getintersection(shelfInterval);
					// Example: shelves centered at 18, 700 and 1400 with thickness 18. A facade
					// from 0 to 720 overlaps the first gap by 682, more than 36, which hides it;
					// it overlaps the second gap by 20, which leaves it open, so one box results.
					if(intersection != null && (intersection.getlong() > (current.getSize().y*2))) {
							isCached = true;
							break;
					}
				}
				if(!isCached) {
					// cpy() keeps the shelf's own center unchanged while computing the midpoint,
					// e.g. 700 and 1400 give y 1050.
					Vector3 postion = current.getCenter().cpy().add(next.getCenter()).scl(0.5f);
					Vector3 size = current.getSize().add(30, 0, 0);
					// The box is the shelf width plus 30 wide, as tall as the distance between the
					// two centers, and the full exterior depth deep, centered at half that depth.
					size.y = yMax - yMin;
					size.z = (float) design.getProfondeurext();
					postion.z = (float) (design.getProfondeurext()/ 2.0);
					boxes.add(new Box(postion, size));
				}
			}
			return boxes;
		} else {
			return boxes;
		}
	}
	
	/**
	 * Oven column types return the tallest shelf gap; BAS_FOUR returns a box of the whole design,
	 * centered at position plus half the size; every other type, or any exception, gives null.
	 */
	public static Box getOvenSpace(DesignObject3D design) {
		try {
			String caissonType = EmfUtils.getDesignCaissonType(design);
			if (caissonType == null || caissonType.isEmpty()) return null;
			if(caissonType.contentEquals("COLONNE_FOUR")  || caissonType.contentEquals("COLONNE_FOUR_MICROONDE") ) {
				List<Box> boxes = getArrangmentSpaces(design);
				if(!boxes.isEmpty()) {
					// Rounding the height difference sorts the boxes tallest first.
					boxes.sort((b1,b2) -> Math.round(b2.getDimensions().y - b1.getDimensions().y));
					return boxes.get(0);
				}else {
					return null;
				}
			}else if(caissonType.contentEquals("BAS_FOUR")) {
				return new Box(design.getPosition().add(design.getSize().scl(0.5f)), design.getSize());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the second-tallest gap when there are at least two and the only gap otherwise; e.g.
	 * heights 700, 450 and 300 give 450.
	 */
	public static Box getMicrowaveSpace(DesignObject3D design) {
		try {
			String caissonType = EmfUtils.getDesignCaissonType(design);
			if (caissonType == null || caissonType.isEmpty()) return null;
			if(caissonType.contentEquals("COLONNE_FOUR_MICROONDE") || caissonType.contentEquals("COLONNE_MICROONDE"))  {
				List<Box> boxes = getArrangmentSpaces(design);
				if(boxes.isEmpty())
					return null;
				boxes.sort((b1,b2) -> Math.round(b2.getDimensions().y - b1.getDimensions().y));
				int index = Math.min(1, boxes.size() - 1);
				return boxes.get(index);
			}else {
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike its neighbours this is an instance method. It is only for COLONNE_FRIGO, and it needs
	 * the private separator.position; a missing parameter or a bad number is caught and gives
	 * null.
	 */
	public Vector3 getFrigoPosition(DesignObject3D design) {
		try {
			String caissonType = EmfUtils.getDesignCaissonType(design);
			if (caissonType == null || caissonType.isEmpty()) return null;
			if(caissonType.contentEquals("COLONNE_FRIGO"))  {
				MechanicPrivateParam paramsep1Position = design.getMechanicDesignDefinition().getPrivateParam("separator.position");
				String valueSep1Position = paramsep1Position.getValue();
				float sep1Position = (float) Float.valueOf(valueSep1Position);
				// Each coordinate is half of a dimension divided by 1000: longeurext 600,
				// separator 1200 and depth 560 give x 0.3, y (1200 + 0.009) / 2000 ≈ 0.6, and z
				// 0.28 + 0.026 = 0.306.
				float x = (float) (design.getLongeurext()/2000.) ;
				float y = (sep1Position + 0.009f)/2000.f;
				float z = (float) design.getProfondeurext()/2000.f + 26.f/1000.f;
				return new Vector3(x, y, z);
			}else {
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same preconditions as getFrigoPosition, and null in the same cases.
	 */
	public Vector3 getFrigoDimention(DesignObject3D design) {
		try {
			String caissonType = EmfUtils.getDesignCaissonType(design);
			if (caissonType == null || caissonType.isEmpty()) return null;
			if(caissonType.contentEquals("COLONNE_FRIGO"))  {
				MechanicPrivateParam paramsep1Position = design.getMechanicDesignDefinition().getPrivateParam("separator.position");
				String valueSep1Position = paramsep1Position.getValue();
				float sep1Position = (float) Float.valueOf(valueSep1Position);
				// With longeurext 600, separator 1200 and depth 560, the result is 0.636, 1.2 -
				// 0.027 = 1.173, and 0.612.
				float x = (float) (design.getLongeurext()/1000.) + 36/1000.f;
				float y = sep1Position/1000.f - 27/1000.f;
				float z = (float) design.getProfondeurext()/1000.f + 52/1000.f;
				return new Vector3(x, y, z);
			}else {
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the GOLA_FORM typedef key when it is non-empty, otherwise "GOLA_L"; a key that is not a
	 * GolaForm constant also falls back to GOLA_L, so null is never returned.
	 */
	public static GolaForm getGolaForm(DesignObject3D gola) {
		String fromGola = "GOLA_L";
		try {
			MechanicPublicParam golaForm = gola.getMechanicDesignDefinition().getPublicParam("GOLA_FORM");
			if(golaForm!=null && golaForm.getTypedefelement()!=null && golaForm.getTypedefelement().getKey()!=null && !golaForm.getTypedefelement().getKey().isEmpty()) {
				fromGola = golaForm.getTypedefelement().getKey();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return GolaForm.valueOf(fromGola);
		}catch (Exception e) {
			return GolaForm.GOLA_L;
		}
		
	}
}
