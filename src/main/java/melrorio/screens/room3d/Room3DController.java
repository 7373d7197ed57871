/*
 * Keeps a 3D room view in step with the current project scene: scene world objects are turned into
 * Object3D actors, walls are kept apart as sources of fragment objects, and hidden actors wait in
 * a side list until unhideAll returns them. getInstance lazily creates a shared controller, whose
 * constructor injects services and builds the camera, the shared-shader batches, the UI stage and
 * an input multiplexer, then subscribes to scene events. handle reacts to those events only while
 * handleEvent is on. Rebuilds go through initializeActors, which prunes removed or refresh-flagged
 * actors, builds the missing ones and recomputes the bounds that drive the camera orbit. Export
 * methods write actors and wall fragments to folders, and takeWallViews renders orthographic
 * captures with quotation SVGs; model building is posted to the render thread, while dialogs and
 * progress setup run on the SWT display thread.
 */
package melrorio.screens.room3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gardaria.zaldalix.graphics.gdx.PathDrawer;
import com.gardaria.zaldalix.graphics.gdx.SurfaceAnchor;
import com.gardaria.zaldalix.graphics.gdx.TransformManager;
import com.gardaria.zaldalix.input.KeyboardShortcutHandler;
import com.gardaria.zaldalix.repos.IMouldRepository;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.types.ControllerMode;
import com.gardaria.zaldalix.ui.libgdx.Stage3D;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.config.WorkspaceConfiguration;
import dressing.config.ui.ActionListManager;
import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.events.EventHandler;
import dressing.io.IOUtilities;
import dressing.mathutils.Surface;
import dressing.mathutils.Vector4;
import dressing.model.DesignObject3D;
import dressing.model.ZaldaLixProject;
import dressing.ui.ProgressBarMonitor;
import dressing.ui.ZaldaLixMessageDialog;

import melrorio.Commun.GroupSelection;
import melrorio.Commun.ScreenController;
import melrorio.Commun.ScreenshotFactory;
import melrorio.ModelViewer;
import melrorio.animation.CameraAnimator;
import melrorio.assets.ModelExporter;
import melrorio.fabs3d.Quad;
import melrorio.fabs3d.WoodCovering;
import melrorio.object3d.GeometryObject;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Object3D;
import melrorio.object3d.Object3DFactory;
import melrorio.object3d.ObjectModel;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.PolygonBuilder;
import melrorio.object3d.RotatedBoundingBox;
import melrorio.object3d.Wall;
import melrorio.object3d.WallSide;
import melrorio.object3d.WorldObject;
import melrorio.quotation.Object3DQuotationManager;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.DrawableInputProcessor;
import melrorio.screens.ObjectEditor.ObjectSelector;
import melrorio.screens.ObjectEditor.ScreenUtilities;
import melrorio.shaders.SceneShader;
import melrorio.ui.ActionItem;
import melrorio.ui.ObjectMenuList;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import zaldalix.graphics.InstancedSceneExporter;
import zaldalix.graphics.SceneExporter;
import zaldalix.graphics.quotations.OrthogonalQuotationManager;

/**
 * Implements EventHandler so the event driver can call handle, and ScreenController with Object3D
 * as the actor type; most interface methods take WorldObject values and map them to or from
 * Object3D actors.
 */
public class Room3DController implements EventHandler, Disposable, ScreenController<Object3D> {

	/**
	 * Created lazily by getInstance; the constructor is public, so calling new directly builds a
	 * second controller with its own camera, input and event subscriptions.
	 */
	private static Room3DController instance;

	/**
	 * return the instance of Room3DController
	 */
	public static Room3DController getInstance() {

		// Locking on the class object means concurrent first calls build only one instance; every
		// call takes the lock, even after creation.
		synchronized (Room3DController.class) {
			if (instance == null)
				instance = new Room3DController();
			return instance;
		}

	}

	/**
	 * Created in setUpCamera; its overridden update broadcasts CAMERA_CHANGED each time it runs.
	 */
	private PerspectiveCamera camera;
	/**
	 * Actors that are rendered and selectable; as a Vector its own methods lock on the list, which
	 * getActorsSnapshot relies on. The same list object is handed to TransformManager in init, so
	 * it is cleared and refilled rather than replaced.
	 */
	private final Vector<Object3D> actors = new Vector<>();

	/**
	 * Walls are held apart from actors; their fragments, taken from get3DObjects, are added for
	 * selection, bounds, export and report views. This list is also handed to TransformManager.
	 */
	private final ArrayList<Wall> walls = new ArrayList<>();

	/**
	 * hide moves actors here; unhideAll appends them all back to actors and empties this list.
	 */
	private final ArrayList<Object3D> hiddenActors = new ArrayList<>();

	private MouseOnlyCameraController cameraController;

	/** This is the rendering batch for displaying the business objects */
	public ModelBatch sceneBatch;
	/**
	 * This is the rendering batch for displaying the gizmo (gizmo, bounding box,
	 * etc...)
	 */
	public ModelBatch gizmoBatch;
	/** This is the shader used to render the scene objects */
	public SceneShader sceneShader;
	/**
	 * Midpoint of the scene bounds, recomputed by calculateSceneBounds and used as the camera
	 * orbit center and the top-view target.
	 */
	private Vector3 kitchenCenter = new Vector3();
	private Stage uiStage;
	private ObjectSelector objectSelector;
	private Object3DQuotationManager quotationManager;
	private InputMultiplexer inputMultiplexer;
	private Material selectionMtl;

	/**
	 * Processor rendered by draw(); set only while the path drawer is invoked.
	 */
	private DrawableInputProcessor activeProcessor;

	/**
	 * Index 0 holds the minimum corner and index 1 the maximum corner of the combined bounds;
	 * calculateSceneBounds puts new vectors in both slots and returns this same array.
	 */
	private Vector3[] kitchenBounds = new Vector3[2];

	/**
	 * Gate for handle: while false every event is ignored; onHide switches it off.
	 */
	private boolean handleEvent;

	private ModelInstance testObject;
	private PathDrawer pathDrawer;

	private IMouldRepository mouldRepository;

	private IProjectService projectService;

	private SurfaceAnchor surfaceAnchor;

	private Stage3D uiContent;

	private TransformManager transformManager;

	private KeyboardShortcutHandler shortcutHandler;

	/**
	 * Scene whose objects initializeActors reads; taken from the project service by refresh and on
	 * SCENE_CHANGED.
	 */
	private Scene scene;

	/**
	 * initialize the class instance
	 */
	public Room3DController() {
		super();
		// Services are injected by field name before init runs, because setUpInput puts
		// shortcutHandler into the multiplexer and later methods call projectService.
		OSGIUtilities.getInstance().injetcService(this, "mouldRepository");
		OSGIUtilities.getInstance().injetcService(this, "projectService");
		OSGIUtilities.getInstance().injetcService(this, "shortcutHandler");
		init();
	}

