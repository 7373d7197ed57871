/*
 * Checks that GeomtericEngine resolves equations whose expressions refer to other keys written
 * between @ signs, whatever order the keys are declared in. It recomputes after reset once an
 * expression changes, and throws GeometricEngineException for a cycle, an unknown key or a
 * non-numeric result. The engine is a singleton, so every test installs its own list and resets it
 * first.
 */
package org.frs.debitage.engine.core.evalutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeomtericEngineTest {

	/**
	 * Arguments alternate between key and expression. The reset clears anything left by an earlier
	 * test.
	 */
	private static List<Equation> equations(String... keyExpr) {
		List<Equation> list = new ArrayList<>();
		for (int i = 0; i < keyExpr.length; i += 2) {
			list.add(new Equation(keyExpr[i], keyExpr[i + 1], "manual"));
		}
		GeomtericEngine.getInstance().setEquations(list);
		GeomtericEngine.getInstance().reset();
		return list;
	}

	@Test
	void resolvesReferencesDeclaredLaterAndRecomputesAfterReset() throws Exception {
		List<Equation> list = equations("@this.l@", "@global.l@ - 2*@global.ep@", "@global.l@", "Math.max(@a.b@, 600)",
				"@a.b@", "450", "@global.ep@", "18");
		Equation l = Equation.FIND_EQUATION("@this.l@", list);
		GeomtericEngine.getInstance().resolveEquation(l);
		// a.b is 450, so global.l = max(450, 600) = 600 and this.l = 600 - 2 × 18 = 564.
		assertEquals(564.0, l.getEvaluation(null));

		Equation.FIND_EQUATION("@a.b@", list).setExpression("800");
		// After a.b becomes 800, reset comes before resolving again; global.l = 800 and this.l =
		// 800 - 36 = 764.
		GeomtericEngine.getInstance().reset();
		GeomtericEngine.getInstance().resolveEquation(l);
		assertEquals(764.0, l.getEvaluation(null));
	}

	@Test
	void cyclicEquationsAreRefused() {
		// this.l needs this.h, which needs this.p, which needs this.l again. The message must name
		// the cycle with the word "cyclique".
		List<Equation> list = equations("@this.l@", "@this.h@ + 1", "@this.h@", "@this.p@ * 2", "@this.p@",
				"@this.l@");
		GeometricEngineException e = assertThrows(GeometricEngineException.class,
				() -> GeomtericEngine.getInstance().resolveEquation(Equation.FIND_EQUATION("@this.l@", list)));
		assertTrue(e.getMessage().contains("cyclique"), e.getMessage());
	}

	@Test
	void unknownReferenceAndNonNumericResultAreRefused() {
		// global.absent is defined nowhere, and 'abc' evaluates to text instead of a number.
		List<Equation> list = equations("@this.l@", "@global.absent@ + 1", "@this.h@", "'abc'");
		assertThrows(GeometricEngineException.class,
				() -> GeomtericEngine.getInstance().resolveEquation(Equation.FIND_EQUATION("@this.l@", list)));
		assertThrows(GeometricEngineException.class,
				() -> GeomtericEngine.getInstance().resolveEquation(Equation.FIND_EQUATION("@this.h@", list)));
	}
}
