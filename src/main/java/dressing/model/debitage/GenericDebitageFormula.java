/*
 * Builds the equation list and script variables for one child piece under its parent, then
 * evaluates the child's existence, solidity and opposite-side expressions. filldebitagesequations
 * drives the whole run on the shared logical engine: it empties both binding scopes, gathers
 * values from application parameters, the parent, private and public parameters, parent and child
 * properties and the child's model equations, then evaluates the boolean expressions. The engine
 * bindings are shared static state, so the fill steps must run in this order: conditional
 * equations are evaluated against whatever earlier steps bound. Results are stored in the child
 * under EXIST, SOLID_EXPRESSION and HAS_OPPOSITE.
 */
package dressing.model.debitage;

import dressing.config.persistence.ResourceManagers;
import dressing.model.DesignException;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Space3D;
import dressing.model.Space3DFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.eclipse.emf.common.util.EList;
import org.frs.debitage.engine.core.evalutor.Couple;
import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.Cavity;
import param.CondtionalEquation;
import param.ImportedParams;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPrivateParam;
import param.MechanicPublicParam;
import param.Parameters;
import param.Rainure;
import param.UsinageNode;
import param.UsinageTrou;

/**
 * Holds only static helpers; each one writes into the shared engine bindings and into the equation
 * list passed by the caller.
 */
public class GenericDebitageFormula extends DebitageFormulas {
	
	public GenericDebitageFormula() {
		
	}
	
