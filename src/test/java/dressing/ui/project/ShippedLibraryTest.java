/*
 * Loads the shipped library from workspace/data with the param model's resource factory and checks
 * three things. Every file loads without errors and resolves its cross references, the defaults
 * the program looks up are present, and the equations of each design in Cuisine.catalog name only
 * known parameters. resourceSet builds the EMF resource set that both loading checks use, and
 * assertKnown scans one equation.
 */
package dressing.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dressing.model.ModelProvider;

import melrorio.assets.AssetsTextures;
import melrorio.fabs3d.WoodCovering;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

import param.Catalog;
import param.Equation;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicDesignGroup;
import param.MechanicPublicParam;
import param.ParamPackage;
import param.util.ParamResourceFactoryImpl;

/**
 * The library shipped in the workspace folder loads against the param model, its cross-file references
 * resolve, and each cabinet design's equations only name parameters the design or its parent provides.
 */
class ShippedLibraryTest {

	private static final Pattern VARIABLE = Pattern.compile("@([^@]+)@");

	@Test
	void everyLibraryFileLoadsAndItsReferencesResolve() throws IOException {
		ResourceSetImpl set = resourceSet();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(Path.of("workspace", "data"))) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertFalse(files.isEmpty());
		for (Path file : files)
			set.getResource(URI.createFileURI(file.toAbsolutePath().toString()), true);
		// Resolves every proxy in the set; a reference that is still a proxy afterwards points at
		// nothing loadable.
		EcoreUtil.resolveAll(set);
		for (Resource resource : set.getResources()) {
			assertTrue(resource.getErrors().isEmpty(), resource.getURI() + " " + resource.getErrors());
			for (TreeIterator<EObject> it = resource.getAllContents(); it.hasNext();)
				for (EObject ref : it.next().eCrossReferences())
					assertFalse(ref.eIsProxy(), "unresolved reference in " + resource.getURI());
		}
	}

	@Test
	void theFinishTypeAndWallStyleThatTheCodeNeedsAreShipped() throws Exception {
		// Needs the workspace copy and the headless setup of NewProjectTest before the asset and
		// model lookups below.
		NewProjectTest.useWorkspaceCopy();
		// View > New covering starts from the "Bois" finish
		assertNotNull(WoodCovering.withDefaultValues().getMaterial());
		// Finition Portes sets the door direction from the library's types
		assertNotNull(ModelProvider.getTypeDef("PORTE_DIRECTION"));
		// a wall drawn with "Draw a shape" needs a style
		assertFalse(AssetsTextures.getInstance().getWallStyles().isEmpty());
	}

	@Test
	void catalogDesignsOnlyUseKnownParameters() {
		Resource resource = resourceSet().getResource(URI.createFileURI(
				Path.of("workspace", "data", "catalogs", "Cuisine.catalog").toAbsolutePath().toString()), true);
		Catalog catalog = (Catalog) resource.getContents().get(0);
		int designs = 0;
		for (MechanicDesignGroup group : catalog.getCategorie())
			for (MechanicDesign design : group.getMechanicdesign()) {
				designs++;
				Set<String> known = new HashSet<>();
				// The known names are the keys of the design's public parameters, collected afresh
				// for each design.
				for (MechanicPublicParam p : design.getPublicparamgroup().getMechanicpublicparam())
					known.add(p.getKey());
				for (Equation eq : design.getEquation())
					assertKnown(eq, known, design.getName());
				// Each design must have exactly six elements, the board count the drop checks rely
				// on.
				assertEquals(6, design.getMechanicelementgroup().getMechanicdesignelment().size(), design.getName());
				for (MechanicDesignElment element : design.getMechanicelementgroup().getMechanicdesignelment())
					for (Equation eq : element.getEquation())
						assertKnown(eq, known, design.getName() + "/" + element.getName());
			}
		// At least two designs, so an empty or truncated catalog fails.
		assertTrue(designs >= 2);
	}

	private static ResourceSetImpl resourceSet() {
		ResourceSetImpl set = new ResourceSetImpl();
		// Every file extension is read with the param model's factory, whatever the file is
		// called.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new ParamResourceFactoryImpl());
		set.getPackageRegistry().put(ParamPackage.eNS_URI, ParamPackage.eINSTANCE);
		return set;
	}

	private static void assertKnown(Equation eq, Set<String> known, String where) {
		Matcher m = VARIABLE.matcher(eq.getExpression());
		while (m.find()) {
			String name = m.group(1);
			// Names starting with Parent. or this. pass without a check; the message gives the
			// design or element, the equation key and the name.
			assertTrue(known.contains(name) || name.startsWith("Parent.") || name.startsWith("this."), where + " " + eq.getKey() + " uses " + name);
		}
	}
}
