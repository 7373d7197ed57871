/*
 * Works out which accessories and hardware items a cabinet gets, and how many of each. The public
 * entry walks the design and its sub-designs depth first. For each level it builds equations from
 * the element's outer dimensions and that design's public parameter defaults. An instance is kept
 * when its existence expression is true in the static logical engine, and its count comes from the
 * static geometric engine. Each evaluation overwrites the equations or bindings of these engines.
 * The results replace the lists of a Space3DFree and may also be appended to a caller's collector.
 */
package dressing.model;

import dressing.model.debitage.DebitageFormulas;
import dressing.model.stock.ModelAccessoire;
import dressing.model.stock.ModelQuincaillerie;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.AccessoireInstance;
import param.ArticleInstance;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.QuincaillerieInstance;

/**
 * Calcule les accessoires et quincailleries d'un caisson a partir de sa definition : existence et quantite de
 * chaque instance evaluees avec les parametres du design et les dimensions du caisson.
 */
public class AccessoiresAndQuicailleriesManger {

	/**
	 * Remplit les listes du caisson (Space3DFree) ; si collector n'est pas null, les accessoires y sont aussi ajoutes.
	 */
	public static void updateAccessoiresAndQuincailleries(DesignObject3D element, MechanicDesign design,
			List<ModelAccessoire> collector) throws DesignException, GeometricEngineException {
		if (element == null || design == null) {
			throw new DesignException("Accessoires : element ou design absent");
		}
		// Results go into fresh lists first, so the cabinet's lists are cleared only after
		// collection has finished without throwing.
		List<ModelAccessoire> accessoires = new ArrayList<>();
		List<ModelQuincaillerie> quincailleries = new ArrayList<>();
		collect(element, design, accessoires, quincailleries);
		if (element instanceof Space3DFree) {
			Space3DFree space = (Space3DFree) element;
			space.getAccessoires().clear();
			space.getAccessoires().addAll(accessoires);
			space.getQuincailleries().clear();
			space.getQuincailleries().addAll(quincailleries);
		}
		// The collector receives only accessories, never the hardware items.
		if (collector != null) {
			collector.addAll(accessoires);
		}
	}

	private static void collect(DesignObject3D element, MechanicDesign design, List<ModelAccessoire> accessoires,
			List<ModelQuincaillerie> quincailleries) throws DesignException, GeometricEngineException {
		// Equations are rebuilt for each design level, so a sub-design sees the element dimensions
		// plus its own parameter defaults, not those of its parent.
		ArrayList<Equation> equations = designEquations(element, design);
		if (design.getAccessoires() != null) {
			for (AccessoireInstance instance : design.getAccessoires().getAccessoires()) {
				if (instance.getAccessoire() == null || !exists(instance, equations)) {
					continue;
				}
				ModelAccessoire model = new ModelAccessoire(instance);
				model.setId(instance.getAccessoire().getModelId());
				model.setName(instance.getAccessoire().getName());
				model.setNumber(quantity(instance, equations));
				accessoires.add(model);
				if (instance.getAccessoire().getQuincailleries() != null) {
					for (QuincaillerieInstance q : instance.getAccessoire().getQuincailleries().getQuincailleries()) {
						if (q.getQuincaillerie() != null) {
							// Hardware attached to an accessory skips the existence test and
							// scales with the accessory: a fixed count of 4 on an accessory
							// counted 2 records 8 items, linked to that accessory model.
							quincailleries.add(quincaillerie(q, model, q.getNombreFix() * model.getNumber()));
						}
					}
				}
			}
		}
		if (design.getQuincailleries() != null) {
			for (QuincaillerieInstance q : design.getQuincailleries().getQuincailleries()) {
				if (q.getQuincaillerie() != null && exists(q, equations)) {
					// Design-level hardware has no parent accessory and gets its own evaluated
					// count.
					quincailleries.add(quincaillerie(q, null, quantity(q, equations)));
				}
			}
		}
		// Sub-designs are evaluated against the same element, so @this.l@, @this.h@ and @this.p@
		// stay the outer cabinet's dimensions.
		for (MechanicDesign sub : design.getMechanicdesign()) {
			collect(element, sub, accessoires, quincailleries);
		}
	}