	/**
	 * Fills equations for child and records EXIST, SOLID_EXPRESSION and, for drillings,
	 * HAS_OPPOSITE on it. A ScriptException from any evaluation in the main block sets EXIST to
	 * false and is rethrown as a DesignException. DesignExceptions from the helpers pass through
	 * unchanged. In every case the finally block empties both scopes.
	 */
	public static void filldebitagesequations(final DesignObject3D parent ,
			final DesignObject3D child , Object emf, List<MechanicPrivateParam> privateparams,
			List<MechanicPublicParam> publicparams, final ArrayList<Equation> equations) throws DesignException {
		
		// child is written to at the end, so it is checked first. parent may be null and only
		// skips the parent-based steps.
		if (child == null ) {
			throw new DesignException("Formule de debitage : child null");
		}
		
		// Both scopes are emptied, or fresh SimpleBindings installed when absent. This stops
		// variables bound for a previous piece from leaking into this one's expressions.
		Bindings globalBindings = GeomtericEngine.getLogicalEngine().getContext()
		.getBindings(ScriptContext.GLOBAL_SCOPE);
		Bindings engineBindings = GeomtericEngine.getLogicalEngine().getContext()
				.getBindings(ScriptContext.ENGINE_SCOPE);
		if (globalBindings != null) {
			globalBindings.clear();
		}else {
			GeomtericEngine.getLogicalEngine().setBindings(new SimpleBindings(), ScriptContext.GLOBAL_SCOPE);
		}
		if (engineBindings != null) {
			engineBindings.clear();
		}else {
			GeomtericEngine.getLogicalEngine().setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
		}
		
		try {
			// Only the FILL_USINAGE call is guarded by this unbraced if. The application
			// parameters go into the list before any other source.
			if (ResourceManagers.getIntance().getApplication().getParametersgroups() != null && ResourceManagers.getIntance().getApplication().getParametersgroups().getParameters() != null )
			FILL_USINAGE(ResourceManagers.getIntance().getApplication()
					.getParametersgroups().getParameters(), equations);
			// Parent values and private and public parameters are bound before the model equations
			// are read. This lets their when-expressions refer to them.
			fillequationsfromparent(parent, equations);
			fillequationsfromprivateparam(equations, privateparams);
			fillequationsfrompublicparam(equations, publicparams);
			// PARENT and CHILD are exposed as objects in both engines, not only the logical one.
			// The parent's properties follow, so scripts can use them by name.
			if (parent != null) {
				GeomtericEngine.getLogicalEngine().put("PARENT", parent);
				GeomtericEngine.getLogicalEngine().put("CHILD", child);
				GeomtericEngine.getEngine().put("PARENT", parent);
				GeomtericEngine.getEngine().put("CHILD", child);
				fillEnginefromProps(parent);
			}
			// Only free spaces contribute their own properties. They are bound after the parent's,
			// so a child key with the same name is put last.
			if (child != null && child instanceof Space3DFree) {
				fillEnginefromProps(child);
			}
			// Runs last among the fill steps, because conditional equations are evaluated against
			// every binding made above.
			fillequationsfromemfmodel(child, equations, emf);
			// With no existence expression the piece exists. Otherwise the expression must
			// evaluate to a Boolean for the cast to succeed.
			boolean res =true;
			String existExpression = getExistExpression(emf);
			if (existExpression  != null && !existExpression.isEmpty())
			   res = (boolean) GeomtericEngine.getLogicalEngine()
			.eval(existExpression);
			// Only model elements carry a solid expression. When it is null or empty, solidity
			// defaults to true.
			if (emf instanceof MechanicDesignElment) {
				MechanicDesignElment element = (MechanicDesignElment) emf;
				String solidExpression = element.getSolidExpression();
				if (solidExpression != null && !solidExpression.isEmpty() ) {
					 boolean solid = (boolean) GeomtericEngine.getLogicalEngine().eval(solidExpression);
					 child.put("SOLID_EXPRESSION", solid);						
				}else {
					child.put("SOLID_EXPRESSION", true);
				}
			}
			
			child.put("EXIST", res);
			
			// Has its own try so a failure evaluating the opposite-side expression only records
			// HAS_OPPOSITE as false instead of failing the piece. When the expression is empty,
			// HAS_OPPOSITE is not written at all.
			try {
				// Evaluate whether the drilling has an opposite side
					if (emf instanceof UsinageTrou) {
						UsinageTrou elment = (UsinageTrou) emf;
						String haveOppositeExpression = elment.getHaveOppositeExpression();
						if (haveOppositeExpression != null && !haveOppositeExpression.isEmpty() ) {
							boolean hasOpposite = (boolean) GeomtericEngine.getLogicalEngine().eval(haveOppositeExpression);
							child.put("HAS_OPPOSITE", hasOpposite);						
						}
					}
			
			}catch(Exception e) {
				e.printStackTrace();
				child.put("HAS_OPPOSITE", false);
			}
		
		} catch (ScriptException e) {
			e.printStackTrace();
			child.put("EXIST", false);
			throw new DesignException(" Existence expression cannot be evaluated " + child.get("EXIST_EXPRESSION").toString() );
		}finally {
			GeomtericEngine.getLogicalEngine().getContext()
					.getBindings(ScriptContext.GLOBAL_SCOPE).clear();
			GeomtericEngine.getLogicalEngine().getContext()
					.getBindings(ScriptContext.ENGINE_SCOPE).clear();

		}
	}

	/**
	 * Keys starting with "$" hold script source that is evaluated in both engines, so whatever it
	 * defines becomes callable. Every other entry is bound as a variable in the logical engine
	 * only, and its key must be a String for the cast to succeed. A failing script aborts with a
	 * DesignException naming the key.
	 */
	private static void fillEnginefromProps(final DesignObject3D parent)
			throws DesignException {
		// fill engine fonctions from parent properties
		Set<Map.Entry<Object, Object>> entrySet = parent.entrySet();
		for (Map.Entry<Object, Object> prop : entrySet) {
			if (prop.getKey().toString().startsWith("$")) {
				try {
					GeomtericEngine.getLogicalEngine().eval(parent.get(prop.getKey()).toString());
					GeomtericEngine.getEngine().eval(parent.get(prop.getKey()).toString());
				} catch (ScriptException e) {
					e.printStackTrace();
					throw new DesignException("La fonction " + prop.getKey().toString() + " cannot be evaluated");
				}
			} else {
				GeomtericEngine.getLogicalEngine().put((String) prop.getKey(), parent.get(prop.getKey()));
			}

		}
	}
	