	/**
	 * Adds this actor to the view
	 * 
	 * @param actor the passed actor
	 */
	@Override
	public void addActor(Object actor) {

		// ignore !
		if (!(actor instanceof WorldObject worldObject))
			return;

		// The passed object is built together with any additional world objects ContainmentManager
		// returns for it, all in one pass.
		List<WorldObject> newObjects = new ArrayList<>();
		newObjects.add(worldObject);

		ArrayList<WorldObject> additions = ContainmentManager.getManager().execute(newObjects);
		newObjects.addAll(additions);

		for (WorldObject obj : newObjects) {

			// Each object is tied to the current scene before its model is built; Optional.get
			// throws NoSuchElementException when no scene is open.
			obj.setScene(projectService.getCurrentScene().get());

			try {

				Object3D newObject = null;
				// Dispatch by type: kitchen elements come from the factory, plinths and wood
				// coverings rebuild their own model first, geometry objects get a polygon model
				// built from their outline with half their height and their world y, and any other
				// object is wrapped as it is.
				if (obj instanceof KitchenElement) {
					newObject = Object3DFactory.create3DObject((KitchenElement) obj);
				} else if (obj instanceof PlinthObject) {
					PlinthObject plinth = (PlinthObject) obj;
					plinth.prepareModel();
					newObject = new Object3D(plinth);
				} else if (obj instanceof GeometryObject) {

					GeometryObject geometryObj = (GeometryObject) obj;
					// creation du model
					Model model = PolygonBuilder.createModel(geometryObj.getGeometry(),
							geometryObj.getRealWorldDimension().y / 2, geometryObj.getRealWorldPosition().y);
					geometryObj.setModel(new ObjectModel(model, null));
					newObject = new Object3D(geometryObj);
				} else if (obj instanceof WoodCovering) {
					((WoodCovering) obj).createModel();
					newObject = new Object3D(obj);

				} else
					newObject = new Object3D(obj);

				// The actor is placed from its world object before it joins actors.
				newObject.updatePosition();
				actors.add(newObject);

			} catch (Exception e) {
				// A failed build skips only this object; the loop continues with the rest.
				e.printStackTrace();

				// When the passed object is a kitchen element with a 3D design object, the error
				// flag and message are stored on that design object.
				if (worldObject != null && worldObject instanceof KitchenElement) {
					KitchenElement ke = (KitchenElement) worldObject;
					if (ke.getDesignObject() != null && ke.getDesignObject() instanceof DesignObject3D) {
						ke.getDesignObject().setErrorexist(true);
						ke.getDesignObject().setErrormsg("Problème création 3D");
					}
				}

			}
		}

		// The selector gets a fresh list of actors plus wall fragments, so the new actors become
		// pickable.
		objectSelector.setObjects(getSelectionActors());

	}

