/*
 * Checks that chants and materials added through the library windows end up in the workspace
 * files. After saving, each test throws away the ResourceManagers singleton and reads the library
 * again from disk. Another test checks that importing a texture combination from a local
 * CadStoreServer twice creates exactly one complete material. workspace() runs once before all
 * tests: it points the workspace at a temporary folder and writes a minimal library if none
 * exists. The tests share the static shell, the singleton and the same files, so each one names
 * its items with System.nanoTime() to find only its own.
 */
package dressing.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cadstore.CadStoreServer;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.ChantListWindow;
import dressing.ui.ImportMaterialWindow;
import dressing.ui.MaterialEditorWindow;
import dressing.ui.MaterialMultipleAddWindow;
import dressing.util.UtilDTO;
import dressing.util.dto.TextureComboView;
import dressing.util.dto.TextureComboViewResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import param.Application;
import param.Chant;
import param.Gestion;
import param.Material;
import param.MaterialTexture;
import param.ParamFactory;
import param.util.ParamResourceFactoryImpl;

/**
 * The library windows save what they add through ResourceManagers, in a workspace of a temporary folder;
 * ImportMaterialWindow imports from the CAD store stand-in.
 */
class LibraryWindowsTest {

	/**
	 * Created once in workspace() and disposed in dispose(); every window under test is parented
	 * to this shell.
	 */
	static Display display;
	static Shell shell;

