/*
 * Exercises the model's operation bodies on designs from TestDesigns and on fresh factory objects.
 * The tests cover parameter lookup by key, selecting a type element, injecting an option's values,
 * the key-to-value maps used for delimiters and design references, and dispose. Each test builds
 * its own objects, so no state is shared between them.
 */
package param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.junit.jupiter.api.Test;

/** The rules of the model's operations (GenModel bodies in param.ecore). */
class ParamOperationsTest {

	private static final ParamFactory F = ParamFactory.eINSTANCE;

	/**
	 * Builds an unattached delimiter on one axis at one position, used as keys and values in the
	 * map tests.
	 */
	private static Delimeter delimiter(Axe axis, double position) {
		Delimeter d = F.createDelimeter();
		d.setAxis(axis);
		d.setPosition(position);
		return d;
	}

	@Test
	void paramLookupIsByKeyIgnoringAtSignsAndSpaces() {
		MechanicDesign design = TestDesigns.caisson();
		// Leading and trailing @ and surrounding spaces are ignored when comparing keys, so
		// "@global.l@" and " global.l " both find the first public parameter, while "global_p"
		// does not match "global.p".
		assertSame(design.getPublicparamgroup().getMechanicpublicparam().get(0), design.getPublicParam("@global.l@"));
		assertSame(design.getPublicParam("global.l"), design.getPublicparamgroup().getParam(" global.l "));
		assertNull(design.getPublicParam("global.h"));
		assertNull(design.getPublicparamgroup().getParam(null));
		assertEquals("@global.l@/2", design.getPrivateParam("@half@").getValue());
		assertTrue(design.isContainPublicParam("global.p"));
		assertFalse(design.isContainPublicParam("global_p"));

		// A design whose parameter groups were never set answers null and false rather than
		// failing.
		MechanicDesign empty = F.createMechanicDesign();
		assertNull(empty.getPublicParam("global.l"));
		assertNull(empty.getPrivateParam("half"));
		assertFalse(empty.isContainPublicParam("global.l"));
	}

	@Test
	void setParamTypeSelectsTheElementOfTheParamsType() {
		MechanicDesign design = TestDesigns.caisson();
		PublicParamGroup group = design.getPublicparamgroup();
		// Selecting GAUCHE by key sets the typed element; an unknown key then leaves GAUCHE
		// selected rather than clearing it.
		group.setParamType("POSITION_TYPE", "GAUCHE");
		assertEquals("GAUCHE", design.getPublicParam("POSITION_TYPE").getTypedefelement().getKey());
		group.setParamType("POSITION_TYPE", "UNKNOWN");
		assertEquals("GAUCHE", design.getPublicParam("POSITION_TYPE").getTypedefelement().getKey());
		group.setParamType("global.l", "GAUCHE"); // a plain value param has no type: nothing to select
		assertNull(design.getPublicParam("global.l").getTypedefelement());
		assertNull(design.getPublicParam("POSITION_TYPE").getTypedef().getElement("unknown"));
	}

	@Test
	void injectOptionCopiesTheOptionsValuesIntoTheDesign() {
		MechanicDesign design = TestDesigns.caisson();
		Option option = F.createOption();
		// The option carries its own public parameters: one matching a design key, one the design
		// lacks, and a typed one whose element is DROITE.
		option.setInjectedPublicParam(F.createPublicParamGroup());
		option.getInjectedPublicParam().getMechanicpublicparam().add(TestDesigns.publicParam("global.l", "450"));
		option.getInjectedPublicParam().getMechanicpublicparam().add(TestDesigns.publicParam("not.in.design", "1"));
		MechanicPublicParam position = TestDesigns.publicParam("POSITION_TYPE", null);
		TypeDefElement right = design.getPublicParam("POSITION_TYPE").getTypedef().getElement("DROITE");
		position.setTypedefelement(right);
		option.getInjectedPublicParam().getMechanicpublicparam().add(position);

		design.injectOption(option);
		// Only the matching key has its default overwritten: global.p keeps 560, the unknown key
		// is not added, and the typed parameter receives the very same element object.
		assertEquals("450", design.getPublicParam("global.l").getDefaultvalue());
		assertEquals("560", design.getPublicParam("global.p").getDefaultvalue());
		assertSame(right, design.getPublicParam("POSITION_TYPE").getTypedefelement());
		assertNull(design.getPublicParam("not.in.design"));
		// A null option changes nothing.
		design.injectOption(null);
		assertEquals("450", design.getPublicParam("global.l").getDefaultvalue());
	}