	/**
	 * Finds the bounding box of this view
	 */
	public Vector3[] calculateSceneBounds() {

		// Min starts at +infinity and max at -infinity so the first valid box replaces them; if no
		// box is joined they stay infinite and the fallback below applies.
		kitchenBounds[0] = new Vector3(/* min */
				Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		kitchenBounds[1] = new Vector3(/* max */
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

		ArrayList<Object3D> actorsToDelete = new ArrayList<>();

		ArrayList<Object3D> objs = new ArrayList<>();
		objs.addAll(actors);

		// add wall fragments
		for (Wall wall : walls) {
			// Wall fragments count toward the bounds even though they are not actors.
			objs.addAll(Arrays.asList(wall.get3DObjects()));
		}

		for (Object3D object : objs) {

			// An object whose minimum x is NaN is left out of the bounds, dropped from actors and
			// has its world object removed from the current scene; for a wall fragment only the
			// scene removal has an effect, as it is not in actors.
			Vector3[] bounds = object.getBounds();
			// drop objects with invalid bounds
			if (Float.isNaN(bounds[0].x)) {

				actorsToDelete.add(object);
				projectService.getCurrentScene().get().removeWorldObject(object.getWorldObject());

				continue;
			}

			// join bounding boxes

			kitchenBounds[0].set(/* min */
					Math.min(kitchenBounds[0].x, bounds[0].x), /* min */
					Math.min(kitchenBounds[0].y, bounds[0].y), /* min */
					Math.min(kitchenBounds[0].z, bounds[0].z));
			// Example: boxes spanning x 0..2 and x 1..4 give min x 0 and max x 4, so the center x
			// is 2.
			kitchenBounds[1].set(/* max */
					Math.max(kitchenBounds[1].x, bounds[1].x), /* max */
					Math.max(kitchenBounds[1].y, bounds[1].y), /* max */
					Math.max(kitchenBounds[1].z, bounds[1].z));

		}

		actors.removeAll(actorsToDelete);

		// create kitchen center
		if (Float.isFinite(kitchenBounds[0].len()) && Float.isFinite(kitchenBounds[1].len())) {
			// len() of a vector with any infinite component is infinite, so this branch runs only
			// when at least one box was joined; otherwise the center is zero and the bounds become
			// the cube from -1 to 1.
			kitchenCenter = kitchenBounds[0].cpy().add(kitchenBounds[1]).scl(0.5f);
		} else {
			kitchenCenter.set(Vector3.Zero);

			kitchenBounds[0].set(-1, -1, -1);
			kitchenBounds[1].set(1, 1, 1);
		}

		// A center farther than 20 units from the origin is replaced by the fixed point (0, 1.7,
		// 0); the bounds are left as computed.
		if (kitchenCenter.len() > 20)
			kitchenCenter.set(0, 1.7f, 0);

		System.out.println("kitchen center: " + this.kitchenCenter);

		return kitchenBounds;
	}

	/**
	 * Remove all actors
	 */
	@Override
	public void clear() {
		// Hidden actors are first moved back into actors so their models are disposed too.
		unhideAll();
		for (Object3D obj3d : actors) {
			try {
				// Disposes the model held by the world object's ObjectModel; a failure is logged
				// and the loop continues.
				obj3d.getWorldObject().getModel().getModel().dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		actors.clear();

		// Walls are dropped from the list without disposing their fragment models here.
		walls.clear();

	}

	/**
	 * Display actions menu
	 * 
	 * @param event the passed event
	 */
	private void displayRightClickMenu(Event event) {

		// The event data must be a map carrying the click location details and an ActionItem list
		// under "actions"; another type fails the cast.
		HashMap<String, Object> info = (HashMap<String, Object>) event.getData();
		Vector3 location = ActionListManager.getLocationFromDetails(info);

		Vector3 menuLocation = location.cpy();
		// Flips y from the top-left screen origin to the stage's bottom-left origin. Example:
		// screen height 720 and click y 100 give stage y 620.
		menuLocation.y = Gdx.graphics.getHeight() - location.y;

		List<ActionItem> actions = (List<ActionItem>) info.get("actions");

		ObjectMenuList menu = ObjectMenuList.getInstance(actions);

		float height = menu.getHeight();

		// The menu is placed below the cursor; if that crosses the bottom edge it is moved back up
		// by its height. Example: stage y 20 and menu height 100 give -80, then 20 again.
		menuLocation.y -= height;

		if (menuLocation.y < 0)
			menuLocation.y += height;

		menu.setPosition(menuLocation.x, menuLocation.y);

		uiStage.addActor(menu);

	}

	/**
	 * Dispose all ressources
	 */
	@Override
	public void dispose() {
		sceneBatch.dispose();
		actors.clear();

	}

	/** Draw all drawables */
	public void draw() {

		// Only the active input processor draws here; with no path drawer invoked this does
		// nothing.
		if (activeProcessor != null)
			activeProcessor.draw();
	}

	/** Drop scene object in to the 3D scene */
	@Override
	public void dropActor(WorldObject object, float x, float y) {

		// Screen y is flipped before unprojecting, since the drop location has a top-left origin;
		// the resulting world point picks the object under the cursor.
		Vector3 position = ScreenUtilities.getRealWorldPoint((int) x, Gdx.graphics.getHeight() - (int) y,
				cameraController.getCurrentCamera());

		Object3D supportingObject = objectSelector.selectAt(position);

		// Nothing happens when no object lies under the drop point.
		if (supportingObject != null) {

			// find the surface to snap on !
			Quad quad = null;

			// find nearest face
			if (supportingObject.getWorldObject() instanceof KitchenElement) {

				// For kitchen elements the part box closest to the drop point is used: the
				// comparator orders boxes by absolute signed distance, e.g. distances 0.2 and 0.5
				// give signum(-0.3) = -1, so the first box comes ahead.
				ArrayList<RotatedBoundingBox> boxes = new ArrayList<>(supportingObject.getPartsBoundingBoxs());
				// sort boxes
				boxes.sort((b0, b1) -> {
					float d0 = Math.abs(b0.sdf(position));
					float d1 = Math.abs(b1.sdf(position));
					return (int) (Math.signum(d0 - d1));
				});

				// The nearest quad of that part box is the surface to snap to; other objects use
				// the quad facing the camera.
				quad = objectSelector.selectNearestQuad(boxes.get(0), cameraController.getCurrentCamera(), position);

			} else

				quad = objectSelector.selectFacingQuad(supportingObject, cameraController.getCurrentCamera());

			// get quad properties
			Matrix4 quadTransform = quad.getRelativeTransform();
			// A quad whose normal is parallel to Y (a horizontal face) uses Y as the reference
			// normal, any other face uses Z; the half-thickness used below is then the object's
			// depth z for vertical faces and its height y for horizontal ones.
			Vector3 referenceNormal = quad.getNormal().cpy().crs(Vector3.Y).len() < 0.001f ? Vector3.Y : Vector3.Z;

			// get the position of the new actor
			float zPosition = referenceNormal.epsilonEquals(Vector3.Z) ? object.getRealWorldDimension().z
					: object.getRealWorldDimension().y;

			// position the object
			Vector3 quadPosition = position.mul(quadTransform).scl(1, 1, 0).add(0, 0, zPosition / 2);
			// quadPosition is the drop point moved into quad space, flattened onto the quad plane
			// and lifted by half the thickness; the inverse transform brings it back to world
			// space. Vector3.mul changes position and quadPosition in place.
			Vector3 worldPosition = quadPosition.mul(quadTransform.cpy().inv());

			// Kitchen elements keep their own height; only x and z come from the snapped point.
			if(object instanceof KitchenElement)
				worldPosition.y= object.getRealWorldPosition().y;
			
			object.setRealWorldPosition(worldPosition);

			// find the rotation angle

			Vector3 normal = new Vector4(0, 0, 1, 0).mul(quadTransform.inv()).nor();
			Vector3 cross = referenceNormal.cpy().crs(normal);

			// The angle is atan2(|ref x n|, n . ref), signed by the cross product's y component
			// for reference Z or its z component for reference Y. Example: reference Z and face
			// normal +X give cross +Y, sign +1 and atan2(1, 0) = 90 degrees.
			float sign = cross.dot(Vector3.Y.cpy().add(Vector3.Z).sub(referenceNormal)) >= 0 ? 1 : -1;
			float angle = (float) Math.atan2(referenceNormal.cpy().crs(normal).len(), normal.dot(referenceNormal))
					* sign;

			// update the rotation of the object

			object.setRotation((float) Math.toDegrees(angle));

			// The object joins the scene first; its actor is built later on the render thread
			// through addActor.
			projectService.getCurrentScene().get().addActor(object, false);

			Gdx.app.postRunnable(() -> addActor(object));

		}

	}

	/** Render the view using an external engine */
	public void enhancedRender() {

		// The scene goes through the instanced exporter, and the returned path is handed to the
		// external program as its only argument.
		String sceneFolder = export3DElements(false);

		String cmd = WorkspaceConfiguration.MONKEY_ENGINE;

		ProcessBuilder pb = new ProcessBuilder(cmd, sceneFolder);
		// The working directory is the folder holding the configured program; its output goes to
		// this process's console, and start does not wait for it to finish.
		pb.directory(new File(WorkspaceConfiguration.MONKEY_ENGINE).getParentFile());
		pb.inheritIO();

		pb.environment();

		System.err.println("executing command:" + cmd);

		try {
			pb.start();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** Export all 3D elements to somewhere */
	public String export3DElements(boolean asFolder) {

		// Counter for the exported names object1, object2 and so on; it advances only when an
		// export call is reached.
		int c = 0;

		ArrayList<Object3D> objects = new ArrayList<>();

		for (Object3D object : actors) {

			objects.add(object);

			// fetch addons
			for (Object3D addon : object.getAddons()) {
				// Addons are copied into standalone objects whose transform is the parent
				// transform times the addon transform, so they export at their world placement.
				Object3D addonX = new Object3D(addon.model);
				addonX.transform.set(object.transform.cpy().mul(addon.transform));
				objects.add(addonX);
			}

		}

		for (Wall wall : walls) {
			objects.addAll(Arrays.asList(wall.get3DObjects()));
		}

		if (asFolder) {

			// objects container prepare
			String dir = projectService.getCurrentProject().get().getProjectDirectory();
			// The "3d scene" folder under the project directory is deleted and recreated, so every
			// folder export starts empty.
			final File root = new File(dir + File.separator + "3d scene");

			if (root.exists()) {
				IOUtilities.deleteFolder(root);
			}

			root.mkdirs();

			int size = objects.size();

			// The progress task count is set on the SWT display thread; syncExec blocks until that
			// is done.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ProgressBarMonitor.setTasks(size);

				}
			});

			// Exporter resources are cleared before the loop so earlier exports do not carry over.
			ModelExporter modelExporter = new ModelExporter();

			// clear previous exported objects
			modelExporter.clearRessources();

			// export objects
			for (int i = 0; i < size; i++) {
				try {
					Model model = objects.get(i).model;
					Object3D object3D = objects.get(i);

					Node node = object3D.nodes.get(0);
					// The exported transform is the instance transform combined with the first
					// node's global transform; an object with no node throws and is skipped by the
					// catch.
					Matrix4 transform = object3D.transform.cpy().mul(node.globalTransform);
					modelExporter.setTransform(transform);

					UUID id = null;
					if (object3D.getWorldObject() != null) {
						id = object3D.getWorldObject().getUuid();
					}

					// MODELED objects with a UUID are exported by identifier; all others have
					// their model geometry written with the "texture" name.
					if (id != null && object3D.getWorldObject().getType() == WorldObject.ObjectType.MODELED) {
						modelExporter.exportModel(root.getAbsolutePath(), "object" + (++c), id);
					} else
						modelExporter.exportModelInstance(model, root.getAbsolutePath(), "object" + (++c), "texture");

				} catch (Exception e) {

					System.err.println("error exporting model!!");

				}
			}

			return root.getAbsolutePath();

		} else {
			// Without asFolder the instanced exporter writes to "3DScene" under the project
			// directory, and its returned string becomes the result.
			InstancedSceneExporter sceneExporter = new InstancedSceneExporter();
			return sceneExporter.exportScene(objects,
					projectService.getCurrentProject().get().getProjectDirectory() + File.separator + "3DScene");

		}
	}

	/** Export the 3D scene somewhere */
	public void exportScene() {

		// The folder export runs on the calling thread before the dialog is queued, so the "3d
		// scene" folder is filled before a target is picked.
		export3DElements(true);

		// The dialog runs later on the SWT display thread; cancelling returns null and nothing
		// more is exported.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				Shell shell = new Shell(Display.getCurrent());

				DirectoryDialog fileDialog = new DirectoryDialog(shell);

				fileDialog.setText("select folder");

				String path = fileDialog.open();

				if (path != null) {
					SceneExporter sceneExporter = new SceneExporter();

					String sceneFolder = projectService.getCurrentProject().get().getProjectDirectory()
							+ File.separator + "3d scene";
					try {
						// Passes the "3d scene" folder and the chosen path to SceneExporter; an
						// UncheckedIOException is shown in an error dialog with its cause message.
						sceneExporter.exportScene(sceneFolder, path);
					} catch (UncheckedIOException e) {
						e.printStackTrace();
						ZaldaLixMessageDialog.openMessage(MessageDialog.ERROR, "Erreur",
								"Erreur lors de l'export de la scène 3D : " + e.getCause().getMessage());
					}
				}
			}
		});

	}