	@BeforeAll
	static void workspace() throws Exception {
		// A folder already given on the command line is kept; otherwise a new temporary folder is
		// used.
		if (System.getProperty(WorkspaceConfiguration.WORKSPACE_PROPERTY) == null) {
			System.setProperty(WorkspaceConfiguration.WORKSPACE_PROPERTY,
					Files.createTempDirectory("zaldalix-windows").toString());
		}
		// the workspace files named by constants must be those of this folder, not of the shipped workspace
		Assumptions.assumeTrue(WorkspaceConfiguration.ROOT.equals(WorkspaceConfiguration.getWorkspaceRoot()),
				"set -D" + WorkspaceConfiguration.WORKSPACE_PROPERTY + " for the test JVM");
		// a workspace as shipped: the application and the library files it refers to
		if (!new File(WorkspaceConfiguration.APP_CONFIG).exists()) {
			// The "*" key maps every extension to the param resource factory, so each workspace
			// file is written in that format whatever its name.
			ResourceSetImpl rs = new ResourceSetImpl();
			rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new ParamResourceFactoryImpl());
			Application app = ParamFactory.eINSTANCE.createApplication();
			app.setMaterialgroup(ParamFactory.eINSTANCE.createMaterialGroup());
			app.setChantgroup(ParamFactory.eINSTANCE.createChantGroup());
			Gestion gestion = ParamFactory.eINSTANCE.createGestion();
			// Fills each single-valued containment of Gestion with a new object of its type and
			// leaves list containments empty. Later calls such as
			// getGestion().getMaterialTextures().getTextures() then find an object instead of
			// null.
			for (EReference ref : gestion.eClass().getEAllContainments()) {
				if (!ref.isMany())
					gestion.eSet(ref, EcoreUtil.create(ref.getEReferenceType()));
			}
			app.setGestion(gestion);
			// Builds five resources: the library root, the material group, the chant group, the
			// gestion and, last, the application configuration. Each is saved with default
			// options.
			List<Resource> resources = List.of(resource(rs, WorkspaceConfiguration.getLibraryPath(), ParamFactory.eINSTANCE.createModelRoot()),
					resource(rs, WorkspaceConfiguration.getMaterialsPath(), app.getMaterialgroup()),
					resource(rs, WorkspaceConfiguration.getChantsPath(), app.getChantgroup()),
					resource(rs, WorkspaceConfiguration.getGestionsPath(), gestion),
					resource(rs, WorkspaceConfiguration.APP_CONFIG, app));
			for (Resource res : resources)
				res.save(null);
		}
		display = Display.getDefault();
		shell = new Shell(display);
	}

	/**
	 * Creates the folders the file needs and attaches the content under an absolute file URI.
	 * Saving is left to the caller.
	 */
	static Resource resource(ResourceSetImpl rs, String path, EObject content) {
		new File(path).getParentFile().mkdirs();
		Resource res = rs.createResource(URI.createFileURI(new File(path).getAbsolutePath()));
		res.getContents().add(content);
		return res;
	}

	@AfterAll
	static void dispose() {
		shell.dispose();
	}

	/** forgets the loaded library and loads it again from the workspace files */
	static ResourceManagers reloaded() throws Exception {
		// Iterates over a copy so the resource list can change during unloading. Each resource is
		// unloaded and the set is cleared, so objects held by the old manager cannot satisfy the
		// assertions.
		for (Resource r : new ArrayList<>(ResourceManagers.getIntance().getResSet().getResources())) {
			r.unload();
		}
		ResourceManagers.getIntance().getResSet().getResources().clear();
		ResourceManagers fresh = new ResourceManagers();
		// The singleton lives in the private static field "instance"; replacing it by reflection
		// makes every later getIntance() call return the fresh manager.
		Field instance = ResourceManagers.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, fresh);
		return fresh;
	}

	@Test
	void edgeAddedThroughItsWindowIsInTheLibraryAfterReloading() throws Exception {
		// The unique name means exactly one match proves the window wrote the chant once.
		String name = "Chant test " + System.nanoTime();
		Chant chant = ParamFactory.eINSTANCE.createChant();
		chant.setName(name);
		chant.setEpaisseur(0.8);
		new ChantListWindow(shell).addChant(chant);

		List<Chant> found = reloaded().getChants().getChant().stream().filter(c -> name.equals(c.getName()))
				.collect(Collectors.toList());
		assertEquals(1, found.size());
		assertEquals(0.8, found.get(0).getEpaisseur());
	}

	@Test
	void materialAddedThroughItsWindowIsInTheLibraryAfterReloadingAndModifyingAddsNoCopy() throws Exception {
		String name = "Matériau test " + System.nanoTime();
		Material mat = ParamFactory.eINSTANCE.createMaterial();
		mat.setName(name);
		mat.setEpaisseur(18.0);
		// Saved with 1 as the last argument; once reloaded, the material must keep its 18.0
		// thickness and must have received a model id.
		new MaterialEditorWindow(shell, mat, 1).save();

		Material loaded = reloaded().getMaterials().stream().filter(m -> name.equals(m.getName())).findFirst().orElseThrow();
		assertEquals(18.0, loaded.getEpaisseur());
		assertNotNull(loaded.getModelId());

		// The reloaded material is saved again with 3 as the last argument after its thickness
		// changes to 19. An unchanged count after reloading shows the existing entry was updated,
		// not duplicated.
		int count = ResourceManagers.getIntance().getMaterials().size();
		loaded.setEpaisseur(19.0);
		new MaterialEditorWindow(shell, loaded, 3).save();
		assertEquals(count, reloaded().getMaterials().size());
		assertEquals(19.0, ResourceManagers.getIntance().getMaterials().stream()
				.filter(m -> name.equals(m.getName())).findFirst().orElseThrow().getEpaisseur());
	}

	@Test
	void materialsAddedInOneGoTakeTheImagesOfTheirOwnTextures() throws Exception {
		// Registers two textures in the gestion with images noyer.png and blanc_mat.png. The
		// template carries a third image, so a material that kept the template's image would fail
		// the check below.
		List<MaterialTexture> textures = new ArrayList<>();
		for (String image : new String[] { "noyer.png", "blanc_mat.png" }) {
			MaterialTexture texture = ParamFactory.eINSTANCE.createMaterialTexture();
			texture.setName("Texture " + System.nanoTime());
			texture.setImage(ParamFactory.eINSTANCE.createImage());
			texture.getImage().setPath(image);
			ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures().add(texture);
			textures.add(texture);
		}
		Material template = ParamFactory.eINSTANCE.createMaterial();
		template.setEpaisseur(19.0);
		template.setImage(WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + "chene_naturel.png");
		new MaterialMultipleAddWindow(shell, template, 1).addMaterials(template, textures);

		List<Material> materials = reloaded().getMaterials();
		for (MaterialTexture texture : textures) {
			// Each material is named after its texture plus the template's thickness, for example
			// "Texture 12345 19", and its image must be the texture's own file under
			// TEXTURES_FOLDER.
			Material mat = materials.stream().filter(m -> (texture.getName() + " 19").equals(m.getName())).findFirst().orElseThrow();
			assertEquals(WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + texture.getImage().getPath(), mat.getImage());
		}
	}

	@Test
	void importCreatesTheMaterialWithItsSupplierFinishTexturePanelSizeOnce() throws Exception {
		// Port 0 lets the system choose a free port; getBaseUrl then gives the actual address.
		// That address is written into ImportMaterialWindow's private static BASE_URL so the
		// window fetches from this server.
		CadStoreServer server = new CadStoreServer(Paths.get("stubs/cadstore/data"));
		server.start(0);
		try {
			ResourceManagers rm = ResourceManagers.getIntance();
			Field baseUrl = ImportMaterialWindow.class.getDeclaredField("BASE_URL");
			baseUrl.setAccessible(true);
			baseUrl.set(null, server.getBaseUrl());
			// Reads the combination summary from the server and picks the view whose source is
			// Kronospan.
			TextureComboView uniOnMdf = UtilDTO.parseUrlResposne(new URL(server.getBaseUrl() + "/texture-combinations/summary"),
					TextureComboViewResponse.class).stream().filter(v -> "Kronospan".equals(v.comboSource)).findFirst().orElseThrow();

			ImportMaterialWindow window = new ImportMaterialWindow();
			// performDownload is private and is called twice with the same view; the second call
			// must not create a second material with import id 104.
			Method download = ImportMaterialWindow.class.getDeclaredMethod("performDownload", TextureComboView.class,
					IProgressMonitor.class);
			download.setAccessible(true);
			download.invoke(window, uniOnMdf, new NullProgressMonitor());
			download.invoke(window, uniOnMdf, new NullProgressMonitor());

			List<Material> imported = rm.getSystemMaterialGroup().getMaterial().stream().filter(m -> m.getImportID() == 104L)
					.collect(Collectors.toList());
			assertEquals(1, imported.size());
			Material mat = imported.get(0);
			// The name joins the texture, the thickness and the nature: Blanc Mat, 18, MDF. The
			// single panel size is 2800 by 2070, and the image must exist as a file on disk.
			assertEquals("Blanc Mat 18 MDF", mat.getName());
			assertEquals(18.0, mat.getEpaisseur());
			assertEquals("Kronospan", mat.getFabricant().getName());
			assertEquals("Uni", mat.getFinition().getName());
			assertEquals("MDF", mat.getNature_type().getName());
			assertEquals("Blanc Mat", mat.getMaterialTexture().getName());
			assertEquals(1, mat.getPanelsizes().size());
			assertEquals(2800.0, mat.getPanelsizes().get(0).getWidth());
			assertEquals(2070.0, mat.getPanelsizes().get(0).getHeight());
			assertTrue(new File(mat.getImage()).isFile());
			assertNotNull(ModelProvider.getMaterialSceneTexture(mat)); // the texture the lists and the 3D view draw
			// and written to the library files
			assertTrue(reloaded().getSystemMaterialGroup().getMaterial().stream().anyMatch(m -> m.getImportID() == 104L));
		} finally {
			server.stop();
		}
	}
}