	/**
	 * Returns the non-empty existence expression for elements, drillings, grooves and cavities,
	 * and null for an empty one. For a UsinageNode it returns the stored value as is, even null or
	 * empty. For any other type it returns null.
	 */
	public static String getExistExpression(Object emf) {
		if (emf instanceof MechanicDesignElment) {
			MechanicDesignElment elment = (MechanicDesignElment) emf;
			
			if (elment.getExistexpression() != null && !elment.getExistexpression().isEmpty()) {
				return elment.getExistexpression();
			}
		}else if (emf instanceof UsinageTrou) {
			UsinageTrou elment = (UsinageTrou) emf;
			
			if (elment.getExistexpression() != null && !elment.getExistexpression().isEmpty()) {
				return elment.getExistexpression();
			}
		}else if (emf instanceof Rainure) {
			Rainure elment = (Rainure) emf;
			
			if (elment.getExistexpression() != null && !elment.getExistexpression().isEmpty() ) {
				return elment.getExistexpression();
			}
		}else if (emf instanceof Cavity) {
			Cavity elment = (Cavity) emf;
			
			if (elment.getExistexpression() != null && !elment.getExistexpression().isEmpty() ) {
				return elment.getExistexpression();
			}
		}else if (emf instanceof UsinageNode) {

			return ((UsinageNode) emf).getExistexpression();
			
		}
		return null;
	}
	
	/**
	 * The child's own system equations for this model object are added first. They are followed by
	 * the equations declared on the model object, chosen by its type. Any other type contributes
	 * system equations only.
	 */
	private static void fillequationsfromemfmodel(final DesignObject3D child , final ArrayList<Equation> equations, Object emf) throws DesignException {
		// fill child default equations
		fillequationsfromchildequations(equations,child.getSystemEquation(emf));
		if (emf instanceof MechanicDesign) {
			// fill general Mechanic design equations
			fillequationsfromgenericequations(equations, ((MechanicDesign)emf).getEquation());
		}else if (emf instanceof MechanicDesignElment) {
			// fill elment equations
			fillequationsfromgenericequations(equations, ((MechanicDesignElment)emf).getEquation());
		}else if (emf instanceof UsinageTrou) {
			fillequationsfromgenericequations(equations, ((UsinageTrou)emf).getEquation());
		}
		else if (emf instanceof Rainure) {
			fillequationsfromgenericequations(equations, ((Rainure)emf).getEquation());
		}
		else if (emf instanceof Cavity) {
			fillequationsfromgenericequations(equations, ((Cavity)emf).getEquation());
		}
	}
	
	
	private static void fillequationsfromchildequations(final ArrayList<Equation> equations , final List<Couple> systemEquation) {
		if (systemEquation != null ) {
			for (Couple c : systemEquation) {
				if (c.getKey() != null && !c.getKey().isEmpty() && c.getExpr() != null && !c.getExpr().isEmpty() ) {
					String tempkey = c.getKey().replace("@", "");
					ADDOrUpdateEquation("@"+tempkey+"@", c.getExpr(), "manual", equations);
				}
			}
		}
	}
	