	/** Export technical report 3D scene */
	public String exportSceneForTechnicalReport() {

		// Returns null when no project is open; otherwise the path of the recreated "3d plumbing
		// scene" folder.
		if (projectService.getCurrentProject().isEmpty())
			return null;

		// objects container prepare
		String dir = projectService.getCurrentProject().get().getProjectDirectory();
		final File root = new File(dir + File.separator + "3d plumbing scene");

		if (root.exists()) {
			IOUtilities.deleteFolder(root);
		}

		root.mkdirs();

		int c = 0;
		// Unlike export3DElements, addons are not expanded here; only actors and wall fragments
		// are exported.
		ArrayList<Object3D> objs = new ArrayList<>();
		objs.addAll(actors);

		// add wall fragments
		for (Wall wall : walls) {
			objs.addAll(Arrays.asList(wall.get3DObjects()));
		}

		int size = objs.size();

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				ProgressBarMonitor.setTasks(size);

			}
		});

		ModelExporter modelExporter = new ModelExporter();

		// clear previous exported objects
		modelExporter.clearRessources();

		// export objects
		for (int i = 0; i < size; i++) {
			try {
				Model model = objs.get(i).model;
				Object3D object3D = objs.get(i);

				Node node = object3D.nodes.get(0);
				Matrix4 transform = object3D.transform.cpy().mul(node.globalTransform);
				modelExporter.setTransform(transform);

				UUID id = null;
				if (object3D.getWorldObject().getUuid() != null) {
					id = object3D.getWorldObject().getUuid();
				}

				if (id != null && object3D.getWorldObject().getType() == WorldObject.ObjectType.MODELED) {
					modelExporter.exportModel(root.getAbsolutePath(), "object" + (++c), id);
				} else
					modelExporter.exportModelInstance(model, root.getAbsolutePath(), "object" + (++c), "texture");

			} catch (Exception e) {

				System.err.println("error exporting model!!");

			}
		}

		// Exporter resources are cleared again once the export finishes.
		modelExporter.clearRessources();
		modelExporter = null;

		return root.getAbsolutePath();

	}

	/** Get new objects in the scene */
	private ArrayList<WorldObject> fetchNewObject() {

		// An object counts as new when no actor holds that very instance; the match is by
		// reference, so a replaced world object instance is reported as new.
		ArrayList<WorldObject> newObjects = new ArrayList<>();

		for (WorldObject worldObject : projectService.getCurrentScene().get().getSceneObjects()) {

			boolean skip = false;

			for (Object3D object3D : actors) {
				if (worldObject == object3D.getWorldObject()) {
					skip = true;
					break;
				}

			}

			if (skip) // skip this object
				continue;

			newObjects.add(worldObject);

		}

		return newObjects;
	}

	/** Get immutable snapshot of the 3D objects */
	List<Object3D> getActorsSnapshot() {
		// Copies under the Vector's own lock, so no synchronized Vector call can change the list
		// during the copy.
		synchronized (actors) {
			return new ArrayList<>(actors);
		}
	}

	public MouseOnlyCameraController getCameraController() {
		return cameraController;
	}

	public ModelBatch getGizmoBatch() {
		return gizmoBatch;
	}

	public Vector3[] getKitchenBounds() {
		return kitchenBounds;
	}

	/**
	 * Get the object with this corresponding world object
	 * 
	 * @param worldObject the passed world object
	 * @return The matching object
	 */
	@Override
	public Object3D getObject(WorldObject worldObject) {

		// Wall sides are looked up among wall fragments first, since fragments are not in actors;
		// anything else, or a side without a fragment, falls through to actors. Returns null when
		// nothing matches.
		if (worldObject instanceof WallSide) {
			for (Wall wall : walls) {
				for (Object3D fragment : wall.get3DObjects()) {
					if (fragment.getWorldObject() == worldObject)
						return fragment;

				}
			}
		}

		return actors.stream().filter(actor -> actor.getWorldObject() == worldObject).findFirst()
				.orElse(null);
	}

	/**
	 * 
	 * @return always null
	 */
	@Override
	public float[] getScales() {
		return null;
	}

	/**
	 * Fetch Selection actors
	 */
	private ArrayList<Object3D> getSelectionActors() {
		// Actors first, then each wall fragment not already in the list by equals, so a fragment
		// is offered to the selector once.
		ArrayList<Object3D> selectionActors = new ArrayList<>();
		selectionActors.addAll(this.actors);

		// add wall fragments not already present
		for (Wall wall : walls) {

			List<Object3D> fragments = Arrays.asList(wall.get3DObjects());

			for (Object3D fragment : fragments) {
				if (selectionActors.contains(fragment))
					continue;
				selectionActors.add(fragment);
			}

		}
		return selectionActors;
	}

	public Material getSelectionMtl() {
		return selectionMtl;
	}

	public SurfaceAnchor getSurfaceAnchor() {
		return surfaceAnchor;
	}

	public ModelInstance getTestObject() {
		return testObject;
	}

	public TransformManager getTransformManager() {
		return transformManager;
	}

	public Stage getUiStage() {
		return uiStage;
	}

	@Override
	public Stage getUIStage() {
		return uiStage;
	}

	/** Handle events */
	@Override
	public void handle(Event event) {

		// Events are dropped while handleEvent is false.
		if (!handleEvent)
			return;

		// The topic must name a SceneEvent constant; otherwise valueOf throws
		// IllegalArgumentException.
		SceneEvent eventType = SceneEvent.valueOf(event.getTopic());

		switch (eventType) {
		case DISPLAY_ACTIONS_MENU:
			displayRightClickMenu(event);
			break;

		case CLEAR_KEYBOARD_FOCUS:
			uiStage.setKeyboardFocus(null);
			break;

		case HIDE_OBJECT:
			hide(event.getData());
			break;
		case UNHIDE_ALL:
			unhideAll();
			break;
		case OBJECT_DROP:

			// The drop is deferred to the render thread, where dropActor then posts a second
			// runnable to build the actor.
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					objectDropped((Map<String, Object>) event.getData());

				}
			});

			break;
		case QUOTS_REQUEST:
			requsetQuotations(true);
			break;
		case OBJECT_CHANGED:

			WorldObject object = (WorldObject) event.getData();
			reloadActor(object);
			break;

		case REFRESH_OBJECT:
			reloadActor((WorldObject[]) event.getData());
			break;

		case HIDE_QUOTS:
			requsetQuotations(false);
			break;
		case RESET_CAMERA:
			resetCamera();
			break;
		case DELETE_OBJECT:
			removeActor(event.getData());
			break;

		case INVOKE_POLY_DRAWER:
			invokePathDrawer();
			break;
		case REVOKE_PATH_DRAWER:
			// Stops the path drawer receiving input, and clears activeProcessor only when it still
			// points to the path drawer.
			inputMultiplexer.removeProcessor(pathDrawer);
			if (activeProcessor == pathDrawer)
				activeProcessor = null;
			break;
		case MODE_CHANGED:
			handleModeChange((ControllerMode) event.getData());
			break;
		case SCENE_CHANGED:
			// Takes the new current scene, disposes and clears all actors and walls, then posts
			// initializeActors to rebuild from that scene.
			scene = projectService.getCurrentScene().get();
			clear();
			reloadActors();
			break;

		case PASTE:
			paste((Map<String, Object>) event.getData());
			break;

		default:
			break;
		}

	}

	/**
	 * handle mode changed event
	 * 
	 * @param mode the active mode to switch to
	 */
	private void handleModeChange(ControllerMode mode) {

		// MOVING inserts the transform manager at index 3, which in the order set by setUpInput
		// (UI stage, shortcuts, selector, camera) puts it ahead of the camera; with the path
		// drawer at index 0 it lands ahead of the selector. Every other mode deactivates and
		// removes it.
		switch (mode) {

		case MOVING:
			transformManager.setActive(true);
			inputMultiplexer.addProcessor(3, transformManager);
			break;

		default:
			transformManager.setActive(false);
			inputMultiplexer.removeProcessor(transformManager);
			break;
		}
	}

	/** Hide object */
	public void hide(Object obj) {

		// Null is ignored; for a Wall, the first selected element replaces it when that element is
		// a WallSide, so hiding a wall hides the selected side.
		if (obj == null) {
			return;
		}

		// special case for wall
		if (obj instanceof Wall) {

			// get first selection element
			Object wallSide = GroupSelection.getInstance().getFirstElement();

			// confirm selection
			if (wallSide != null && wallSide instanceof WallSide)
				obj = wallSide;

		}

		// hide(obj3D) resolves to the Object3D overload because obj3D has static type Object3D;
		// objects that are not world objects, or have no actor, are ignored.
		if (obj instanceof WorldObject) {

			Object3D obj3D = getObject((WorldObject) obj);

			if (obj3D != null) {

				hide(obj3D);
			}

		}

	}

	/** Hide 3D object */
	public void hide(Object3D object) {

		if(object == null)
			return;
		
		// hide object from show room
		if (actors.contains(object)) {
			actors.remove(object);
		}

		// A wall fragment is not an actor, so its world object's hidden flag is set instead; the
		// inner loop stops at the first matching fragment.
		for (Wall wall : walls) {
			for (Object3D frag : wall.get3DObjects()) {
				if (frag.equals(object)) {

					// mark the wall side as hidden
					WorldObject wo = frag.getWorldObject();

					if (wo != null)
						wo.setHidden(true);

					break;
				}
			}
		}

		// Each object is recorded once, even if hide is called again for it.
		if (!hiddenActors.contains(object)) {
			hiddenActors.add(object);
		}

	}

	/**
	 * initialize internal fields
	 */
	private void init() {

		// Setup order matters: the camera controller must exist before TransformManager, and the
		// UI stage, transform manager and camera controller before setUpInput adds them to the
		// multiplexer.
		quotationManager = Object3DQuotationManager.getManager();

		setUpCamera();

		transformManager = new TransformManager(cameraController);
		transformManager.setActors(actors);
		transformManager.setWalls(walls);

		setUpShaders();

		setUpUiLayer();

		setUpInput();

		subscribeToEvents();
	}

	/**
	 * initialize the list of actors to display from the current scene
	 */
	public void initializeActors() {

		// Hidden actors are first returned to actors so the pruning below checks them too;
		// hiddenActors is then emptied.
		unhideAll();

		hiddenActors.clear();

		// remove deleted objects
		removeDeletedOrModifiedObjects();

		// Pruning has just dropped actors whose world object left the scene or is flagged for
		// refresh, so fetchNewObject now reports those objects as new and they are rebuilt below.
		ArrayList<WorldObject> sceneObjects = fetchNewObject();

		try {
			ContainmentManager.getManager().init();
			// Containment additions are computed over all scene objects, not only the new ones,
			// and appended to the build list; every listed object is then tied to the current
			// scene. An IOException from init skips both the additions and the scene assignment.
			ArrayList<WorldObject> additions = ContainmentManager.getManager().execute(scene.getSceneObjects());
			sceneObjects.addAll(additions);
			sceneObjects.forEach(o -> o.setScene(projectService.getCurrentScene().get()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		for (WorldObject object : sceneObjects) {

			try {

				if (object instanceof Wall) {

					// A wall is registered once and rebuilds its fragments only when flagged; like
					// every object, it then reaches the actor-building step below.
					Wall wall = (Wall) object;

					if (!walls.contains(wall)) {
						walls.add(wall);
					}

					if (wall.isRequireRefrech()) {
						wall.buildFragments();
						wall.setRequireRefrech(false);
					}

				} else if (object.isRequireRefrech() && object instanceof PlinthObject) {
					((PlinthObject) object).prepareModel();
				} else if (object.isRequireRefrech() && object instanceof WoodCovering) {
					WoodCovering habillage = (WoodCovering) object;
					habillage.createModel();
				}

				else if (object.getType() == WorldObject.ObjectType.POLY) {

					// POLY objects get a polygon model when they have none or are flagged; a POLY
					// object that is not a GeometryObject fails the cast and lands in the catch.
					if (object.getModel() == null || object.isRequireRefrech()) {

						// creation du model
						Model model = PolygonBuilder.createModel(((GeometryObject) object).getGeometry(),
								object.getRealWorldDimension().y / 2, object.getRealWorldPosition().y);
						object.setModel(new ObjectModel(model, null));
					}

				}

				// The refresh flag is cleared before the actor is built, so a failure while
				// building the actor below does not leave it set.
				object.setRequireRefrech(false);

				// create 3D object
				if (object instanceof KitchenElement) {
					Object3D obj = Object3DFactory.create3DObject((KitchenElement) object);

					actors.add(obj);
				} else {

					// Non-kitchen objects without a model are skipped and get no actor.
					if (object == null || object.getModel() == null)
						continue;

					Object3D object3d = new Object3D(object);

					actors.add(object3d);
				}

			} catch (Exception e) {
				e.printStackTrace();

				if (object != null) {

					if (object instanceof KitchenElement) {
						KitchenElement ke = (KitchenElement) object;
						if (ke.getDesignObject() != null && ke.getDesignObject() instanceof DesignObject3D) {
							ke.getDesignObject().setErrorexist(true);
							ke.getDesignObject().setErrormsg("Problème création 3D");
						}
					}

				}

				// Unlike addActor, a failure here also opens an error dialog naming the object.
				ZaldaLixMessageDialog.openMessage(MessageDialog.ERROR, "Erreur",
						"Erreur " + " lors " + " du création du modèle 3D" + "   "
								+ ((object != null) ? object.getName() : ""));

			}

		}

		// Every actor, old and new, is repositioned from its world object.
		for (Object3D objectX : actors) {
			objectX.updatePosition();
		}

		ArrayList<Object3D> selectionActors = getSelectionActors();

		// maj object selector
		objectSelector.setObjects(selectionActors);

		// The recomputed center and bounds then become the camera's orbit center and scene limits.
		calculateSceneBounds();

		cameraController.setOrbitCenter(this.kitchenCenter);
		cameraController.setSceneBounds(kitchenBounds);

	}

	/** Invoke Path drawing */
	private void invokePathDrawer() {
		// The path drawer starts on the current camera and is put at index 0, so it sees input
		// before the UI stage, selector and camera; draw() renders it while it stays active.
		pathDrawer.begin(cameraController.getCurrentCamera());
		inputMultiplexer.addProcessor(0, pathDrawer);

		activeProcessor = pathDrawer;
	}

	public boolean isHandleEvent() {
		return handleEvent;
	}

	/**
	 * Isolate view for quad
	 * 
	 * @param quad the isolated quad
	 */
	public void isolateObject(Quad quad) {
		// displacement
		transformManager.setDisplacementQuad(quad);
		// The same quad goes to both the transform manager and the surface anchor.
		surfaceAnchor.setDisplacementQuad(quad);

	}

	/** Object drop listener */
	private void objectDropped(Map dropData) {

		try {
			WorldObject object = (WorldObject) dropData.get("object");
			Vector2 location = (Vector2) dropData.get("location");
			dropActor(object, location.x, location.y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onHide() {

		// With programmatic change events on, setChecked fires a change event, so listeners see
		// the select button being chosen.
		uiContent.getSelectBtn().setProgrammaticChangeEvents(true);
		uiContent.getSelectBtn().setChecked(true);

		transformManager.setActive(false);

		// From here handle ignores all events until setHandleEvent(true) is called.
		setHandleEvent(false);

		removeActor(getTestObject());

		getSurfaceAnchor().setHandleEvents(false);

	}

	@Override
	public void rectifyPosition(Object3D object) {

	}

	/** Refresh the 3D view */
	public void refresh() {

		// The current scene is taken before initializeActors, which reads it; the rebuild runs
		// here on the calling thread rather than being posted.
		scene = projectService.getCurrentScene().get();

		Gdx.input.setInputProcessor(inputMultiplexer);

		initializeActors();

		// subscribe to events
		subscribe(SceneEvent.OBJECT_SELECTED.name(), SceneEvent.DISPLAY_ACTIONS_MENU.name(),
				SceneEvent.REFRESH_OBJECT.name());

		// Marks the scene as in sync once the rebuild is done.
		scene.requireRefresh = false;

		try {
			// Errors from test() are logged and do not abort the refresh.
			test();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Update the passed list of objects
	 * 
	 * @param objects the passed objects
	 */

	@Override
	public void reloadActor(WorldObject... objects) {

		for (WorldObject objectX : objects) {

			// Walls are skipped; initializeActors rebuilds wall fragments when a wall is flagged.
			if (objectX instanceof Wall)
				continue;

			Object3D obj3D = getObject(objectX);

			if (obj3D == null)
				continue;

			// The old actor leaves actors at once, while its replacement is built later on the
			// render thread, so the object is absent from actors in between.
			actors.remove(obj3D);

			WorldObject worldObject = obj3D.getWorldObject();

			Gdx.app.postRunnable(() -> {
				try {

					Object3D newObject = null;
					if (worldObject instanceof KitchenElement) {
						newObject = Object3DFactory.create3DObject((KitchenElement) worldObject);
					} else if (worldObject instanceof PlinthObject) {
						PlinthObject plinth = (PlinthObject) worldObject;
						plinth.prepareModel();
						newObject = new Object3D(plinth);
					} else if (worldObject instanceof GeometryObject) {

						GeometryObject geometryObj = (GeometryObject) worldObject;
						// creation du model
						Model model = PolygonBuilder.createModel(geometryObj.getGeometry(),
								geometryObj.getRealWorldDimension().y / 2, geometryObj.getRealWorldPosition().y);
						geometryObj.setModel(new ObjectModel(model, null));
						newObject = new Object3D(geometryObj);
					} else if (worldObject instanceof WoodCovering) {
						((WoodCovering) worldObject).createModel();
						newObject = new Object3D(worldObject);
					} else
						newObject = new Object3D(worldObject);

					newObject.updatePosition();
					actors.add(newObject);

					// The selector is refreshed after each rebuilt object.
					objectSelector.setObjects(getSelectionActors());

				} catch (Exception e) {
					e.printStackTrace();

					if (worldObject != null && worldObject instanceof KitchenElement) {
						KitchenElement ke = (KitchenElement) worldObject;
						if (ke.getDesignObject() != null && ke.getDesignObject() instanceof DesignObject3D) {
							ke.getDesignObject().setErrorexist(true);
							ke.getDesignObject().setErrormsg("Problème création 3D");
						}
					}

				}
			});

		}

	}

	@Override
	public void reloadActors() {

		// Posted to the render thread, so initializeActors runs there on a later frame rather than
		// on the caller's thread.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				initializeActors();

			}
		});

	}

	/**
	 * Removes the view with this actor
	 * 
	 * @param actor the passed actor
	 */
	@Override
	public void removeActor(Object actor) {
		// A world object is mapped to its actor and removed; an unknown object gives null, which
		// Vector.remove ignores. A Wall is also taken off the walls list, and other argument types
		// are ignored.
		if (actor instanceof WorldObject) {

			Object3D object = getObject((WorldObject) actor);
			actors.remove(object);

			if (actor instanceof Wall) {
				walls.remove(actor);
			}

		} else if (actor instanceof Object3D)
			actors.remove(actor);
	}

	/** remove / dispose removed objects */
	private void removeDeletedOrModifiedObjects() {

		ArrayList<Object3D> objectsToRemove = new ArrayList<>();

		for (Object3D object : actors) {

			// An actor is kept when its world object is still in the current scene and not
			// flagged; a wall-side fragment is also kept when its wall is still in the scene and
			// unflagged.
			if (projectService.getCurrentScene().get().getSceneObjects().contains(object.getWorldObject())
					&& !object.getWorldObject().isRequireRefrech())
				continue;

			if (object.getWorldObject() instanceof WallSide) {

				Wall wall = ((WallSide) object.getWorldObject()).getWall();

				if (!wall.isRequireRefrech()
						&& projectService.getCurrentScene().get().getSceneObjects().contains(wall)) {
					continue;
				}

				objectsToRemove.add(object);

			} else

				objectsToRemove.add(object);

		}

		actors.removeAll(objectsToRemove);

		// Walls gone from the scene or flagged are dropped and their fragment models disposed;
		// initializeActors then re-adds any wall still in the scene and rebuilds its fragments.
		ArrayList<Wall> removedWall = new ArrayList<>();
		for (Wall wall : walls) {

			if (projectService.getCurrentScene().get().getSceneObjects().contains(wall) && !wall.isRequireRefrech())
				continue;

			removedWall.add(wall);
		}

		walls.removeAll(removedWall);

		for (Wall wall : removedWall) {
			try {
				Arrays.asList(wall.get3DObjects()).stream().forEach(wallObject -> wallObject.model.dispose());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// dispose removed assets
		for (Object3D disposedObject : objectsToRemove) {
			// Models of MODELED objects are not disposed here; other removed objects have their
			// model disposed and cleanUp called, with failures logged.
			if (disposedObject.getWorldObject().getType() == WorldObject.ObjectType.MODELED)
				continue;
			try {
				disposedObject.model.dispose();
				disposedObject.cleanUp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		objectsToRemove.clear();

	}

	/** Render UI elements */
	public void renderUI() {

		// The stage acts and draws first, then the quotations are drawn with the stage's batch
		// after the UI.
		uiStage.act();
		uiStage.draw();
		quotationManager.draw(uiStage.getBatch());

	}

	/**
	 * Request Quotation
	 * 
	 * @param display true for display and false for hide
	 */
	private void requsetQuotations(boolean display) {

		ArrayList<Object3D> quotationsSource = new ArrayList<>();

		// With display true the sources are the visible kitchen-element actors; with false the
		// list stays empty and the event still goes out with it.
		if (display) {// add kithen elements

			for (Object3D object : actors) {
				if (object.getWorldObject() instanceof KitchenElement) {

					// add only none hidden object
					if (object.getWorldObject().isHidden())
						continue;

					quotationsSource.add(object);
				}

			}

		}

		// The shader switches to quotation mode when displaying and back when hiding.
		sceneShader.setQuotsMode(display);

		// sent event
		HashMap<String, Object> args = new HashMap<>();
		args.put("sources", quotationsSource);
		args.put("camera", cameraController.getCurrentCamera());

		// GENERATE_QUOTS carries the sources under "sources" and the current camera under
		// "camera".
		EventDriver.getDriver().deliverEvent(SceneEvent.GENERATE_QUOTS, args);

	}

	/** Reset camera */
	@Override
	public void resetCamera() {
		cameraController.reset();

	}

	/**
	 * Replaces the contents in place, so the list object held by other components stays the same.
	 */
	public synchronized void setActors(ArrayList<Object3D> actors) {
		this.actors.clear();
		this.actors.addAll(actors);
	}

	public void setGizmoBatch(ModelBatch gizmoBatch) {
		this.gizmoBatch = gizmoBatch;
	}

	public void setHandleEvent(boolean handleEvent) {
		this.handleEvent = handleEvent;
	}

	public void setSelectionMtl(Material selectionMtl) {
		this.selectionMtl = selectionMtl;
	}

	public void setUiStage(Stage uiStage) {
		this.uiStage = uiStage;
	}

	/** Set-up the camera */
	private void setUpCamera() {

		// Field of view of 67 degrees over the window size; each update also broadcasts
		// CAMERA_CHANGED, so every camera move notifies subscribers.
		camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) {

			@Override
			public void update() {
				super.update();

				EventDriver.getDriver().deliverEvent(SceneEvent.CAMERA_CHANGED, null);

			}
		};
		// Starts at (5, 1.7, 5) looking along -Z toward (5, 1.7, 0), with near plane 0.1 and far
		// plane 25 units.
		camera.position.set(5f, 1.7f, 5f);
		camera.lookAt(5, 1.7f, 0);
		camera.near = .1f;
		camera.far = 25;
		camera.up.set(Vector3.Y);
		camera.update();

		cameraController = new MouseOnlyCameraController(camera);

		// The camera animator is pointed at this same camera.
		CameraAnimator.getInstance().setTarget(camera);

	}

	/**
	 * setup input
	 */
	private void setUpInput() {

		// Built before the multiplexer, so the selector starts with whatever actors and fragments
		// exist at construction.
		ArrayList<Object3D> selectionActors = getSelectionActors();

		objectSelector = new ObjectSelector(cameraController, transformManager, selectionActors);
		inputMultiplexer = new InputMultiplexer();

		// Order sets priority: the multiplexer offers each event to the UI stage, shortcuts,
		// selector and camera in turn and stops at the first that handles it.
		inputMultiplexer.addProcessor(uiStage);
		inputMultiplexer.addProcessor(shortcutHandler);
		inputMultiplexer.addProcessor(objectSelector);
		inputMultiplexer.addProcessor(cameraController);

		// Input goes to this controller right away; refresh sets it again when the view is shown.
		Gdx.input.setInputProcessor(inputMultiplexer);

		pathDrawer = new PathDrawer();

	}

	/**
	 * Sets-up the rendering shaders
	 */
	private void setUpShaders() {

		sceneShader = new SceneShader();
		sceneShader.init();
		// Both methods return the one shared sceneShader, so every renderable in sceneBatch uses
		// it and the provider never creates another.
		sceneBatch = new ModelBatch(new DefaultShaderProvider() {
			@Override
			protected Shader createShader(Renderable renderable) {
				return sceneShader;
			}

			@Override
			public Shader getShader(Renderable renderable) {
				return sceneShader;
			}
		});

		// gizmo batch
		gizmoBatch = new ModelBatch();

		// The selection highlight is a red diffuse material, replaceable through setSelectionMtl.
		selectionMtl = new Material(ColorAttribute.createDiffuse(Color.RED));
	}

	/** Sets-up the UI layer */
	private void setUpUiLayer() {

		// A screen viewport makes one stage unit one screen pixel; Stage3D builds its components
		// on this stage and SurfaceAnchor is given the same stage.
		uiStage = new Stage(new ScreenViewport());
		uiContent = new Stage3D(uiStage);
		uiContent.createComponent();

		surfaceAnchor = new SurfaceAnchor(uiStage);

	}

	/**
	 * subscribe to events
	 */
	private void subscribeToEvents() {
		// subscribe to event
		subscribe(SceneEvent.CLEAR_KEYBOARD_FOCUS.name(), SceneEvent.HIDE_OBJECT.name(), SceneEvent.UNHIDE_ALL.name(),
				SceneEvent.ISOLATED_VIEW.name(), SceneEvent.QUOTS_REQUEST.name(), SceneEvent.HIDE_QUOTS.name(),
				SceneEvent.EDIT_OBJECT.name(), SceneEvent.MODIFY_OBJECT.name(), SceneEvent.OBJECT_CHANGED.name(),
				SceneEvent.DELETE_OBJECT.name(), SceneEvent.CREATE_MOLD.name(), SceneEvent.INVOKE_POLY_DRAWER.name(),
				SceneEvent.REVOKE_PATH_DRAWER.name(), SceneEvent.RESET_CAMERA.name(), SceneEvent.MODE_CHANGED.name(),
				SceneEvent.CAMERA_MODE_CHANGED.name(), SceneEvent.OBJECT_DROP.name(), SceneEvent.SCENE_CHANGED.name(),
				SceneEvent.PASTE.name());

	}

	/** Take views of walls, then a view from the top, using orthogonal projection */
	public List<String> takeWallViews() {

		// Local list of wall fragments that shadows the walls field; its index order names the
		// capture files.
		ArrayList<Object3D> walls = new ArrayList<>();

		for (Wall wall : this.walls) {
			walls.addAll(Arrays.asList(wall.get3DObjects()));
		}

		// prepare wall capture
		ArrayList<String> wallViewsCapture = new ArrayList<>();

		// One orthographic quotation manager and one camera are reused for every view.
		OrthogonalQuotationManager quotationManager = new OrthogonalQuotationManager();

		OrthographicCamera mugshotCamera = new OrthographicCamera();

		for (Object3D wall : walls) {

			if (!(wall.getWorldObject() instanceof WallSide))
				continue;

			WallSide wallSide = (WallSide) wall.getWorldObject();

			Surface surface = wallSide.getSurface();

			// get the center of the wall

			Vector3 center = surface.getStart().cpy().add(surface.getEnd()).scl(.5f);
			Vector3 normal = surface.getNormal();
			// The camera sits one unit off the wall center along the surface normal and looks back
			// at that center.
			mugshotCamera.position.set(center.cpy().add(normal));

			// The view is 1.5 times the wall length and height divided by the surface scale.
			// Example: length 4, height 2.5 and scale 1 give a 6 by 3.75 view with aspect 1.6.
			float length = surface.getLength() * 1.5f / surface.getScale();
			float height = surface.getHeight() * 1.5f / surface.getScale();

			mugshotCamera.viewportWidth = length;
			mugshotCamera.viewportHeight = height;

			mugshotCamera.lookAt(center);
			mugshotCamera.update(true);

			ModelViewer modelViewer = new ModelViewer(1024, length / height);

			ArrayList<Object3D> renderable = new ArrayList<>();

			// keep only objects lying entirely in front of the camera
			actors.forEach(actor -> {

				if (actor.getWorldObject() instanceof WallSide)
					return;

				if (actor.getWorldObject() instanceof GeometryObject) {
					return;
				}

				// An actor is kept only if every bounding-box corner has view-space z of at most
				// 0; the camera looks down -Z, so a corner with z above 0 lies behind it and
				// excludes the actor. Wall sides and geometry objects are never kept.
				for (Vector3 corner : actor.getRotatedBoundingBox().getCorners()) {

					Vector3 viewCorner = corner.mul(mugshotCamera.view);

					if (viewCorner.z > 0) {
						return;
					}

				}

				renderable.add(actor);

			});

			boolean hasElements = renderable.stream()
					.anyMatch(r -> r.getWorldObject() instanceof KitchenElement);

			// A wall view is made only when at least one kitchen element is in front of the wall;
			// the wall fragment itself is then added to the rendered set.
			if (hasElements) {

				renderable.add(wall);
				// render scene

				Pixmap pixmap = modelViewer.render(renderable, mugshotCamera);

				// Saved as vue<n>.png under the project's reporting folder, where n is the
				// fragment's index in the local list.
				String path = projectService.getCurrentProject().get().getProjectDirectory() + File.separator
						+ "reporting" + File.separator + "vue" + walls.indexOf(wall) + ".png";
				File file = new File(path);
				file.getParentFile().mkdirs();

				try {
					file.createNewFile();

					ScreenshotFactory.savePixmapAsPng(pixmap, path);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// generate quotations
				quotationManager.setSources(renderable);
				quotationManager.setCamera(mugshotCamera);
				quotationManager.setBuffer(modelViewer.getFrameBuffer());

				Optional<ZaldaLixProject> currentProject = projectService.getCurrentProject();

				if (currentProject.isPresent()) {
					String folder = currentProject.get().getProjectDirectory() + File.separator + "reporting";
					// The image URL swaps the reporting folder prefix of the file path for a fixed
					// server base; the generated quotations are then exported as SVG.
					quotationManager.setImageURL(path.replace(folder, "http://localhost:8080"));

					quotationManager.generateQuotations();

					String svg = quotationManager.exportSVG();

					wallViewsCapture.add(svg);
				}

			}

			modelViewer.dispose();
			// The viewer is disposed and all actors unhidden after each wall, whether or not a
			// view was made.
			unhideAll();

		}

		// view from the top

		mugshotCamera.position.set(kitchenCenter.cpy().scl(1, 0, 1).add(0, 3, 0));

		// The top view covers 1.5 times the scene's x and z extents; e.g. bounds 4 by 3 give a 6
		// by 4.5 view.
		Vector3 size = kitchenBounds[1].cpy().sub(kitchenBounds[0]).scl(1.5f);

		float length = size.x;
		float height = size.z;

		mugshotCamera.viewportWidth = length;
		mugshotCamera.viewportHeight = height;

		// The camera sits 3 units above the center projected onto the floor and looks straight
		// down; with up set to -Z, +X runs right and -Z runs up in the image.
		mugshotCamera.lookAt(kitchenCenter.cpy().scl(1, 0, 1));
		mugshotCamera.up.set(0, 0, -1);
		mugshotCamera.update(true);

		ModelViewer modelViewer = new ModelViewer(1024, length / height);

		ArrayList<Object3D> renderable = new ArrayList<>();

		// keep only objects lying entirely in front of the camera
		actors.forEach(actor -> {

			// Only geometry objects are excluded here; all wall fragments are added afterwards
			// regardless of position.
			if (actor.getWorldObject() instanceof GeometryObject) {
				return;
			}
			for (Vector3 corner : actor.getRotatedBoundingBox().getCorners()) {

				Vector3 viewCorner = corner.mul(mugshotCamera.view);

				if (viewCorner.z > 0) {
					return;
				}

			}

			renderable.add(actor);

		});

		// add sides
		this.walls.forEach(w -> renderable.addAll(Arrays.asList(w.get3DObjects())));

		boolean hasElements = renderable.stream().anyMatch(r -> r.getWorldObject() instanceof KitchenElement);

		if (hasElements) {
			// render scene

			Pixmap pixmap = modelViewer.render(renderable, mugshotCamera);

			String path = projectService.getCurrentProject().get().getProjectDirectory() + File.separator
					+ "reporting" + File.separator + "vuetop" + ".png";
			File file = new File(path);
			file.getParentFile().mkdirs();

			try {
				file.createNewFile();
				ScreenshotFactory.savePixmapAsPng(pixmap, path);

			} catch (IOException e) {
				e.printStackTrace();
			}

			// generate quotations
			quotationManager.setSources(renderable);
			quotationManager.setCamera(mugshotCamera);
			quotationManager.setBuffer(modelViewer.getFrameBuffer());

			Optional<ZaldaLixProject> currentProject = projectService.getCurrentProject();

			if (currentProject.isPresent()) {
				String folder = currentProject.get().getProjectDirectory() + File.separator + "reporting";
				quotationManager.setImageURL(path.replace(folder, "http://localhost:8080"));
				quotationManager.generateQuotations();
				String svg = quotationManager.exportSVG();
				wallViewsCapture.add(svg);
			}

		}

		modelViewer.dispose();
		unhideAll();

		// Wall views come first in fragment order, followed by the top view when one was made.
		return wallViewsCapture;

	}

	/** Test */
	public void test() {

		// Removes testObject from actors and injects the mould repository when it is still
		// missing.
		actors.remove(testObject);

		if (mouldRepository == null) {
			OSGIUtilities.getInstance().injetcService(this, "mouldRepository");
		}

	}

	/**
	 * unhide all actors
	 */
	public void unhideAll() {

		// Hidden actors go back to the end of actors, and every wall fragment's hidden flag is
		// cleared.
		actors.addAll(hiddenActors);
		hiddenActors.clear();

		for (Wall wall : walls) {
			for (Object3D frag : wall.get3DObjects()) {
				frag.getWorldObject().setHidden(false);
			}
		}

	}

	@Override
	public void updateObject(WorldObject object) {

	}

	@Override
	public void updateWorldObject(Object3D object3d) {

	}

}
