/*
 * Drives the new-project path end to end without the OSGi runtime: the services are built by hand,
 * their injected fields are filled by reflection, and libGDX runs headless over a GL proxy.
 * creator fills a ProjectCreator as the wizard does. create builds the project in memory,
 * FileSystemProjectService.create saves it, runProjectDiscovery rescans the workspace, and
 * hydrateProject reads the kitchens back. The repo and service are static and shared with
 * PaletteDropTest, which also calls setUp, creator, set and useWorkspaceCopy, so project names
 * must differ between tests.
 */
package dressing.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.gardaria.zaldalix.input.KeyboardShortcutHandler;
import com.gardaria.zaldalix.repos.FileSystemProjectRepo;
import com.gardaria.zaldalix.services.FileSystemProjectService;
import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.controller.ProjectCreator;
import dressing.model.DesignException;
import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;

import melrorio.object3d.Wall;
import melrorio.screens.room.RoomController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The new-project path: ProjectCreator filled as the wizard pages fill it, saved by FileSystemProjectService
 * into the shipped workspace (a copy), then found and hydrated again.
 */
// a failed save opens an error dialog, which would wait for ever under Xvfb
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NewProjectTest {

	static Path workspace;
	static FileSystemProjectRepo repo;
	static FileSystemProjectService service;

	@BeforeAll
	static void setUp() throws Exception {
		useWorkspaceCopy();
		// Runs each posted runnable at once on the calling thread, so saves and loads finish
		// before the call returns; scheduled tasks are dropped.
		IWorkerDispatcher now = new IWorkerDispatcher() {
			public void postRunnable(Runnable run) {
				run.run();
			}

			public void scheduleTask(Runnable run, long delay, long interval) {
			}
		};
		// Swallows every event, posted or sent.
		EventAdmin events = new EventAdmin() {
			public void postEvent(Event event) {
			}

			public void sendEvent(Event event) {
			}
		};
		// The fields that injection would fill are set by reflection; the service gets the same
		// repo and dispatcher that the repo uses.
		repo = new FileSystemProjectRepo();
		set(repo, "workerDispatcher", now);
		service = new FileSystemProjectService();
		set(service, "projectRepo", repo);
		set(service, "workerDispatcher", now);
		set(service, "eventAdmin", events);
	}

	/**
	 * A creator filled as the wizard pages fill it and bound to the shared service; only the
	 * project name changes between calls.
	 */
	static ProjectCreator creator(String name) throws Exception {
		ProjectCreator creator = new ProjectCreator();
		set(creator, "projectService", service);
		creator.setProjectName(name);
		creator.setClient("Client");
		creator.setClientNumber("06 12 34 56 78");
		creator.setKitchenname("Cuisine A");
		creator.getKitchenShapeBuilder().setWidth(3000);
		creator.getKitchenShapeBuilder().setHeight(2500);
		// The four low bits are set, one per wall; newProjectIsSavedAndLoadedBackWithItsKitchen
		// expects a perimeter of 4 edges from this.
		creator.getKitchenShapeBuilder().setEdges((byte) 0b1111);
		return creator;
	}

	@Test
	void newProjectIsSavedAndLoadedBackWithItsKitchen() throws Exception {
		ProjectCreator creator = creator("Projet Test");
		// Builds the project with its kitchen and walls in memory; the save is the service.create
		// call below.
		creator.create();
		ZaldaLixProject project = creator.getProjectInstance();
		Kitchen kitchen = project.getKitchens().get(0);
		assertTrue(kitchen.getScene().getSceneObjects().stream().anyMatch(o -> o instanceof Wall));

		service.create(project);
		// Rescans the workspace so that getAll lists the project as read from disk, which
		// hydrateProject then loads in full.
		repo.runProjectDiscovery();
		ZaldaLixProject loaded = service.getAll().stream().filter(p -> "Projet Test".equals(p.getName())).findFirst()
				.orElseThrow();
		service.hydrateProject(loaded);

		assertEquals(1, loaded.getKitchens().size());
		Kitchen back = loaded.getKitchens().get(0);
		assertEquals("Cuisine A", back.getName());
		assertEquals(kitchen.getUuid(), back.getUuid());
		assertEquals(3000f, back.getWidth());
		assertEquals(2500f, back.getHeight());
		// the four walls ticked go round the room
		Wall wall = (Wall) back.getScene().getSceneObjects().stream().filter(o -> o instanceof Wall).findFirst().orElseThrow();
		assertEquals(4, wall.getPerimeter().getEdges().size());
	}

	@Test
	void aProjectOpenedAgainIsReadAgainFromItsFiles() throws Exception {
		ZaldaLixProject[] projects = new ZaldaLixProject[2];
		for (int i = 0; i < 2; i++) {
			ProjectCreator creator = creator("Projet Ouvert " + i);
			creator.create();
			// Keeps the project that create returns, the instance the service now holds.
			projects[i] = service.create(creator.getProjectInstance());
			service.makeCurrent(projects[i]);
		}
		// opening the second one disposed the first
		service.hydrateProject(projects[0]);
		service.makeCurrent(projects[0]);
		// Walls present again mean hydrateProject reread the kitchen from its files after it was
		// disposed.
		assertTrue(projects[0].getKitchens().get(0).getScene().getSceneObjects().stream().anyMatch(o -> o instanceof Wall));
	}

	@Test
	void aProjectNameAlreadyUsedIsRefused() throws Exception {
		ProjectCreator first = creator("Projet Double");
		first.create();
		// known as soon as it is saved, without looking through the projects folder again
		service.create(first.getProjectInstance());
		ProjectCreator second = creator("Projet Double");
		assertThrows(DesignException.class, second::create);
	}

	@Test
	void aKitchenWithoutNameIsRefused() throws Exception {
		ProjectCreator creator = creator("Projet Sans Cuisine");
		creator.setKitchenname("");
		// Only checkKitchen runs, so the empty kitchen name is refused before any project is
		// built.
		assertThrows(DesignException.class, creator::checkKitchen);
	}

	/**
	 * The tests work on a copy of the shipped workspace (the library saves into it), made once per run,
	 * and with libGDX's headless backend.
	 */
	static synchronized void useWorkspaceCopy() throws Exception {
		// Guard so that the copy and the global setup happen once per JVM, even when several
		// classes call this; synchronized keeps two callers from both passing it.
		if (workspace != null)
			return;
		workspace = Files.createTempDirectory("zaldalix-workspace");
		copy(Path.of("workspace"), workspace);
		// The copy's path is published under this property for the code that locates the
		// workspace.
		System.setProperty("zaldalix.workspace", workspace.toString());
		// in the running program org.eclipse.emf.ecore.xmi's plugin.xml maps every other extension to XMI
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().putIfAbsent("*", new XMIResourceFactoryImpl());
		new HeadlessApplication(new ApplicationAdapter() {});
		// the headless backend has no GL: shaders and batches made while building a room get a GL that accepts all
		GL30 gl = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] { GL30.class },
				(proxy, method, args) -> {
					String name = method.getName();
					// Shader and program status queries write into the IntBuffer in args[2]. They
					// write 1 for glGetShaderiv and for glGetProgramiv with GL_LINK_STATUS, so
					// compiles and links look successful, and 0 for any other program query.
					if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer)
						((IntBuffer) args[2]).put(0, name.equals("glGetProgramiv") && (int) args[1] != GL20.GL_LINK_STATUS ? 0 : 1);
					// Object creation and name generation return handle 1 rather than 0.
					if (name.startsWith("glCreate") || name.startsWith("glGen"))
						return 1;
					// Any other call returns a neutral value for its return type: an empty string,
					// false, zero, or null for objects and void.
					Class<?> type = method.getReturnType();
					if (type == String.class)
						return "";
					if (type == boolean.class)
						return false;
					if (type.isPrimitive() && type != void.class)
						return type == float.class ? 0f : 0;
					return null;
				});
		// All three Gdx GL fields point at the same proxy, whichever version a caller asks for.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = gl;
		// the 2D plan's controller places the walls; its keyboard service comes from OSGi in the program
		Field instance = RoomController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new RoomController() {
			@Override
			public void setUpInputListener() {
				try {
					Field field = RoomController.class.getDeclaredField("shortcutHandler");
					field.setAccessible(true);
					field.set(this, new KeyboardShortcutHandler());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				super.setUpInputListener();
			}
		});
	}

	/**
	 * getDeclaredField looks only at the runtime class of target, so the named field must be
	 * declared there, not in a superclass.
	 */
	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Copies a tree file by file; natural sorting of the walked paths puts each directory before
	 * what it contains, so createDirectories runs before any copy into it. Files.copy without
	 * options throws if a target file already exists.
	 */
	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.naturalOrder())::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
	}
}