	@Test
	void directionAndAxisMapsKeepOneEntryPerKey() {
		DirectionDelimiterMap map = F.createDirectionDelimiterMap();
		Delimeter a = delimiter(Axe.X, 0), b = delimiter(Axe.X, 600);
		map.put(Direction.XMINUS, a);
		// The second put under XMINUS replaces the first delimiter instead of adding a second
		// entry.
		map.put(Direction.XMINUS, b);
		assertEquals(1, map.getEntries().size());
		assertSame(b, map.get(Direction.XMINUS));
		assertTrue(map.containsKey(Direction.XMINUS));
		assertFalse(map.containsKey(Direction.XPLUS));
		assertNull(map.get(Direction.XPLUS));

		AxisDelimitersMap axes = F.createAxisDelimitersMap();
		AxisDelimitersEntry entry = F.createAxisDelimitersEntry();
		entry.setAxis(Axe.Y);
		entry.getDelimiters().add(a);
		axes.getEntries().add(entry);
		assertTrue(axes.containsKey(Axe.Y));
		assertFalse(axes.containsKey(Axe.Z));
		// get on the axis map answers the entry's delimiter list, compared here by content.
		assertEquals(List.of(a), axes.get(Axe.Y));
		assertNull(axes.get(Axe.Z));
	}

	@Test
	void creatorConstraintAndReferenceMaps() {
		MechanicDesign creator = F.createMechanicDesign(), dependent = F.createMechanicDesign();
		Delimeter a = delimiter(Axe.X, 0), b = delimiter(Axe.Z, 10);

		DelimiterCreatorsMap creators = F.createDelimiterCreatorsMap();
		DelimiterCreatorsEntry built = F.createDelimiterCreatorsEntry();
		built.getDelimiters().add(a);
		// The list handed over belongs to a separate, unattached entry; the map answers a list
		// with the same delimiters.
		creators.put(creator, built.getDelimiters());
		assertEquals(List.of(a), creators.get(creator));
		built = F.createDelimiterCreatorsEntry();
		built.getDelimiters().add(b);
		// A second put for the same creator replaces its delimiters, a then b, and the entry count
		// stays one.
		creators.put(creator, built.getDelimiters());
		assertEquals(1, creators.getEntries().size());
		assertEquals(List.of(b), creators.get(creator));
		creators.put(creator, creators.get(creator)); // putting back its own list keeps it
		assertEquals(List.of(b), creators.get(creator));
		assertFalse(creators.containsKey(dependent));
		creators.remove(creator);
		assertFalse(creators.containsKey(creator));

		DelimiterConstraintsMap constraints = F.createDelimiterConstraintsMap();
		DelimiterConstraintsEntry c = F.createDelimiterConstraintsEntry();
		c.setDelimiter(a);
		c.getDelimieterContraints().add(dependent);
		constraints.getEntries().add(c);
		// Constraints are looked up by delimiter: getEntry gives the entry itself, get gives its
		// list of dependent designs, and remove drops the entry.
		assertSame(c, constraints.getEntry(a));
		assertEquals(List.of(dependent), constraints.get(a));
		assertFalse(constraints.containsKey(b));
		assertNull(constraints.getEntry(b));
		constraints.remove(a);
		assertTrue(constraints.getEntries().isEmpty());

		DesignsReferencesMap references = F.createDesignsReferencesMap();
		DirectionDelimiterMap first = F.createDirectionDelimiterMap(), second = F.createDirectionDelimiterMap();
		// References keyed by design follow the same replace-on-put rule as the direction map.
		references.put(dependent, first);
		references.put(dependent, second);
		assertEquals(1, references.getEntries().size());
		assertSame(second, references.get(dependent));
		assertTrue(references.containsKey(dependent));
		assertNull(references.get(creator));
		references.remove(dependent);
		assertFalse(references.containsKey(dependent));
	}

	@Test
	void disposeDetachesListeners() {
		MechanicDesign design = TestDesigns.caisson();
		MechanicDesignElment element = design.getMechanicelementgroup().getMechanicdesignelment().get(0);
		MaterialTypeInstance finish = F.createMaterialTypeInstance();
		// A plain AdapterImpl stands for a listener on each of three kinds of object; dispose must
		// leave each adapter list empty.
		design.eAdapters().add(new AdapterImpl());
		element.eAdapters().add(new AdapterImpl());
		finish.eAdapters().add(new AdapterImpl());
		design.dispose();
		element.dispose();
		finish.dispose();
		assertTrue(design.eAdapters().isEmpty());
		assertTrue(element.eAdapters().isEmpty());
		assertTrue(finish.eAdapters().isEmpty());
	}
}