	/**
	 * For each equation, conditional branches are tried in order. The first whose when-expression
	 * evaluates to true supplies the expression, and null when-expressions are skipped. A true
	 * branch stops the search even when the key is empty and nothing is added. If no branch
	 * matches, the plain expression is used when both key and expression are non-empty. list must
	 * not be null.
	 */
	public static void fillequationsfromgenericequations(final ArrayList<Equation> equations , final List<param.Equation> list) throws DesignException {
		for (param.Equation eq : list) {
			boolean foundexpression = false;
			String tempkey = null;
			if (!eq.getCondtionalequation().isEmpty()) {
				for (CondtionalEquation cond : eq.getCondtionalequation()) {
					if (cond.getWhenexpression() != null ) {
						try {
							boolean res = (boolean) GeomtericEngine.getLogicalEngine().eval(cond.getWhenexpression());
							if (res) {
								if (eq.getKey() != null && !eq.getKey().isEmpty() ) {
									tempkey = "@" + eq.getKey().replace("@", "") + "@";
									ADDOrUpdateEquation(tempkey, cond.getExpression(), "manual", equations);
								}
								foundexpression =true;
								break;
							}
						} catch (ScriptException e) {
							e.printStackTrace();
							foundexpression =false;
							// One unevaluable condition aborts the remaining equations of this
							// call.
							throw new DesignException(" When expression cannot be evaluated " + cond.getWhenexpression() );
						}
						
					}
				}
			}
			
			if (!foundexpression) {
				if (eq.getKey() != null && !eq.getKey().isEmpty() && eq.getExpression() != null && !eq.getExpression().isEmpty() ) {
					tempkey = "@" + eq.getKey().replace("@", "") + "@";
					ADDOrUpdateEquation(tempkey, eq.getExpression(), "manual", equations);
				}
				
			}
		}
	}
	
	
	protected static void fillequationsfrompublicparam(final ArrayList<Equation> equations  , final List<MechanicPublicParam> publicparams) {
		for (MechanicPublicParam eq :publicparams) {
			if (eq.getKey() != null && !eq.getKey().isEmpty() ) {
				
				if (eq.getDefaultvalue() != null && !eq.getDefaultvalue().isEmpty()) {
					String tempkey = eq.getKey().replace("@", "");
					if (eq.getKey().contains("_") && !eq.getKey().contains(".")) {
						GeomtericEngine.getLogicalEngine().put(tempkey, eq.getDefaultvalue() );
						tempkey = tempkey.replace('_', '.');
					}else {
						GeomtericEngine.getLogicalEngine().put(tempkey.replace('.', '_'), eq.getDefaultvalue() );
					}
					
					ADDOrUpdateEquation("@" +tempkey + "@",eq.getDefaultvalue() ,"manual", equations);
				}else if (eq.getTypedef() != null && eq.getTypedefelement() != null) {
					String tempkey = eq.getKey().replace("@", "");
					tempkey = tempkey.replace('.', '_');
					GeomtericEngine.getLogicalEngine().put(tempkey, eq.getTypedefelement().getKey() );

				}
			}

			
		}
	}
	
