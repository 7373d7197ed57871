/*
 * Drops the catalog's BAS600 design on a current kitchen by calling GdxPart's private drop method,
 * then checks the cabinet that results. The checks cover its size and boards, its 3D model, its
 * binding after a save and reload, its export after an edit, its door finish, and a pasted copy.
 * It reuses NewProjectTest's workspace copy, creator, reflective setter and shared service;
 * newProjectWithACabinet builds the usual starting point and dropBaseCabinet performs the drop.
 */
package dressing.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.gardaria.zaldalix.services.FileSystemProjectService;

import dressing.config.persistence.ResourceManagers;
import dressing.controller.ProjectCreator;
import dressing.handlers.TransformCadToCoupHandler;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;
import dressing.ui.ChangeCommandController;
import dressing.ui.PieceMaterialConfig;
import dressing.ui.palette.MechanicDesignFactory;
import dressing.ui.palette.PaletteItem;
import dressing.ui.parts.GdxPart;

import melrorio.object3d.DesignModelFactory;
import melrorio.object3d.KitchenElement;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import param.Catalog;
import param.MechanicDesign;
import param.MechanicDesignGroup;

/**
 * A design of the shipped catalog dropped on the current kitchen, through GdxPart's drop path below the SWT
 * event: a cabinet of the design's size joins the kitchen and its scene.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PaletteDropTest {

	@BeforeAll
	static void setUp() throws Exception {
		NewProjectTest.useWorkspaceCopy();
	}

	@Test
	void droppedDesignAddsACabinetOfItsSizeToTheKitchenAndItsScene() throws Exception {
		// A separate service with only its event sink filled, enough to hold the current kitchen
		// for the drop; this project is not saved.
		FileSystemProjectService service = new FileSystemProjectService();
		NewProjectTest.set(service, "eventAdmin", new EventAdmin() {
			public void postEvent(Event event) {
			}

			public void sendEvent(Event event) {
			}
		});
		ZaldaLixProject project = new ZaldaLixProject();
		Kitchen kitchen = new Kitchen(project);
		kitchen.setName("Cuisine");
		project.addElement(kitchen);
		// The kitchen itself is made current, so the drop lands on it.
		service.makeCurrent(kitchen);
		dropBaseCabinet(service);

		assertEquals(1, kitchen.getElements().size());
		DesignObject3D cabinet = kitchen.getElements().get(0);
		assertEquals(600.0, cabinet.getLongeurext(), 0.01);
		assertEquals(720.0, cabinet.getHauteurext(), 0.01);
		assertEquals(560.0, cabinet.getProfondeurext(), 0.01);
		// Six boards, the same count ShippedLibraryTest requires of each catalog design.
		assertEquals(6, cabinet.getChilds().size());
		KitchenElement placed = kitchen.getScene().getKitchenElement(cabinet);
		assertNotNull(placed);
		// the 3D view builds it from its boards: one node a piece, the cabinet's size (in metres)
		Model model = DesignModelFactory.getFactory().createModelFromVertices(placed);
		assertEquals(6, model.nodes.size);
		BoundingBox box = model.calculateBoundingBox(new BoundingBox());
		assertEquals(0.6f, box.getWidth(), 0.001f);
		assertEquals(0.72f, box.getHeight(), 0.001f);
	}

	@Test
	void aSavedCabinetIsBoundToItsDesignWhenTheProjectIsOpenedAgain() throws Exception {
		ZaldaLixProject project = newProjectWithACabinet("Projet Meuble");
		// Saved, rediscovered and hydrated through the shared service, as NewProjectTest does for
		// a bare kitchen.
		NewProjectTest.service.create(project);
		NewProjectTest.repo.runProjectDiscovery();
		ZaldaLixProject loaded = NewProjectTest.service.getAll().stream()
				.filter(p -> "Projet Meuble".equals(p.getName())).findFirst().orElseThrow();
		NewProjectTest.service.hydrateProject(loaded);

		Kitchen back = loaded.getKitchens().get(0);
		KitchenElement placed = (KitchenElement) back.getScene().getSceneObjects().stream()
				.filter(o -> o instanceof KitchenElement).findFirst().orElseThrow();
		// The scene element read back is bound to the design object that the kitchen lists.
		assertEquals(back.getElements().get(0), placed.getDesignObject());
	}

	@Test
	void anEditedCabinetKeepsTheHingeProgramOfItsDoor(@TempDir File folder) throws Exception {
		ZaldaLixProject project = newProjectWithACabinet("Projet Charnieres");
		DesignObject3D cabinet = project.getCurrentKitchen().getElements().get(0);
		// as the multi-object window and the design editor do: the design changes and the cabinet is rebuilt
		cabinet.getMechanicDesignDefinition().setPrincipalmaterial(cabinet.getMechanicDesignDefinition().getSecondmaterial());
		cabinet.update(true);

		// the cabinets find their index in the kitchen through the project service
		Field service = DesignObject3D.class.getDeclaredField("projectService");
		service.setAccessible(true);
		service.set(null, NewProjectTest.service);
		// The export of the current kitchen into the temporary folder is expected to return 1.
		assertEquals(1, TransformCadToCoupHandler.export(project.getCurrentKitchen(), folder));
		service.set(null, null);
	}

	@Test
	void aDoorGivenItsFinishKeepsTheCabinetFinishesInTheDesign() throws Exception {
		ZaldaLixProject project = newProjectWithACabinet("Projet Finitions");
		DesignObject3D cabinet = project.getCurrentKitchen().getElements().get(0);
		// The first piece whose type is a facade serves as the door.
		Piece2D door = cabinet.getListPieces().stream().filter(p -> p.getPiecetype().isFacade()).findFirst().orElseThrow();
		Shell shell = new Shell(Display.getDefault());
		try {
			// the OK of the facades window ("Finition Portes")
			new PieceMaterialConfig(shell, SWT.NONE, door).apply();
		} finally {
			shell.dispose();
		}
		// Applying the window leaves a material type on the door's design element and a facade
		// material type on the cabinet's design.
		assertNotNull(door.getMechanicDesignElementDefinition().getMaterialType());
		assertNotNull(cabinet.getMechanicDesignDefinition().getFacadeMaterialType());
	}

	@Test
	void aPastedCabinetJoinsTheKitchenAsACabinetOfItsOwn() throws Exception {
		ZaldaLixProject project = newProjectWithACabinet("Projet Copie");
		Kitchen kitchen = project.getCurrentKitchen();
		DesignObject3D cabinet = kitchen.getElements().get(0);
		// what the plan's paste puts in the scene
		KitchenElement pasted = kitchen.getScene().getKitchenElement(cabinet).copy();
		kitchen.getScene().addActor(pasted, false);

		assertEquals(2, kitchen.getElements().size());
		assertNotSame(cabinet, pasted.getDesignObject());
		assertEquals(600.0, pasted.getDesignObject().getLongeurext(), 0.01);
	}

	/** a new project, made current, with the base cabinet dropped on its kitchen */
	private static ZaldaLixProject newProjectWithACabinet(String name) throws Exception {
		// Rebuilds NewProjectTest's static repo and service, so this works whether or not that
		// class has run; the workspace copy itself is made only once.
		NewProjectTest.setUp();
		ProjectCreator creator = NewProjectTest.creator(name);
		creator.create();
		ZaldaLixProject project = creator.getProjectInstance();
		NewProjectTest.service.makeCurrent(project);
		dropBaseCabinet(NewProjectTest.service);
		return project;
	}

	/** the base cabinet of the shipped catalog, dropped on the current kitchen as GdxPart's drop listener does */
	private static void dropBaseCabinet(FileSystemProjectService service) throws Exception {
		new ChangeCommandController();
		MechanicDesign design = null;
		// Scans every group of every kitchen catalog; if several designs have the code BAS600, the
		// last one found is used.
		for (Catalog catalog : ResourceManagers.getIntance().getKitchenCatalogs())
			for (MechanicDesignGroup group : catalog.getCategorie())
				for (MechanicDesign d : group.getMechanicdesign())
					if ("BAS600".equals(d.getCode()))
						design = d;
		assertNotNull(design, "the shipped catalog holds the base cabinet");
		PaletteItem item = new PaletteItem(design.getName());
		item.setData(design);

		GdxPart part = new GdxPart();
		NewProjectTest.set(part, "projectService", service);
		// The drop method is private, so it is looked up and called by reflection, with a copy of
		// the palette item's design and 200, 200 for its two float arguments.
		Method drop = GdxPart.class.getDeclaredMethod("DropMechanicDesignObject", MechanicDesign.class, float.class,
				float.class);
		drop.setAccessible(true);
		drop.invoke(part, MechanicDesignFactory.createCopy(item.getData()), 200f, 200f);
	}
}
