/*
 * Saves param model objects to files in a JUnit temporary directory and reads them back through
 * EMF resources. The cases are a material library whose references lead into another file, a
 * mechanic design whose type definition is in its own resource, an in-memory copy made with
 * EcoreUtil.copy, and ResourceManagers.loadResource on an unreadable file and on a missing one.
 * Each load uses a new resource set, so the objects come from the files and not from the sets used
 * for saving.
 */
package param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dressing.config.persistence.ResourceManagers;
import param.util.ParamResourceFactoryImpl;

class ParamPersistenceTest {

	private static final ParamFactory F = ParamFactory.eINSTANCE;

	@TempDir
	Path dir;

	private static ResourceSet resourceSet() {
		ResourceSet set = new ResourceSetImpl();
		// The "*" key sends every file extension (.data, .type, .xml) through
		// ParamResourceFactoryImpl.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new ParamResourceFactoryImpl());
		return set;
	}

	/**
	 * Absolute file URI of a name in the test's temporary directory.
	 */
	private URI uri(String name) {
		return URI.createFileURI(new File(dir.toFile(), name).getAbsolutePath());
	}

	@Test
	void materialLibrarySavedAndLoadedKeepsTypeTextureAndSupplier() throws Exception {
		ResourceSet set = resourceSet();
		Gestion gestion = F.createGestion();
		gestion.setFabricants(F.createFournisseurGroup());
		gestion.setMaterialTextures(F.createMaterialTextureGroup());
		gestion.setNaturePanneaux(F.createNaturePanneauxGroup());
		Fournisseur_fabricant supplier = F.createFournisseur_fabricant();
		supplier.setName("Egger");
		gestion.getFabricants().getFabricants().add(supplier);
		Nature_panneaux nature = F.createNature_panneaux();
		nature.setName("Mélaminé");
		gestion.getNaturePanneaux().getNatures().add(nature);
		MaterialTexture texture = F.createMaterialTexture();
		texture.setId(UUID.randomUUID());
		texture.setName("Chêne Halifax");
		gestion.getMaterialTextures().getTextures().add(texture);

		MaterialGroup group = F.createMaterialGroup();
		UUID id = UUID.randomUUID();
		Material material = F.createMaterial();
		material.setModelId(id);
		material.setName("Chêne 18");
		material.setEpaisseur(18.0);
		material.setFabricant(supplier);
		material.setNature_type(nature);
		material.setMaterialTexture(texture);
		group.getMaterial().add(material);

		// Gestion and the material group go into separate resources, so the material's supplier,
		// nature and texture are saved as references into gestion.data.
		Resource gestionRes = set.createResource(uri("gestion.data"));
		gestionRes.getContents().add(gestion);
		Resource materialsRes = set.createResource(uri("materials.data"));
		materialsRes.getContents().add(group);
		gestionRes.save(Collections.emptyMap());
		materialsRes.save(Collections.emptyMap());

		// Only materials.data is loaded explicitly. The supplier, nature and texture are then
		// checked through the material's references into gestion.data.
		Resource loaded = resourceSet().getResource(uri("materials.data"), true);
		MaterialGroup loadedGroup = (MaterialGroup) loaded.getContents().get(0);
		// the id attribute makes a material reachable by its UUID, as ResourceManagers.getMaterial does
		Material back = (Material) loaded.getEObject(id.toString());
		// The material's group is the loaded container itself.
		assertSame(loadedGroup, back.getGroup());
		assertEquals("Chêne 18", back.getName());
		assertEquals(18.0, back.getEpaisseur());
		assertEquals("Egger", back.getFabricant().getName());
		assertEquals("Mélaminé", back.getNature_type().getName());
		assertEquals("Chêne Halifax", back.getMaterialTexture().getName());
		// The texture's list of materials contains the loaded material, so the reverse side of the
		// reference was restored as well.
		assertTrue(back.getMaterialTexture().getMaterials().contains(back));
		// The material was read from the file, not handed back from memory.
		assertNotSame(material, back);
	}

	@Test
	void mechanicDesignSavedAndLoadedIsEqual() throws Exception {
		MechanicDesign design = TestDesigns.caisson();
		ResourceSet set = resourceSet();
		// The type definition is saved in its own resource, so the design file refers to it across
		// files.
		Resource types = set.createResource(uri("POSITION_TYPE.type"));
		types.getContents().add(design.getPublicParam("POSITION_TYPE").getTypedef());
		types.save(Collections.emptyMap());
		Resource res = set.createResource(uri("design.xml"));
		res.getContents().add(design);
		res.save(Collections.emptyMap());

		MechanicDesign back = (MechanicDesign) resourceSet().getResource(uri("design.xml"), true).getContents().get(0);
		// EcoreUtil.equals compares structure and attribute values, not object identity.
		assertTrue(EcoreUtil.equals(design, back));
		assertEquals("600", back.getPublicParam("global.l").getDefaultvalue());
		assertEquals("MONO", back.getPublicParam("POSITION_TYPE").getTypedefelement().getKey());
		MechanicDesign piece = back.getMechanicdesign().get(0);
		Delimeter left = back.getResultDelimeters().getDelimeters().get(0);
		// The sub-design's XMINUS reference is the same object as the first result delimiter, so
		// references inside the design point to the loaded objects.
		assertSame(left, back.getChainOfResponsabilityController().getDesignsReferences().get(piece).get(Direction.XMINUS));
	}

	@Test
	void copyOfMechanicDesignKeepsItsParameters() {
		MechanicDesign design = TestDesigns.caisson();
		// The type definition checked below is the same object in the original and the copy, while
		// the parameter values are separate copies.
		MechanicDesign copy = EcoreUtil.copy(design);
		assertEquals(design.getPublicparamgroup().getMechanicpublicparam().size(), copy.getPublicparamgroup().getMechanicpublicparam().size());
		assertEquals("560", copy.getPublicParam("global.p").getDefaultvalue());
		assertEquals("@global.l@/2", copy.getPrivateParam("half").getValue());
		assertSame(design.getPublicParam("POSITION_TYPE").getTypedef(), copy.getPublicParam("POSITION_TYPE").getTypedef());
		// Changing the copy's default value leaves the original at 560.
		copy.getPublicParam("global.p").setDefaultvalue("400");
		assertEquals("560", design.getPublicParam("global.p").getDefaultvalue());
	}

	@Test
	void libraryFileThatCannotBeReadIsNotTakenForANewOne() throws Exception {
		File file = new File(dir.toFile(), "accessoires.data");
		// A file that exists but is not a valid library.
		java.nio.file.Files.writeString(file.toPath(), "<not a library");
		ResourceManagers manager = ResourceManagers.getIntance();

		// A file that cannot be parsed throws UncheckedIOException instead of coming back as an
		// empty resource. A missing file loaded with the flag set to true comes back empty.
		assertThrows(UncheckedIOException.class, () -> manager.loadResource(uri("accessoires.data"), false, resourceSet()));
		assertTrue(manager.loadResource(uri("new.data"), true, resourceSet()).getContents().isEmpty(), "a missing file is a new one");
	}
}