	/**
	 * Same key mapping as the public parameters. A default containing "@" refers to other
	 * equations, so it is added as an equation but not bound as a script variable.
	 */
	protected static void fillequationsfromImportedParam(final ArrayList<Equation> equations  , final EList<ImportedParams> importedParams) {
		for (ImportedParams eq :importedParams) {
			if (eq.getKey() != null && !eq.getKey().isEmpty() ) {
				
				if (eq.getDefaultvalue() != null && !eq.getDefaultvalue().isEmpty()) {
					String tempkey = eq.getKey().replace("@", "");
					if (eq.getKey().contains("_") && !eq.getKey().contains(".")) {
						if (!eq.getDefaultvalue().contains("@"))
						GeomtericEngine.getLogicalEngine().put(tempkey, eq.getDefaultvalue() );
						tempkey = tempkey.replace('_', '.');
					}else {
						if (!eq.getDefaultvalue().contains("@"))
						GeomtericEngine.getLogicalEngine().put(tempkey.replace('.', '_'), eq.getDefaultvalue() );
					}
					
					ADDOrUpdateEquation("@" +tempkey + "@",eq.getDefaultvalue() ,"manual", equations);
				}else if (eq.getTypedef() != null && eq.getTypedefelement() != null) {
					String tempkey = eq.getKey().replace("@", "");
					tempkey = tempkey.replace('.', '_');
					GeomtericEngine.getLogicalEngine().put(tempkey, eq.getTypedefelement().getKey() );

				}
			}

			
		}
	}
	
	
	/**
	 * Same as the imported parameters, but reads the value field. Values containing "@" are added
	 * only as equations, and typed parameters without a value only bind the element key.
	 */
	protected static void fillequationsfromprivateparam(final ArrayList<Equation> equations  , final List<MechanicPrivateParam> privateparams) {
		for (MechanicPrivateParam eq :privateparams) {
			if (eq.getKey() != null && !eq.getKey().isEmpty()) {
				
				if (eq.getValue() != null && !eq.getValue().isEmpty()) {
					String tempkey = eq.getKey().replace("@", "");
					if (eq.getKey().contains("_") && !eq.getKey().contains(".")) {
						if (!eq.getValue().contains("@"))
						GeomtericEngine.getLogicalEngine().put(tempkey, eq.getValue() );
						tempkey = tempkey.replace('_', '.');
					}else {
						
						if (!eq.getValue().contains("@"))
						GeomtericEngine.getLogicalEngine().put(tempkey.replace('.', '_'), eq.getValue() );
					}
					
					ADDOrUpdateEquation("@" +tempkey + "@",eq.getValue() ,"manual", equations);
				}else if (eq.getTypedef() != null && eq.getTypedefelement() != null) {
					String tempkey = eq.getKey().replace("@", "");
					tempkey = tempkey.replace('.', '_');
					GeomtericEngine.getLogicalEngine().put(tempkey, eq.getTypedefelement().getKey() );

				}
			}
		}
	}
	