	private static ModelQuincaillerie quincaillerie(QuincaillerieInstance q, ModelAccessoire parent, double number) {
		ModelQuincaillerie model = new ModelQuincaillerie(q, parent);
		model.setId(q.getQuincaillerie().getModelId());
		// An instance name overrides the catalog item's name.
		model.setName(q.getName() != null ? q.getName() : q.getQuincaillerie().getName());
		model.setNumber(number);
		return model;
	}

	/**
	 * Les equations des parametres du design et des dimensions du caisson (@this.l@, @this.h@, @this.p@).
	 */
	private static ArrayList<Equation> designEquations(DesignObject3D element, MechanicDesign design) {
		ArrayList<Equation> equations = new ArrayList<>();
		// Dimensions are written as literal expressions; for example, a length of 600.0 becomes
		// the text "600.0" under @this.l@.
		DebitageFormulas.ADDOrUpdateEquation("@this.l@", "" + element.getLongeurext(), "manual", equations);
		DebitageFormulas.ADDOrUpdateEquation("@this.h@", "" + element.getHauteurext(), "manual", equations);
		DebitageFormulas.ADDOrUpdateEquation("@this.p@", "" + element.getProfondeurext(), "manual", equations);
		if (design.getPublicparamgroup() != null) {
			for (MechanicPublicParam p : design.getPublicparamgroup().getMechanicpublicparam()) {
				if (p.getKey() != null && p.getDefaultvalue() != null && !p.getDefaultvalue().isEmpty()) {
					// A key such as global_h becomes @global.h@: any @ signs are stripped and
					// underscores turn into dots. Parameters with an empty or missing default
					// never reach the engines.
					DebitageFormulas.ADDOrUpdateEquation("@" + p.getKey().replace("@", "").replace('_', '.') + "@",
							p.getDefaultvalue(), "manual", equations);
				}
			}
		}
		return equations;
	}

	private static boolean exists(ArticleInstance instance, ArrayList<Equation> equations) throws DesignException {
		// A disabled instance never exists, whatever its expression says.
		if (instance.isDisabled()) {
			return false;
		}
		String expr = instance.getExistexpression();
		// With no expression, or a blank one, the instance always exists.
		if (expr == null || expr.trim().isEmpty()) {
			return true;
		}
		try {
			for (Equation eq : equations) {
				// Only equations without references are bound, under the reverse of the key form:
				// @this.l@ is bound as this_l, so existence expressions name variables with
				// underscores.
				if (eq.getReferences().isEmpty()) {
					GeomtericEngine.getLogicalEngine().put(eq.getKey().replace("@", "").replace('.', '_'),
							eq.getExpression());
				}
			}
			// Any result other than Boolean true, including null or a number, counts as absent.
			return Boolean.TRUE.equals(GeomtericEngine.getLogicalEngine().eval(expr));
		} catch (ScriptException e) {
			throw new DesignException("Existence de " + instance.getName() + " non evaluable : " + expr);
		}
	}

	private static double quantity(ArticleInstance instance, ArrayList<Equation> equations)
			throws GeometricEngineException {
		// Without a count expression, the fixed count is used as it is.
		if (instance.getNombre() == null || instance.getNombre().getExpression() == null
				|| instance.getNombre().getExpression().trim().isEmpty()) {
			return instance.getNombreFix();
		}
		// The caller's list is copied because it is reused for every instance of the design and
		// must not accumulate @nombre@ equations.
		ArrayList<Equation> all = new ArrayList<>(equations);
		Equation nombre = new Equation("@nombre@", instance.getNombre().getExpression(), "manual");
		all.add(nombre);
		// The shared engine still holds the previous instance's equations, so setEquations and
		// reset must come before resolveEquation.
		GeomtericEngine.getInstance().setEquations(all);
		GeomtericEngine.getInstance().reset();
		GeomtericEngine.getInstance().resolveEquation(nombre);
		// The count is rounded up: 2.3 gives 3, and 2.0 stays 2.
		return Math.ceil(nombre.getEvaluation(null));
	}
}
