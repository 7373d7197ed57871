package dressing.model.debitage;

import dressing.model.DesignException;
import dressing.model.DesignObject3D;

import java.util.ArrayList;
import java.util.List;

import org.frs.debitage.engine.core.evalutor.Equation;

import param.MechanicPrivateParam;
import param.MechanicPublicParam;

/**
 * Prepare le debitage d'un objet : ses equations et ses proprietes d'existence.
 */
public class GenericDebitage {

	/**
	 * Remplit les equations de l'objet (parametres, parent, definition) et pose EXIST sur l'objet.
	 */
	public static void createupdateDebitage(DesignObject3D parent, DesignObject3D child,
			List<MechanicPrivateParam> privateparams, List<MechanicPublicParam> publicparams, Object emf,
			ArrayList<Equation> equations) throws DesignException {
		GenericDebitageFormula.filldebitagesequations(parent, child, emf,
				privateparams != null ? privateparams : new ArrayList<>(),
				publicparams != null ? publicparams : new ArrayList<>(), equations);
	}
}