	protected static void fillequationsfromparent(final Object parent ,final ArrayList<Equation> equations) {
		// For a 3D space, base and back materials must be non-null, since their thicknesses are
		// read unguarded.
		if (parent != null && parent instanceof Space3D) {
			Space3D space3d = (Space3D) parent;
			ADDOrUpdateEquation("@Parent.l@","" + ((Space3D)parent).getLongeurext(),"manual", equations);
			ADDOrUpdateEquation("@Parent.h@","" +((Space3D)parent).getHauteurext(),"manual", equations);
			ADDOrUpdateEquation("@Parent.p@","" +((Space3D)parent).getProfondeurext(),"manual", equations);
			ADDOrUpdateEquation("@Parent.li@","" + ((Space3D)parent).getLongeurint(),"manual", equations);
			ADDOrUpdateEquation("@Parent.hi@","" +((Space3D)parent).getHauteurint(),"manual", equations);
			ADDOrUpdateEquation("@Parent.pi@","" +((Space3D)parent).getProfondeurint(),"manual", equations);
			ADDOrUpdateEquation("@Parent.posx@","" +((Space3D)parent).getXpos(),"manual", equations);
			ADDOrUpdateEquation("@Parent.posy@","" +((Space3D)parent).getYpos(),"manual", equations);
			ADDOrUpdateEquation("@Parent.posz@","" +((Space3D)parent).getZpos(),"manual", equations);
			ADDOrUpdateEquation("@Parent.epaisseurprincipale@","" +space3d.getBasematerial().getEpaisseur(),"manual", equations);
			ADDOrUpdateEquation("@Parent.epaisseursecondaire@","" +space3d.getBackmaterial().getEpaisseur(),"manual", equations);
			GeomtericEngine.getLogicalEngine().put("@Parent.l@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getLongeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.h@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getHauteurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.p@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getProfondeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.li@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getLongeurint());
			GeomtericEngine.getLogicalEngine().put("@Parent.hi@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getHauteurint());
			GeomtericEngine.getLogicalEngine().put("@Parent.pi@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getProfondeurint());
			GeomtericEngine.getLogicalEngine().put("@Parent.posx@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getXpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.posy@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getYpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.posz@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getZpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.epaisseurprincipale@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getBasematerial().getEpaisseur());
			GeomtericEngine.getLogicalEngine().put("@Parent.epaisseursecondaire@".replaceAll("@", "").replace('.', '_'), ((Space3D) parent).getBackmaterial().getEpaisseur());


		}
		
		
		// A flat piece has no separate interior, so li, pi and hi repeat the exterior sizes. Both
		// thicknesses come from its single material, or are 0.0 when it has none.
		if (parent != null && parent instanceof Piece2D ) {
			Piece2D piece2d = (Piece2D) parent;
			ADDOrUpdateEquation("@Parent.l@","" + (piece2d.getLongeurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.p@","" +(piece2d.getProfondeurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.h@","" +(piece2d.getHauteurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.li@","" + (piece2d.getLongeurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.pi@","" +(piece2d.getProfondeurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.hi@","" +(piece2d.getHauteurext() ),"manual", equations);
			ADDOrUpdateEquation("@Parent.epaisseursecondaire@","" +(piece2d.getMaterial() != null ? piece2d.getMaterial().getEpaisseur() : 0.0 ),"manual", equations);
			ADDOrUpdateEquation("@Parent.epaisseurprincipale@","" +(piece2d.getMaterial() != null ? piece2d.getMaterial().getEpaisseur() : 0.0 ),"manual", equations);
			ADDOrUpdateEquation("@Parent.posx@","" +((Piece2D)parent).getXpos(),"manual", equations);
			ADDOrUpdateEquation("@Parent.posy@","" +((Piece2D)parent).getYpos(),"manual", equations);
			ADDOrUpdateEquation("@Parent.posz@","" +((Piece2D)parent).getZpos(),"manual", equations);
			GeomtericEngine.getLogicalEngine().put("@Parent.l@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getLongeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.h@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getHauteurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.p@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getProfondeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.li@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getLongeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.hi@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getHauteurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.pi@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getProfondeurext());
			GeomtericEngine.getLogicalEngine().put("@Parent.posx@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getXpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.posy@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getYpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.posz@".replaceAll("@", "").replace('.', '_'), ((Piece2D) parent).getZpos());
			GeomtericEngine.getLogicalEngine().put("@Parent.epaisseurprincipale@".replaceAll("@", "").replace('.', '_'), (((Piece2D) parent).getMaterial() != null ? ((Piece2D) parent).getMaterial().getEpaisseur() : 0.0 ));
			GeomtericEngine.getLogicalEngine().put("@Parent.epaisseursecondaire@".replaceAll("@", "").replace('.', '_'), (((Piece2D) parent).getMaterial() != null ? ((Piece2D) parent).getMaterial().getEpaisseur() : 0.0 ));

		}
		
		// Exported parameters are added with their key wrapped in "@" and bound with every "@"
		// removed and dots turned into underscores.
		if (parent != null && parent instanceof DesignObject3D ) {
			DesignObject3D parentDesign = (DesignObject3D) parent;
			if (parentDesign.getExportedParams() != null && !parentDesign.getExportedParams().isEmpty()) {
				for (String key : parentDesign.getExportedParams().keySet()) {
					Double value = parentDesign.getExportedParams().get(key);
					ADDOrUpdateEquation("@" + key +"@","" + value ,"manual", equations);
					GeomtericEngine.getLogicalEngine().put(key.replaceAll("@", "").replace('.', '_'), value);
				}
			}
		}
	
	} 
	/**
	 * Adds each global parameter with its code used verbatim as the key, without "@" wrapping.
	 * Entries with a null code or value are skipped, and a null list adds nothing.
	 */
	protected static void FILL_USINAGE(EList<Parameters> eList,
			ArrayList<Equation> equations) {
		
		if (eList != null) {
			
			for (Parameters param : eList) {
				if (param != null && param.getCode() != null && param.getValue() != null )
				ADDOrUpdateEquation(param.getCode(), param.getValue(), "manual", equations);
			}
		
		}

	}
}
