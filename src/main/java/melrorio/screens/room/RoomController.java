/*
 * Maintains the top-view 2D editing stage for the current scene: each WorldObject of the scene
 * gets an Object2D actor on a libGDX Stage, and positions and sizes are converted between stage
 * coordinates and real-world coordinates through a fixed scale and an axis rotation. Scene-bus
 * events reach handle(), which acts only while the handle flag is set and dispatches to reload,
 * update, delete, paste, context-menu and drawing-tool routines. reloadActors rebuilds the actors
 * from the current scene by dropping stale ones, creating missing ones, adapting them to the
 * stage, sorting by altitude and recomputing the critical points that the measurer and polygon
 * drawer snap to. The placement helpers snap moved objects onto wall edges, arcs and neighbours,
 * and updateWorldObject writes stage positions back to the world objects. The tracked actor list,
 * wall surfaces, critical points and marble-extrusion map are shared state that clear() resets,
 * and getInstance lazily creates one shared controller.
 */
package melrorio.screens.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gardaria.zaldalix.input.KeyboardShortcutHandler;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.Event;
import dressing.mathutils.Edge;
import dressing.mathutils.MathUtilities;
import dressing.mathutils.Surface;
import dressing.mathutils.Vector4;
import dressing.model.Intervale;
import dressing.model.ZaldaLixClipBoard;

import melrorio.Commun.AbstractScreen;
import melrorio.Commun.ActionProcessor;
import melrorio.Commun.AltitudeSorter;
import melrorio.Commun.Fleche;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.Measure;
import melrorio.Commun.MeasuresTaker;
import melrorio.Commun.ScreenController;
import melrorio.Commun.TintedPolySpriteBatch;
import melrorio.assets.DrawingHelper;
import melrorio.fabs3d.WoodCovering;
import melrorio.object3d.GeometryObject;
import melrorio.object3d.GeometryObject2D;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Mold2D;
import melrorio.object3d.Object2D;
import melrorio.object3d.Plinth;
import melrorio.object3d.PlinthObject;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.quotation.Quotation;
import melrorio.quotation.QuotationSorter;
import melrorio.scene2d.MultiObjectEventHandler;
import melrorio.scene2d.StageSelector;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.ScreenUtilities;
import melrorio.screens.wall.Wall2D;
import melrorio.shapes.ShapeType;
import melrorio.ui.ActionItem;
import melrorio.ui.Note;
import melrorio.ui.ObjectMenuList;

import geometry.Arc;
import geometry.CompoundShape;
import geometry.Polygon;
import geometry.PolygonDrawer;
import geometry.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.widgets.Display;

import reporting.htmlReporting.ElementReport;

public class RoomController implements ScreenController<Object2D> {
	public static final String TOP_VIEW = "TOP_VIEW";
	private static final String TAG = RoomController.class.getName();

	public Stage stage;
	private CameraController cameraController;
	public Stage uiStage;
	/**
	 * Actors this controller created or re-added for scene objects; getObject,
	 * removeDeletedActors, removeActor and clear work on this list, while the stage can also hold
	 * notes, arrows, the measurer and the polygon drawer, which are not listed here.
	 */
	private final ArrayList<Actor> actors = new ArrayList<Actor>();
	public Polygon polygon;
	public InputMultiplexer inputMultiplexer;
	public static boolean refresh;
	public static Object2D selectedActor;
	public static boolean synchronize;

	private static RoomController instance;
	public ArrayList<Quotation> quotations = new ArrayList<Quotation>();
	private Surface selectedSurface;

	/**
	 * Shared by every controller and created on first use by getPolyBatch.
	 */
	private static PolygonSpriteBatch polyBatch;
	private ArrayList<Edge> edges = new ArrayList<Edge>();
	/**
	 * Attachment positions of every Object2D on the stage; the same list object is handed to the
	 * measurer and the polygon drawer as reference points and is cleared and refilled in place by
	 * calculateCriticalPoints.
	 */
	private ArrayList<Vector2> criticalPoints = new ArrayList<Vector2>();
	/**
	 * Cached by calculateSceneToWorldTranform; the getters hand out copies, but
	 * toRealWorldCoordinate, placeActorOnEdge and updateObject2D read the fields directly, so the
	 * cache must already be filled.
	 */
	private Matrix4 sceneToWorldTransform;
	private Matrix4 worldToSceneTransform;
	/**
	 * Sides of every Wall2D actor; rectifyPosition snaps objects to these shapes.
	 */
	private ArrayList<Shape> wallsSurfaces = new ArrayList<Shape>();
	/**
	 * Pairs each geometry actor with the object whose outline is cut into it; a HashMap holds at
	 * most one cutting object per geometry.
	 */
	private HashMap<GeometryObject2D, Object2D> marbleExtrusions = new HashMap<GeometryObject2D, Object2D>();
	private StageSelector stageSelector;
	/**
	 * While false, handle() ignores every event.
	 */
	private boolean handle;
	private OrthographicCamera stageCamera;
	private ShapeRenderer shapeRenderer;
	private MultiObjectEventHandler multiObjectEventHandler;
	TopViewUiStage uiStageManager;
	private KeyboardShortcutHandler shortcutHandler;
	private IProjectService projectService;
	private Scene scene;
	private boolean debugEdges;

	/**
	 * The two services must be injected before init(), because setUpInputListener adds
	 * shortcutHandler to the multiplexer and the event routines use projectService.
	 */
	public RoomController() {
		OSGIUtilities.getInstance().injetcService(this, "shortcutHandler");
		OSGIUtilities.getInstance().injetcService(this, "projectService");
		init();
	}

	/**
	 * Locks on the class, so concurrent first calls still build a single controller through this
	 * path.
	 */
	public static RoomController getInstance() {
		synchronized (RoomController.class) {
			if (instance == null) {
				instance = new RoomController();
			}
			return instance;
		}
	}

	/**
	 * Builds scene-to-world as R*S: S divides stage x and y by the scale (10000) and keeps z, and
	 * R (the listed matrix after transposition) maps (x, y, z) to (x, z, -y). Stage x therefore
	 * becomes world x, stage z, which holds the unscaled height, becomes world y, and stage y
	 * becomes negated world z. For example, stage (5000, 20000, 0.8) maps to world (0.5, 0.8, -2).
	 * The inverse maps world (x, y, z) back to stage (10000x, -10000z, y).
	 */
	public void calculateSceneToWorldTranform() {
		// scale matrix
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		Vector3 sx = new Vector3(1 / scaleX, 0, 0);
		Vector3 sy = new Vector3(0, 1 / scaleY, 0);
		Vector3 sz = new Vector3(0, 0, 1);
		Matrix4 scaleM = new Matrix4(
				new float[] { sx.x, sx.y, sx.z, 0, sy.x, sy.y, sy.z, 0, sz.x, sz.y, sz.z, 0, 0, 0, 0, 1 });

		Matrix4 rotationM = new Matrix4(
				new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 }).tra();
		// transformation matrix
		sceneToWorldTransform = rotationM.mul(scaleM);
		worldToSceneTransform = sceneToWorldTransform.cpy().inv();
	}

	/**
	 * Returns a copy, so callers may multiply into the result without altering the cached matrix.
	 */
	public Matrix4 getSceneToWorldTransform() {
		if (sceneToWorldTransform == null) {
			calculateSceneToWorldTranform();
		}
		return sceneToWorldTransform.cpy();
	}

	public Matrix4 getWorldToSceneTransform() {
		if (worldToSceneTransform == null) {
			calculateSceneToWorldTranform();
		}
		return worldToSceneTransform.cpy();
	}

	/**
	 * Creates the stage, camera, controllers and UI stage first, because setUpInputListener
	 * registers all of them and needs them to exist.
	 */
	void init() {
		// create a screenViewPort for the topview OrthographicCamera
		stage = new Stage(new ScreenViewport());
		stageCamera = (OrthographicCamera) stage.getCamera();
		stageCamera.setToOrtho(false);
		// Zoom 100 with a ScreenViewport means one screen pixel covers 100 stage units, which at a
		// scale of 10000 is 0.01 world units; resetCamera restores these same values.
		stageCamera.zoom = 100;
		stageCamera.position.set(0, 0, 0);
		stageCamera.update();
		// cameraController
		cameraController = new CameraController(stageCamera);
		// stageSelector
		stageSelector = new StageSelector(stage);
		// object handler
		multiObjectEventHandler = new MultiObjectEventHandler(this);

		uiStageManager = new TopViewUiStage();
		uiStage = uiStageManager.createStage();

		shapeRenderer = new ShapeRenderer();
		shapeRenderer.setAutoShapeType(true);
		// set up the inputMultiplexer that controls keyboard and mouse
		// inputs
		setUpInputListener();
		// Subscribe to events
		subscribeToEvents();
	}

	public void subscribeToEvents() {
		subscribe(SceneEvent.DELETE_OBJECT.name(), SceneEvent.DISPLAY_ACTIONS_MENU.name(),
				SceneEvent.VOID_CLICK.name(), SceneEvent.OBJECT_SELECTED.name(),
				SceneEvent.EDIT_OBJECT.name(), SceneEvent.SHOW_OBJECT.name(), SceneEvent.HIDE_OBJECT.name(),
				SceneEvent.GENERATE_REPORT.name(), SceneEvent.OBJECT_CHANGED.name(),
				SceneEvent.INVOKE_MEASURER.name(), SceneEvent.INVOKE_POLY_DRAWER.name(),
				SceneEvent.RESET_CAMERA.name(), SceneEvent.PASTE.name(), SceneEvent.COMPUTE_SURFACES.name(),
				SceneEvent.SCENE_CHANGED.name(), SceneEvent.OBJECT_DROP.name());
	}

	/**
	 * An InputMultiplexer offers each event to its processors in insertion order and stops at the
	 * first one that reports it handled. The UI stage therefore gets first claim, then keyboard
	 * shortcuts, camera, object handling, the main stage and the selector, with ActionController
	 * last. The multiplexer replaces whatever processor Gdx had before.
	 */
	public void setUpInputListener() {
		inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(uiStage);
		// subscribe to keyboard shortcuts
		inputMultiplexer.addProcessor(shortcutHandler);
		inputMultiplexer.addProcessor(cameraController);
		inputMultiplexer.addProcessor(multiObjectEventHandler);
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(stageSelector);

		inputMultiplexer.addProcessor(new ActionController(this));
		Gdx.input.setInputProcessor(inputMultiplexer);
	}

	public void drawGrid() {
		// Stage units covered by one screen pixel, found by unprojecting two screen points one
		// pixel apart.
		float pixel = stageCamera.unproject(new Vector3(1, 0, 0)).sub(stageCamera.unproject(new Vector3())).len();
		float exponent = (float) Math.floor(Math.log10(pixel));
		// Major spacing is 10^(floor(log10(pixel)) + 3) stage units, which always falls between
		// 100 and 1000 screen pixels; at pixel = 100 the exponent is 2, bigStep is 100000 (10
		// world units, 1000 pixels) and the minor lines come every 10000 units.
		float bigStep = (float) Math.pow(10, exponent + 3);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setProjectionMatrix(stageCamera.combined);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Vector3 mainColor = new Vector3(0.2F, 0.4F, 0.9F);
		Vector3 secondaryColor = new Vector3(0.5F, 0.5F, 0.8F);
		// Screen y grows downward, so the top-right screen corner gives the upper world bound and
		// the bottom-left corner gives the lower bound.
		Vector3 upperBound = stageCamera.unproject(new Vector3(Gdx.graphics.getWidth(), 0, 0));
		Vector3 lowerBound = stageCamera.unproject(new Vector3(0, Gdx.graphics.getHeight(), 0));
		float cursor = 0;
		float halfAxe = 100000;
		// The two axes are drawn in translucent red, 4 pixels wide, spanning ±100000 stage units.
		shapeRenderer.setColor(1, 0, 0, 0.5f);
		shapeRenderer.rectLine(new Vector2(0, -halfAxe), new Vector2(0, halfAxe), 4 * pixel);
		shapeRenderer.rectLine(new Vector2(-halfAxe, 0), new Vector2(halfAxe, 0), 4 * pixel);

		// Lines are walked outward from zero and mirrored on both sides until the cursor passes
		// the larger absolute visible bound, so the grid stays anchored on the origin whatever the
		// camera position.
		while (cursor < Math.max(Math.abs(upperBound.x), Math.abs(lowerBound.x))) {
			shapeRenderer.setColor(mainColor.x, mainColor.y, mainColor.z, 0.2f);
			shapeRenderer.rectLine(new Vector2(cursor, lowerBound.y), new Vector2(cursor, upperBound.y), 2 * pixel);
			shapeRenderer.rectLine(new Vector2(-cursor, lowerBound.y), new Vector2(-cursor, upperBound.y), 2 * pixel);
			float smallCursor = cursor + bigStep / 10;
			shapeRenderer.setColor(secondaryColor.x, secondaryColor.y, secondaryColor.z, 0.2f);
			while (smallCursor < cursor + bigStep) {
				shapeRenderer.rectLine(new Vector2(smallCursor, lowerBound.y), new Vector2(smallCursor, upperBound.y),
						pixel);
				shapeRenderer.rectLine(new Vector2(-smallCursor, lowerBound.y), new Vector2(-smallCursor, upperBound.y),
						pixel);
				smallCursor += bigStep / 10;
			}
			cursor += bigStep;
		}
		cursor = 0;
		while (cursor < Math.max(Math.abs(upperBound.y), Math.abs(lowerBound.y))) {
			shapeRenderer.setColor(mainColor.x, mainColor.y, mainColor.z, 0.2f);
			shapeRenderer.rectLine(new Vector2(lowerBound.x, cursor), new Vector2(upperBound.x, cursor), 2 * pixel);
			shapeRenderer.rectLine(new Vector2(lowerBound.x, -cursor), new Vector2(upperBound.x, -cursor), 2 * pixel);

			float smallCursor = cursor + bigStep / 10;
			shapeRenderer.setColor(secondaryColor.x, secondaryColor.y, secondaryColor.z, 0.2f);
			while (smallCursor < cursor + bigStep) {
				shapeRenderer.rectLine(new Vector2(lowerBound.x, smallCursor), new Vector2(upperBound.x, smallCursor),
						pixel);
				shapeRenderer.rectLine(new Vector2(lowerBound.x, -smallCursor), new Vector2(upperBound.x, -smallCursor),
						pixel);
				smallCursor += bigStep / 10;
			}
			cursor += bigStep;

		}
		shapeRenderer.end();

	}

	/**
	 * With no current scene nothing is added. Otherwise the world object joins the scene and its
	 * new actor is placed at (x, y), but updateObject2D then moves the actor to the world object's
	 * real-world position whenever that position is set, so (x, y) only holds for objects without
	 * one.
	 */
	@Override
	public void dropActor(WorldObject actor, float x, float y) {
		Optional<Scene> scene = projectService.getCurrentScene();
		if (scene.isEmpty()) {
			return;
		}
		scene.get().addActor(actor, false);

		Object2D object2d = actor.create2DObject();
		object2d.adjustTextureAndColors();
		object2d.setPosition(x, y);
		updateObject2D(object2d);

		stage.addActor(object2d);
		// Re-sorting by altitude keeps the draw order correct after the new actor is appended at
		// the end.
		stage.getActors().sort(AltitudeSorter.getSorter());
		actors.add(object2d);

	}

	/**
	 * Recomputes the transforms before adapting the actors, because adaptObjectsToStage positions
	 * them through those transforms.
	 */
	public void resizeStage() {
		calculateSceneToWorldTranform();
		adaptObjectsToStage();
	}

	@Override
	public void reloadActors() {
		Optional<Scene> currenScene = projectService.getCurrentScene();
		if (currenScene.isEmpty()) {
			return;
		}
		// The scene field is also read by removeDeletedActors and addSurfaceSelector, so it must
		// be set before removeDeletedActors runs.
		scene = currenScene.get();
		if (marbleExtrusions != null) {
			marbleExtrusions.clear();
		}
		removeDeletedActors();
		// Objects whose actor fails to adjust textures and colors are collected here and removed
		// from the scene only after the loop, so the scene's object list is not modified while it
		// is being iterated.
		ArrayList<WorldObject> erronousObjects = new ArrayList<WorldObject>();
		for (WorldObject wObject : scene.getSceneObjects()) {
			Actor actor = getObject(wObject);
			if (actor == null) {
				actor = wObject.create2DObject();
				try {
					((Object2D) actor).adjustTextureAndColors();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("deleting object " + ((Object2D) actor).getWorldObject());
					erronousObjects.add(wObject);
					continue;
				}

				addObject2D(actor);
			} else if (!stage.getActors().contains(actor, true)) {
				stage.addActor(actor);
			}
		}
		for (WorldObject erronous : erronousObjects) {
			projectService.getCurrentScene().get().removeWorldObject(erronous);
		}
		adaptObjectsToStage();
		stage.getActors().sort(AltitudeSorter.getSorter());

		for (Note note : scene.getNotes()) {
			// Only notes and arrows with no context are placed on the top-view stage, and each is
			// added at most once.
			if (note.getContext() == null && !stage.getActors().contains(note, true)) {
				stage.addActor(note);
			}
		}

		for (Measure measure : scene.getMeasures()) {
		}

		for (Fleche fleche : scene.getFleches()) {
			if (fleche.getContext() == null && !stage.getActors().contains(fleche.getFlecheSegment(), true)) {
				stage.addActor(fleche.getFlecheSegment());
			}
		}

		calculateCriticalPoints();
	}

	/**
	 * Appends a wall's sides straight to wallsSurfaces so snapping sees the new wall without a
	 * full calculateWallSurfaces pass.
	 */
	private void addObject2D(Actor actor) {
		actors.add(actor);
		stage.addActor(actor);
		if (actor instanceof Wall2D) {
			if (wallsSurfaces == null)
				wallsSurfaces = new ArrayList<Shape>();
			wallsSurfaces.addAll(((Wall2D) actor).getSides());
		}
	}

	/**
	 * Uses an index loop over the stage's own array. Top view and rotated vertices are set after
	 * updateObject2D has applied the size, position, origin and rotation.
	 */
	public void adaptObjectsToStage() {
		for (int i = 0; i < stage.getActors().size; i++) {
			Actor actor = stage.getActors().get(i);
			if (actor instanceof Object2D) {
				updateObject2D((Object2D) actor);
				((Object2D) actor).setTopView(true);
				((Object2D) actor).calculateRotatedVertices();

			}
		}
	}

	/**
	 * Takes the actor's centre (lower-left corner plus half its size) and keeps the height in z:
	 * the existing world y, or half the object's height when it has no position yet, so the object
	 * rests on zero. For example, an actor at (0, 0) of size 6000x4000 with height 0.8 and no
	 * position gives stage (3000, 2000, 0.4), which maps to world (0.3, 0.4, -0.2).
	 */
	@Override
	public void updateWorldObject(Object2D object2d) {
		Vector3 position = new Vector3();
		position.x = object2d.getX() + 0.5f * object2d.getWidth();
		position.y = object2d.getY() + 0.5f * object2d.getHeight();
		if (object2d.getWorldObject().getRealWorldPosition() == null)
			position.z = 0.5f * object2d.getWorldObject().getRealWorldDimension().y;
		else
			position.z = object2d.getWorldObject().getRealWorldPosition().y;
		Matrix4 transform = getSceneToWorldTransform();
		object2d.getWorldObject().setRealWorldPosition(position.mul(transform));
	}

	/**
	 * Width comes from the world x dimension and depth from the world z dimension, both times
	 * 10000. The world centre is mapped to stage coordinates and shifted by half the size to the
	 * lower-left corner; world (0.3, 0.4, -0.2) with size 6000x4000 becomes setPosition(0, 0).
	 */
	private void updateKitchenElement(KitchenElement element) {
		Object2D object2D = getObject(element);
		if (object2D != null) {
			Vector4 realDim = object2D.getWorldObject().getRealWorldDimension();
			float width = getScaleX() * object2D.getWorldObject().getRealWorldDimension().x;
			float height = realDim.z;
			height *= getScaleY();
			object2D.setWidth(width);
			object2D.setHeight(height);
			if (element.getRealWorldPosition() != null) {
				Matrix4 worldToStageTransform = getWorldToSceneTransform();
				Vector3 pos = object2D.getWorldObject().getRealWorldPosition().cpy().mul(worldToStageTransform);
				pos.x -= width / 2;
				pos.y -= height / 2;
				object2D.setPosition(pos.x, pos.y);
			}

			object2D.setOrigin(width / 2, height / 2);
			object2D.setRotation(object2D.getWorldObject().getRotation());
		}
	}

	/**
	 * Wall geometry changes alter the wall's sides, so the snapping surfaces are rebuilt
	 * afterwards.
	 */
	private void updateWall(Wall wall) {
		Wall2D wall2D = (Wall2D) getActor(wall);
		if (wall2D != null) {
			wall2D.geometryChanged();
			wall2D.setVisible(true);
			calculateWallSurfaces();
		}
	}

	private void updateGeometryObject(GeometryObject geometryObject) {
		GeometryObject2D geometryObject2D = (GeometryObject2D) getActor(geometryObject);
		if (geometryObject2D != null) {
			geometryObject2D.geometryChanged();
			geometryObject2D.setVisible(true);
			calculateWallSurfaces();
		}
	}

	/**
	 * Deferred with postRunnable, so the geometry is rebuilt on the application's render thread
	 * during a later frame rather than inside the caller.
	 */
	private void updatePlinth(PlinthObject plinth) {
		Gdx.app.postRunnable(() -> {
			Plinth geometryObject2D = (Plinth) getActor(plinth);
			if (geometryObject2D != null) {
				geometryObject2D.geometryChanged();
				geometryObject2D.setVisible(true);
			}
		});

	}

	private void updateWoodCovering() {
	}

	/**
	 * Same sizing and centring as updateKitchenElement, followed by a "position" property change
	 * notification. A Mold2D receives the cached worldToSceneTransform field itself rather than a
	 * copy.
	 */
	public void updateObject2D(Object2D object2D) {
		float width = getScaleX() * object2D.getWorldObject().getRealWorldDimension().x;
		float height = getScaleY() * object2D.getWorldObject().getRealWorldDimension().z;
		object2D.setWidth(width);
		object2D.setHeight(height);
		if (object2D.getWorldObject().getRealWorldPosition() != null) {
			Matrix4 worldToStageTransform = getWorldToSceneTransform();
			Vector3 pos = object2D.getWorldObject().getRealWorldPosition().cpy().mul(worldToStageTransform);
			pos.x -= width / 2;
			pos.y -= height / 2;
			object2D.setPosition(pos.x, pos.y);
		}
		object2D.setOrigin(width / 2, height / 2);
		object2D.setRotation(object2D.getWorldObject().getRotation());
		object2D.firePropertyChange("position", 2, 1);
		if (object2D instanceof Mold2D) {
			((Mold2D) object2D).setWorldToStageTransform(worldToSceneTransform);
		}
	}

	/**
	 * Null objects and objects without a tracked actor are ignored. The type checks run in order,
	 * so an object matching several types takes the first branch that applies.
	 */
	@Override
	public void updateObject(WorldObject object) {
		if (object == null)
			return;
		Object2D target = getObject(object);
		if (target == null)
			return;
		if (object instanceof KitchenElement) {

			updateKitchenElement((KitchenElement) object);

		} else if (object instanceof Wall) {
			updateWall((Wall) object);

		} else if (object instanceof PlinthObject) {
			updatePlinth((PlinthObject) object);
		} else if (object instanceof GeometryObject) {
			updateGeometryObject((GeometryObject) object);

		}

		else if (object instanceof WoodCovering) {
			updateWoodCovering();
		} else

		{
			updateObject2D(getObject(object));
		}

	}

	/**
	 * First pass: a geometry that no longer contains its recorded object loses its extrusion
	 * nodes. The pairs are collected in a separate list and removed afterwards, because removing
	 * from the map while iterating its keys would fail.
	 */
	public void resolveMarbleExtrusion() {
		if (marbleExtrusions == null) {
			marbleExtrusions = new HashMap<GeometryObject2D, Object2D>();
		}

		// first make sure that the containers are correct
		ArrayList<GeometryObject2D> marbleToRemove = new ArrayList<GeometryObject2D>();

		for (GeometryObject2D marble : marbleExtrusions.keySet()) {
			if (!marble.contains(marbleExtrusions.get(marble))) {
				marbleToRemove.add(marble);
				marble.getGeometry().getExtrusion().getNodes().clear();
			}
		}
		// update marbles that need adjustments
		for (GeometryObject2D marble : marbleToRemove) {
			marbleExtrusions.remove(marble);
			marble.calculateVerticesData();
			marble.getWorldObject().setRequireRefrech(true);
		}

		// add the new extrusions
		ArrayList<GeometryObject2D> geometries = getGeometries();
		// Every non-geometry Object2D flagged as an extrusion maker and contained in a geometry
		// cuts a hole; because the map keeps one object per geometry, a later maker in the same
		// geometry replaces the earlier entry.
		for (GeometryObject2D geometry : geometries) {
			for (Actor actor : stage.getActors()) {
				if (geometries.contains(actor)) {
					continue;
				}
				if (actor instanceof Object2D) {
					Object2D object2D = (Object2D) actor;
					Object isExtrusionMaker = object2D.getWorldObject().getProperties()
							.getOrDefault("is_extrusin_maker", false);
					boolean extrusionMaker = false;
					// The "is_extrusin_maker" property may be stored as text or as a Boolean; a
					// missing property counts as false.
					if (isExtrusionMaker instanceof String) {
						extrusionMaker = Boolean.parseBoolean((String) isExtrusionMaker);
					} else {
						extrusionMaker = (boolean) isExtrusionMaker;
					}
					if (extrusionMaker && geometry.contains(object2D)) {
						// make a hole
						makeExtrusion(geometry, object2D);
					}
				}
			}
		}
	}

	/**
	 * Copies the object's rotated vertices so the actor's own vertices stay untouched, then maps
	 * each copy into the geometry's local frame with its inverse model matrix (z = 0). The result
	 * is a single-polygon extrusion set on the geometry, the geometry is marked perforated and
	 * needing refresh, and the pair is recorded.
	 */
	private void makeExtrusion(GeometryObject2D geometry, Object2D object2d) {
		CompoundShape extrusion = new CompoundShape();
		ArrayList<Vector2> extrusionVertices = new ArrayList<Vector2>();
		for (int i = 0; i < object2d.getRotatedVertices().size(); i++) {
			extrusionVertices.add(new Vector2(object2d.getRotatedVertices().get(i)));
		}
		Vector3 tmp = new Vector3();
		for (Vector2 v : extrusionVertices) {
			tmp.set(v, 0).mul(geometry.getInverseModel());
			v.set(tmp.x, tmp.y);
		}

		Polygon polygon = new Polygon();
		polygon.setVertices(extrusionVertices);
		extrusion.addNode(polygon);
		geometry.getWorldObject().getGeometry().setExtrusion(extrusion);
		geometry.getWorldObject().getGeometry().setPerfored(true);
		geometry.getWorldObject().setRequireRefrech(true);
		// save extrusion
		marbleExtrusions.put(geometry, object2d);
	}

	/**
	 * Compares tracked actors with the scene's objects using the scene field, so reloadActors must
	 * set that field first. Removals from the tracked list are deferred until after the loop to
	 * avoid modifying it while it is iterated, and wall surfaces are rebuilt only when a wall was
	 * dropped.
	 */
	public void removeDeletedActors() {
		ArrayList<Actor> garbage = new ArrayList<Actor>();
		boolean recalculateSurfaces = false;
		for (Actor actor : actors) {

			if (actor instanceof Object2D) {
				Object2D object2D = (Object2D) actor;
				if (!scene.getSceneObjects().contains(object2D.getWorldObject())) {
					object2D.remove();
					((Object2D) actor).dispose();
					garbage.add(actor);
				}
			}
			if (actor instanceof Plinth) {
				Plinth object2D = (Plinth) actor;
				if (!scene.getSceneObjects().contains(object2D.getWorldObject())) {
					object2D.remove();
					garbage.add(actor);
				}
			}
			if (actor instanceof Wall2D) {
				Wall2D object2D = (Wall2D) actor;
				if (!scene.getSceneObjects().contains(object2D.getWorldObject())) {
					object2D.remove();
					garbage.add(actor);
					recalculateSurfaces = true;
				}
			} 
		}

		for (Actor actor : garbage)
			actors.remove(actor);
		if (recalculateSurfaces)
			calculateWallSurfaces();
	}

	/**
	 * Writes every Object2D's stage position back to its world object through updateWorldObject.
	 */
	public void updateActorsRealWorldPosition() {
		for (Actor actor : getStage().getActors()) {
			if (actor instanceof Object2D) {
				updateWorldObject((Object2D) actor);
			}
		}
	}

	/**
	 * Collects dimension lines for walls and modelled objects whose outer quotation is enabled, or
	 * all of them when outer quotations are shown globally. Wall2D actors add all of their
	 * quotations under the global flag. Iterates a snapshot copy of the stage actors, and the
	 * result replaces QuotationSorter's list.
	 */
	public void createQuotations() {
		if (quotations == null)
			quotations = new ArrayList<Quotation>();
		quotations.clear();
		Array<Actor> actors = new Array<Actor>();
		actors.addAll(stage.getActors());
		for (Actor actor : actors) {
			if (actor instanceof Object2D) {
				Object2D object2d = (Object2D) actor;
				if (object2d.getWorldObject() instanceof Wall
						|| object2d.getWorldObject().getType().equals(WorldObject.ObjectType.MODELED)) {
					if (object2d.getWorldObject().isDrawOuterQuotation() || ActionProcessor.isShowOuterQuotations()) {
						ArrayList<Quotation> quots = object2d.getQuotations();
						// keep the longer of the two quotations
						if (quots.size() != 1 && !(quots.get(0).getLength() > quots.get(1).getLength())) {
							quotations.add(quots.get(1));
						} else {
							quotations.add(quots.get(0));
						}
					}
				}
			}
			if (actor instanceof Wall2D && ActionProcessor.isShowOuterQuotations()) {
				quotations.addAll(((Wall2D) actor).getQuotations());
			}

		}
		QuotationSorter.getInstance().setQuotations(quotations);

	}

	/**
	 * Recomputes the points, then draws each as a gold circle of radius 3 with the debug renderer,
	 * and leaves the renderer's color set to black.
	 */
	public void drawCriticalPoints() {
		calculateCriticalPoints();
		DrawingHelper.getDebugRenderer().begin(ShapeRenderer.ShapeType.Filled);
		DrawingHelper.getDebugRenderer().setColor(Color.GOLD);
		for (Vector2 point : criticalPoints) {
			DrawingHelper.getDebugRenderer().circle(point.x, point.y, 3);
		}
		DrawingHelper.getDebugRenderer().setColor(Color.BLACK);
		DrawingHelper.getDebugRenderer().end();
	}

	public void calculateCriticalPoints() {
		if (criticalPoints == null) {
			criticalPoints = new ArrayList<Vector2>();
		} else {
			criticalPoints.clear();
		}
		// toArray iterates a copy, so actors added or removed during the calculation do not
		// disturb the loop.
		for (Actor actor : stage.getActors().toArray()) {
			if (actor instanceof Object2D) {
				Object2D object2D = (Object2D) actor;
				criticalPoints.addAll(object2D.calculateAttachmentPosition());
			}
		}
	}

	/**
	 * Skips the target and walls, and only considers objects whose vertical extent (centre y ±
	 * half height) overlaps the target's by more than a point. For example, target y 0.4 and
	 * height 0.8 gives [0, 0.8], and a brother at y 1.2 and height 0.8 gives [0.8, 1.6], which
	 * touch at a single point and are skipped. The nearest centre in 3D wins, ties go to the later
	 * object, and objects 10,000,000 or more away are never chosen.
	 */
	public static WorldObject getClosest(WorldObject target, Array<WorldObject> brothers) {
		if (target == null || brothers == null || brothers.size < 1)
			return null;

		Vector3 targetPos = target.getRealWorldPosition();
		Vector4 targetDim = target.getRealWorldDimension();
		WorldObject closest = null;
		float distance = 10000000;
		for (WorldObject objectX : brothers) {
			if (objectX.equals(target) || objectX instanceof Wall)
				continue;
			Vector3 objectXPos = objectX.getRealWorldPosition();
			Vector4 objectXDim = objectX.getRealWorldDimension();
			Intervale yintTarget = new Intervale(targetPos.y - targetDim.y / 2, true, targetPos.y + targetDim.y / 2,
					true);
			Intervale yintBro = new Intervale(objectXPos.y - objectXDim.y / 2, true, objectXPos.y + objectXDim.y / 2,
					true);
			Intervale yIntesect = yintBro.getintersection(yintTarget);
			if (yIntesect == null || yIntesect.isPoint()) {
				continue;
			}
			float a = (targetPos.x - objectXPos.x);
			float b = (targetPos.y - objectXPos.y);
			float c = (targetPos.z - objectXPos.z);
			double dist = Math.sqrt(a * a + b * b + c * c);
			if (dist <= distance) {
				closest = objectX;
				distance = (float) dist;
			}

		}
		return closest;
	}

	/**
	 * Moves the target's real-world position along the brother surface's unit normal by the plan
	 * distance (x, z) from the midpoint of the target's facing surface to the brother surface
	 * line. If the vector to the closest point on that line points against the normal, the
	 * distance is negated, so the move always heads toward the line. The position vector returned
	 * by the world object is modified in place, and the actor is then passed to the active screen
	 * controller's updateWorldObject.
	 */
	public void adaptobjecttoBrothersBySurface(Object2D object2d) {
		ArrayList<WorldObject> brothers = new ArrayList<WorldObject>();
		brothers.addAll(projectService.getCurrentScene().get().getSceneObjects());
		brothers.remove(object2d.getWorldObject());
		WorldObject target = object2d.getWorldObject();
		if (brothers != null && brothers.size() > 0) {
			ArrayList<Surface> surfaces = RoomController.getClosestbrotherSurface(target, brothers);
			if (surfaces != null) {

				Surface broSurface = surfaces.get(0);

				Surface targetSurface = surfaces.get(1);

				Vector3 normale = broSurface.getNormal().cpy().nor();

				Vector2 middle = new Vector2(targetSurface.getStart().x + targetSurface.getEnd().x,
						targetSurface.getStart().z + targetSurface.getEnd().z).scl(0.5f);

				float dist = MathUtilities.lineToPointDistance(middle.x, middle.y, broSurface.getStart().x,
						broSurface.getStart().z, broSurface.getEnd().x, broSurface.getEnd().z);
				Vector2 point = MathUtilities.getclosestPoint(middle.x, middle.y, broSurface.getStart().x,
						broSurface.getStart().z, broSurface.getEnd().x, broSurface.getEnd().z);

				Vector2 vector = point.cpy().sub(middle);

				float scalar = vector.cpy().dot(new Vector2(normale.x, normale.z));
				if (scalar < 0) {
					dist *= -1;
				}
				normale.scl(dist);

				target.getRealWorldPosition().add(normale);

			} else {
				System.err.println("surfaces is null");
			}
		}

		((AbstractScreen) Scene.game.getScreen()).getController().updateWorldObject(object2d);

	}

	/***
	 * 
	 * @param target
	 * @param brothers
	 * @return an array of 2 surfaces, first is brother, second the target
	 */
	public static ArrayList<Surface> getClosestbrotherSurface(WorldObject target, ArrayList<WorldObject> brothers) {
		if (target == null || brothers == null || brothers.size() < 1)
			return null;

		Vector3 targetPos = target.getRealWorldPosition();
		Vector4 targetDim = target.getRealWorldDimension();
		Surface closestsurface = null;
		Surface surfacetarget = null;

		float distance = 10000000;
		// Container boxes are updated before their faces are read, so the surfaces reflect the
		// current position and size.
		target.getContainerBox().update();
		ArrayList<Surface> targetsurfaces = new ArrayList<Surface>();
		targetsurfaces.add(target.getContainerBox().getFace());
		targetsurfaces.add(target.getContainerBox().getBack());
		targetsurfaces.add(target.getContainerBox().getLeft());
		targetsurfaces.add(target.getContainerBox().getRight());

		// Hidden, POLY, MODELED and wall objects, and objects with no real vertical overlap with
		// the target, are never candidates.
		for (WorldObject bro : brothers) {
			if (bro.equals(target))
				continue;
			if (bro.isHidden())
				continue;
			if (bro.getType().equals(WorldObject.ObjectType.POLY))
				continue;
			if (bro.getType().equals(WorldObject.ObjectType.MODELED))
				continue;
			if (bro instanceof Wall)
				continue; // ignore walls

			Vector3 objectXPos = bro.getRealWorldPosition();
			Vector4 objectXDim = bro.getRealWorldDimension();
			Intervale yintTarget = new Intervale(targetPos.y - targetDim.y / 2, true, targetPos.y + targetDim.y / 2,
					true);
			Intervale yintBro = new Intervale(objectXPos.y - objectXDim.y / 2, true, objectXPos.y + objectXDim.y / 2,
					true);
			Intervale yIntesect = yintBro.getintersection(yintTarget);
			if (yIntesect == null || yIntesect.isPoint()) {
				continue;
			}

			bro.getContainerBox().update();
			ArrayList<Surface> surfaces = new ArrayList<Surface>();
			surfaces.add(bro.getContainerBox().getFace());
			surfaces.add(bro.getContainerBox().getBack());
			surfaces.add(bro.getContainerBox().getLeft());
			surfaces.add(bro.getContainerBox().getRight());

			for (Surface targetSurface : targetsurfaces) {
				for (Surface surface : surfaces) {

					// A pair qualifies only when the target's plan centre passes iscontains
					// against the brother surface segment and the two normals are collinear and
					// opposite, meaning the faces look at each other.
					if (MathUtilities.iscontains(targetPos.x, targetPos.z, surface.getStart().x, surface.getStart().z,
							surface.getEnd().x, surface.getEnd().z)) {

						if (!targetSurface.getNormal().isCollinearOpposite(surface.getNormal())) {
							continue;
						}

						float pdistance = MathUtilities.lineToPointDistance(targetPos.x, targetPos.z,
								surface.getStart().x, surface.getStart().z, surface.getEnd().x, surface.getEnd().z);
						// The gap is the centre's distance to the surface line minus half the
						// target's width and must be under 0.1 world units; width 0.6 with the
						// centre 0.35 away gives 0.05 and is accepted, while 0.45 away gives 0.15
						// and is rejected. The distance does not depend on which target face is
						// tested, so with the strict comparison the first opposing face in face,
						// back, left, right order is kept.
						float xdistance = Math.abs(pdistance) - target.getRealWorldDimension().x / 2;
						if (xdistance < 0.1f && (Math.abs(pdistance) < Math.abs(distance))) {
							closestsurface = surface;
							surfacetarget = targetSurface;

							distance = Math.abs(pdistance);
						}
					}
				}

			}

		}

		if (closestsurface != null && surfacetarget != null) {
			ArrayList<Surface> surfaces = new ArrayList<Surface>();
			surfaces.add(closestsurface);
			surfaces.add(surfacetarget);
			return surfaces;
		} else {
			return null;
		}

	}
	/**
	 * Project and place the actor on the choosen edge.
	 * 
	 * @param edge
	 * @param object2D
	 */
	public void placeActorOnEdge(Edge edge, Object2D object2D) {
		// Any failure while reading the model's "role" property leaves the role empty, and only
		// the value "door" is treated specially.
		String role="";
		try {
			role=object2D.getWorldObject().getModel().getInfo().getProperties().getProperty("role","");
		}catch(Exception e) {
			role="";
		}
		

		// first update the rotation of the actor if necessary so that it takes the edge
		// rotation
		Vector2 translation = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
		Vector2 edgeConnection = null;
		for (Vector2 edgeCorner : edge.getVertices()) {
			for (Vector2 corner : object2D.getRotatedVertices()) {
				Vector2 translationToCorner = edgeCorner.cpy().sub(corner);
				if (translationToCorner.len2() < translation.len2()) {
					translation.set(translationToCorner);
					edgeConnection = edgeCorner;
				}
			}
		}

		// Corner snap: when some actor corner lies within 20 stage units (0.002 world units) of an
		// edge corner and the object is not a constraint, the actor is aligned corner-to-corner
		// and the method returns without the projection steps below.
		if (translation.len() < 20 && !object2D.getWorldObject().isConstraint()) {
			float rotation = edge.getRotation();
			float objectRotation = object2D.getRotation();
			// The rotation is reset to the edge rotation minus 180 only when the angular
			// difference is not close to a multiple of 90. Edge 90 and object 0 give 90 % 90 = 0,
			// so nothing changes; edge 45 and object 0 give 45, so the rotation becomes -135.
			if (Math.round(Math.abs(rotation - objectRotation)) % 90 > 1) {
				rotation -= 180;
				object2D.getWorldObject().setRotation(rotation);
				object2D.setRotation(rotation);
			}
			// After a rotation change the nearest corner to the chosen edge corner is searched
			// again before moving.
			Vector2 translationToCorner = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
			for (Vector2 corner : object2D.getRotatedVertices()) {
				Vector2 trans = edgeConnection.cpy().sub(corner);
				if (trans.len2() < translationToCorner.len2()) {
					translationToCorner.set(trans);
				}
			}

			// second move the actor by the rotated vertices that are near to the edge
			object2D.moveBy(translationToCorner.x, translationToCorner.y);
			return;
		}
		// first project the placement on the edge
		Vector2 positionOnEdge = edge.projectPoint(object2D.getAbsoluteOrigin());
		// The width is converted to stage length through the transform with translation cancelled:
		// 0.6 world units becomes 6000 stage units, so halfLength is 3000.
		float x = object2D.getWorldObject().getRealWorldDimension().x;
		// constraints get a small extra length
		if (object2D.getWorldObject().isConstraint()) {
			x += 0.10f;
		}
		float lengthOnScreen = new Vector3(x, 0, 0).mul(worldToSceneTransform)
				.sub(new Vector3().mul(worldToSceneTransform)).len();
		float halfLength = lengthOnScreen / 2;
		// then fix it on the edge's nearest end
		float dst0 = positionOnEdge.dst(edge.getV0());
		float dst1 = positionOnEdge.dst(edge.getV1());
		// 0.05 world units, which is 500 stage units. For example, dst0 = 3300 with halfLength
		// 3000 leaves a gap of 300, which is below 500, so the centre is put exactly 3000 from V0
		// and the object sits flush with that end. Objects already overhanging the end give a
		// negative gap and snap as well.
		float maxThreshold = 0.05f * getScaleX();
		if (dst0 < dst1) {
			if (dst0 - halfLength < maxThreshold) {
				positionOnEdge.set(edge.getV0().cpy().add(edge.getDirector().nor().scl(halfLength)));
			}
		} else {
			if (dst1 - halfLength < maxThreshold) {
				positionOnEdge.set(edge.getV1().cpy().add(edge.getDirector().nor().scl(-halfLength)));
			}
		}

		// third move it
		Vector2 translation2 = positionOnEdge.sub(object2D.getAbsoluteOrigin());
		// Ordinary objects are pushed out by half their depth along the edge normal so their back
		// lies on the edge. Constraints go the other way: doors by a quarter of their depth, other
		// constraints by half their depth less 0.035 world units (350 stage units).
		if (object2D.getWorldObject().isConstraint()) {
			if (role.equals("door")) {
				translation2.add(edge.getNormal().scl(-object2D.getHeight() / 4));
			} else
				translation2.add(edge.getNormal().scl(-object2D.getHeight() / 2 + 0.035f * getScaleX()));
		} else {
			translation2.add(edge.getNormal().scl(object2D.getHeight() / 2));
		}
		object2D.moveBy(translation2.x, translation2.y);

		// rectify rotation
		float rotation = 180 + edge.getRotation();
		object2D.getWorldObject().setRotation(rotation);
		object2D.setRotation(rotation);

		// Constraints are registered with the scene at the projection of their origin on the edge,
		// keeping their current world height, converted to world coordinates; doors go through
		// addDoor and all other constraints through addConstraint.
		Scene scene = projectService.getCurrentScene().get();
		if (object2D.getWorldObject().isConstraint()) {
			Vector3 center = new Vector3(edge.projectPoint(object2D.getAbsoluteOrigin()),
					object2D.getWorldObject().getRealWorldPosition().y).mul(getSceneToWorldTransform());
			if (role.equals("door"))
				scene.addDoor(object2D.getWorldObject(), center);
			else
				scene.addConstraint(object2D.getWorldObject(), center);
		}
	}

	/**
	 * Moves the actor onto the arc from its projected position, then turns it to face the arc
	 * centre: the rotation is the angle of the centre-to-origin vector plus 180, so an origin
	 * straight above the centre (90 degrees) gives 270.
	 */
	public void placeActorOnArc(Arc arc, Object2D object2D) {
		// first project the placement on the edge
		Vector2 positionOnEdge = arc.projectPoint(object2D.getAbsoluteOrigin());
		// then align the middel to the edge
		Vector2 translation = positionOnEdge.sub(object2D.getAbsoluteOrigin());

		Vector2 trans = object2D.getAbsoluteOrigin().cpy().sub(positionOnEdge).nor().scl(object2D.getWidth() / 2);
		translation.sub(trans);
		object2D.moveBy(translation.x, translation.y);

		// fix rotation
		// find the vector that connects the current placement to the center of the arc
		// and fix rotation
		Vector2 tangent = object2D.getAbsoluteOrigin().sub(arc.getCenter());
		float rotation = tangent.angle() + 180;
		object2D.getWorldObject().setRotation(rotation);
		object2D.setRotation(rotation);

	}

	/**
	 * Matches by identity against a snapshot of the stage actors; with several matches the last
	 * one is returned, and with no selection the result is null.
	 */
	public Object2D getSelectedActor() {
		Object2D object2D = null;
		WorldObject selected = projectService.getCurrentScene().get().getSelectedobject();
		if (selected != null) {
			Array<Actor> actors = new Array<Actor>();
			actors.addAll(getStage().getActors());
			for (Actor actor : actors) {
				if (actor instanceof Object2D && ((Object2D) actor).getWorldObject() == selected) {
					object2D = (Object2D) actor;
				}
			}
			return object2D;
		} else {
			return object2D;
		}
	}

	/**
	 * The topic must name a SceneEvent constant, since valueOf throws for any other string.
	 */
	@Override
	public void handle(Event event) {
		if (!handle) {
			return;
		}
		SceneEvent EVENT = SceneEvent.valueOf(event.getTopic());
		switch (EVENT) {
		case DISPLAY_ACTIONS_MENU:
			displayRightClickMenu(event.getData());
			break;
		case VOID_CLICK:
			// clear selection
			GroupSelection.getInstance().clearSelection();
			// remove object menu if any
			removeObjectMenuList();
			break;
		case OBJECT_SELECTED:
			// remove object menu if any
			removeObjectMenuList();
			break;
		case EDIT_OBJECT:
			// Editing runs later on the SWT display thread through asyncExec, not on the thread
			// that delivered the event.
			Display.getDefault().asyncExec(() -> editObject(event));
			break;
		case SHOW_OBJECT:
			showElement(event);
			break;
		case HIDE_OBJECT:
			hideElement(event);
			break;
		case GENERATE_REPORT:
			generateReport(event);
			break;
		case OBJECT_DROP:
			objectDropped((Map<String, Object>) event.getData());
			break;
		case OBJECT_CHANGED:
			updateObject((WorldObject) event.getData());
			break;
		case RESET_CAMERA:
			resetCamera();
			break;
		case DELETE_OBJECT:
			removeActor(event.getData());
			break;
		case INVOKE_MEASURER:
			invokeMeasurer();
			break;
		case INVOKE_POLY_DRAWER:
			drawShape((ShapeType) event.getData());
			break;
		case COMPUTE_SURFACES:
			calculateWallSurfaces();
			// the room's outer dimensions follow its walls
			createQuotations();
			break;
		case SCENE_CHANGED:
			// Clearing first removes every tracked actor, so reloadActors recreates them all from
			// the new scene.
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
	 * The measurer is added to the stage once, then given the freshly recomputed critical points
	 * before it begins.
	 */
	private void invokeMeasurer() {
		if (!stage.getActors().contains(MeasuresTaker.getInstance(), true))
			stage.addActor(MeasuresTaker.getInstance());
		calculateCriticalPoints();
		MeasuresTaker.getInstance().setReferencePoints(criticalPoints);
		MeasuresTaker.getInstance().begin();
	}

	private void removeObjectMenuList() {
		ObjectMenuList.getInstance(null).remove();
	}

	/**
	 * The location defaults to (600, 600) when missing. Its y is flipped in place, which also
	 * changes the caller's vector, to turn a bottom-origin position into the top-origin screen
	 * coordinates that screenToStageCoordinates expects.
	 */
	public void objectDropped(Map<String, Object> data) {
		WorldObject object = (WorldObject) data.get("object");
		Vector2 screenLocation = (Vector2) data.getOrDefault("location", new Vector2(600f, 600f));
		screenLocation.y = Gdx.graphics.getHeight() - screenLocation.y;
		Vector2 stageLocation = stage.screenToStageCoordinates(screenLocation.cpy());
		dropActor(object, stageLocation.x, stageLocation.y);
	}

	/**
	 * Only kitchen elements produce a report; any other payload is ignored.
	 */
	private void generateReport(Event event) {
		if (event.getData() != null && event.getData() instanceof KitchenElement) {
			KitchenElement kitchenElement = (KitchenElement) event.getData();
			ElementReport report = new ElementReport(kitchenElement);
			report.generate(true);
		}
	}

	/**
	 * Re-adds the object's tracked actor to the stage if it is missing and re-sorts by altitude;
	 * any exception along the way is only logged.
	 */
	private void showElement(Event event) {
		if (event.getData() instanceof WorldObject) {
			Object2D object2D = null;
			try {
				object2D = getObject((WorldObject) event.getData());
				if (!stage.getActors().contains(object2D, true)) {
					stage.addActor(object2D);
				}
				stage.getActors().sort(AltitudeSorter.getSorter());

			} catch (Exception e) {
				System.err.println("error displaying object2D " + event.getData());
			}
		}

	}

	private void hideElement(Event event) {
		Object data = event.getData();
		if (data != null && data instanceof WorldObject) {
			projectService.getCurrentScene().get().hide((WorldObject) data);
		}

	}

	private void editObject(Event event) {
		Object target = event.getData();
		if (target instanceof Wall2D) {
			editWall((Wall2D) target);
		}

	}

	/**
	 * The location arrives in stage coordinates and is mapped to screen coordinates and then into
	 * the UI stage. The menu is flipped left if it would pass the right edge, and placed one menu
	 * height below the point unless that goes under zero. For example, height 200 at y 150 gives
	 * -50, so it returns to 150.
	 */
	@SuppressWarnings("unchecked")
	private void displayRightClickMenu(Object data) {
		if(projectService.getCurrentProject().isEmpty()) {
			return;
		}
		try {
			Map<String, Object> details = (Map<String, Object>) data;
			List<ActionItem> actions = (List<ActionItem>) details.get("actions");
			ObjectMenuList menu = ObjectMenuList.getInstance(actions);
			Vector3 stageLocation3 = (Vector3) details.getOrDefault("location", new Vector3());
			Vector2 screenLocation = stage
					.stageToScreenCoordinates(new Vector2(stageLocation3.x, stageLocation3.y));
			Vector2 uiStageLocation = uiStage.screenToStageCoordinates(screenLocation);
			// move the menu if it is out of stage
			if (uiStageLocation.x + menu.getWidth() > uiStage.getWidth()) {
				uiStageLocation.x = uiStageLocation.x - menu.getWidth();
			}
			// and show the menu a bit higher than the mouse location
			uiStageLocation.y = uiStageLocation.y - menu.getHeight();
			if (uiStageLocation.y < 0) {
				uiStageLocation.y = uiStageLocation.y + menu.getHeight();
			}
			menu.setPosition(uiStageLocation.x, uiStageLocation.y);
			menu.setZIndex(1000); // to ensure it is rendered on top of other UI elements
			uiStage.addActor(menu);
			uiStage.setKeyboardFocus(menu);
			uiStage.setScrollFocus(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @return the number of pixels per unit
	 */
	public float getScaleX() {
		return 10000f;
	}

	public float getScaleY() {
		return 10000f;
	}

	/**
	 * Searches the tracked list, not the stage, and compares by identity; the first match is
	 * returned, or null.
	 */
	@Override
	public Object2D getObject(WorldObject worldObject) {
		Object2D object2D = null;
		for (Actor actor : actors) {
			if (actor instanceof Object2D && ((Object2D) actor).getWorldObject() == worldObject) {
				object2D = (Object2D) actor;
				break;
			}
		}
		return object2D;
	}

	@Override
	public Stage getUIStage() {
		return uiStage;
	}

	@Override
	public float[] getScales() {
		return new float[] { (getScaleX()), (getScaleY()) };
	}

	/**
	 * Gathers edges from the Object2D actors of the UI stage, replacing the previous contents of
	 * the edges list.
	 */
	public void debugEdges() {
		if (edges == null)
			edges = new ArrayList<Edge>();
		edges.clear();
		Array<Actor> actors = new Array<Actor>();
		actors.addAll(getUIStage().getActors());
		for (Actor actor : actors) {
			if (!(actor instanceof Object2D)) {
				continue;
			}
			Object2D object2d = (Object2D) actor;

			edges.addAll(object2d.calculateEdges());
		}
	}

	/**
	 * Same collection, but skips the given actor itself.
	 */
	public void debugEdges(Object2D object2D) {
		if (edges == null)
			edges = new ArrayList<Edge>();
		edges.clear();
		Array<Actor> actors = new Array<Actor>();
		actors.addAll(getUIStage().getActors());
		for (Actor actor : actors) {
			if (!(actor instanceof Object2D)) {
				continue;
			}
			Object2D object2d = (Object2D) actor;
			if (object2d == object2D)
				continue;

			edges.addAll(object2d.calculateEdges());
		}
	}

	public boolean isDebugEdges() {
		return debugEdges;
	}

	public void setDebugEdges(boolean debugEdges) {
		this.debugEdges = debugEdges;
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	public void setEdges(ArrayList<Edge> edges) {
		this.edges = edges;
	}

	public static PolygonSpriteBatch getPolyBatch() {
		if (polyBatch == null) {
			polyBatch = new TintedPolySpriteBatch();
		}
		return polyBatch;
	}

	/**
	 * Computes the points only when the list is null; otherwise it returns the list as last
	 * filled, which may predate recent moves.
	 */
	public ArrayList<Vector2> getCriticalPoints() {
		if (criticalPoints == null) {
			calculateCriticalPoints();
		}
		return criticalPoints;
	}

	/**
	 * Clears the selection, adds the polygon drawer once, and starts it with the scene-to-world
	 * transform and fresh critical points; only a POLYGON shape starts a closed outline.
	 */
	public void drawShape(ShapeType type) {
		GroupSelection.getInstance().clearSelection();
		for (Actor actor : stage.getActors()) {
			if (actor instanceof CompoundShape) {
				break;
			}

		}
		if (!stage.getActors().contains(PolygonDrawer.getInstance(), true))
			stage.addActor(PolygonDrawer.getInstance());
		PolygonDrawer.getInstance().setTransform(getSceneToWorldTransform());
		boolean closed = type == ShapeType.POLYGON;
		calculateCriticalPoints();
		PolygonDrawer.getInstance().setReferencePoints(getCriticalPoints());
		PolygonDrawer.getInstance().begin(closed);
		getStage().setKeyboardFocus(PolygonDrawer.getInstance());

	}

	public Surface getSelectedSurface() {
		return selectedSurface;
	}

	public void setSelectedSurface(Surface selectedSurface) {
		this.selectedSurface = selectedSurface;
	}

	public ArrayList<Wall2D> getWalls() {
		ArrayList<Wall2D> walls = new ArrayList<Wall2D>();
		Array<Actor> actors = new Array<Actor>();
		actors.addAll(getStage().getActors());
		for (Actor actor : actors) {
			if (actor instanceof Wall2D) {
				walls.add((Wall2D) actor);
			}
		}
		return walls;
	}

	/**
	 * The wall is hidden while the drawer edits its outline. If edit throws, the wall stays
	 * visible and only a message is logged.
	 */
	public void editWall(Wall2D geometryObject) {
		GroupSelection.getInstance().clearSelection();

		if (!stage.getActors().contains(PolygonDrawer.getInstance(), true))
			stage.addActor(PolygonDrawer.getInstance());
		PolygonDrawer.getInstance().setTransform(getSceneToWorldTransform());
		calculateCriticalPoints();
		PolygonDrawer.getInstance().setReferencePoints(getCriticalPoints());
		try {

			PolygonDrawer.getInstance().edit(geometryObject.getWorldObject());
			geometryObject.setVisible(false);
			getUIStage().setKeyboardFocus(PolygonDrawer.getInstance());

		} catch (Exception e) {
			System.err.println("unable to get a polygin from wall object");

		}

	}

	/**
	 * Matches on the wall geometry's equals, returning the first wall found or null.
	 */
	public Wall2D getWall(CompoundShape compoundShape) {
		Wall2D wall = null;
		for (Wall2D wallX : getWalls()) {
			if (wallX.getGeometry().equals(compoundShape)) {
				wall = wallX;
				break;
			}
		}
		return wall;
	}

	/**
	 * The selected surface is reset together with the surface list, and the list is then refilled
	 * from the sides of every Wall2D currently on the stage.
	 */
	public void calculateWallSurfaces() {
		selectedSurface = null;

		if (wallsSurfaces == null)
			wallsSurfaces = new ArrayList<Shape>();

		wallsSurfaces.clear();
		for (Wall2D wall : getWalls()) {
			wallsSurfaces.addAll(wall.getSides());
		}

	}

	/**
	 * Unlike getObject, searches the stage itself, so it also finds Object2D actors that are not
	 * in the tracked list.
	 */
	private Object2D getActor(WorldObject worldObject) {
		for (Actor actor : stage.getActors()) {
			if (actor instanceof Object2D) {
				Object2D object2D = (Object2D) actor;
				if (object2D.getWorldObject() == worldObject) {
					return object2D;
				}
			}

		}
		return null;
	}

	public ArrayList<Shape> getWallsSurfaces() {
		if (wallsSurfaces == null) {
			calculateWallSurfaces();
		}
		return wallsSurfaces;
	}

	/**
	 * Plinths and walls are excluded, leaving the geometry actors that resolveMarbleExtrusion
	 * treats as cuttable.
	 */
	public ArrayList<GeometryObject2D> getGeometries() {
		ArrayList<GeometryObject2D> geometries = new ArrayList<GeometryObject2D>();
		for (Actor actor : stage.getActors()) {
			if (actor instanceof GeometryObject2D) {
				if (actor instanceof Plinth || actor instanceof Wall2D)
					continue;
				geometries.add((GeometryObject2D) actor);
			}
		}
		return geometries;
	}

	/**
	 * POLY objects are never moved here. Wall snapping needs exactly four edges; it picks the wall
	 * shape and edge pair with the smallest distance from the shape to the edge midpoint. The snap
	 * happens only when that distance is under 0.1 world units (1000 stage units), so a gap of 800
	 * snaps while 1200 does not.
	 */
	@Override
	public void rectifyPosition(Object2D object2d) {
		if (object2d.getWorldObject().getType() == WorldObject.ObjectType.POLY)
			return;

		// snap the object to the nearest wall surface
		if (!getWallsSurfaces().isEmpty()) {
			Shape closestShape = getWallsSurfaces().get(0);
			ArrayList<Edge> edges = object2d.getEdges();
			Edge closestEdge = null;
			float closestDistance;
			if (edges != null && edges.size() == 4) {
				// calculate the distance between all edges and walls
				// and keep the pair with smallest distance
				closestDistance = 10000000;
				for (int i = 0; i < getWallsSurfaces().size(); i++) {
					Shape shape = getWallsSurfaces().get(i);
					for (int j = 0; j < edges.size(); j++) {
						Edge edge = edges.get(j);
						if (shape.distanceTo(edge.getMiddle()) < closestDistance) {
							closestEdge = edge;
							closestShape = shape;
							closestDistance = shape.distanceTo(edge.getMiddle());
						}
					}
				}
			}
			if (closestEdge != null && closestShape.distanceTo(closestEdge.getMiddle()) / getScaleX() < 0.1f) {
				if (closestShape instanceof Edge) {
					placeActorOnEdge((Edge) closestShape, object2d);
				}
				if (closestShape instanceof Arc) {
					placeActorOnArc((Arc) closestShape, object2d);
				}

			}
		}
		// align to the nearest object when close enough
		WorldObject target = object2d.getWorldObject();
		// Neighbour alignment applies only to ordinary objects: no constraints, walls, POLY or
		// MODELED objects. getClosestObject fills a and b, and when they are under 10 stage units
		// apart the actor is shifted by b - a.
		if (!object2d.getWorldObject().isConstraint() && !(target instanceof Wall)
				&& !target.getType().equals(WorldObject.ObjectType.POLY)
				&& !target.getType().equals(WorldObject.ObjectType.MODELED)) {

			Vector2 a = new Vector2();
			Vector2 b = new Vector2();
			Object2D nearest = object2d.getClosestObject(a, b);
			if (nearest != null && a.dst(b) < 10f) {
				Vector2 position = new Vector2(object2d.getX(), object2d.getY()).add(b.cpy().sub(a));
				object2d.setPosition(position.x, position.y);
			}

		}
	}

	/**
	 * The selector is added and focused only the first time, but begin runs on every call with the
	 * scene set by the last reloadActors.
	 */
	public void addSurfaceSelector() {
		if (!stage.getActors().contains(SurfaceSelector.getInstance(), true)) {
			stage.addActor(SurfaceSelector.getInstance());
			stage.setKeyboardFocus(SurfaceSelector.getInstance());
		}
		SurfaceSelector.getInstance().begin(scene);
	}

	/***
	 * 
	 * @param coords
	 * @return the transformed coordinate to real world vector in the case this is a
	 *         3d coord, in the case of 2d, it is embedded within
	 * 
	 */
	public Vector3 toRealWorldCoordinate(Vector3 coords) {
		return coords.cpy().mul(sceneToWorldTransform);
	}

	@Override
	public void addActor(Object actor) {
	}

	/**
	 * A payload that is not a WorldObject raises ClassCastException, which is caught and printed.
	 * Removing a wall also rebuilds the snapping surfaces.
	 */
	@Override
	public void removeActor(Object actor) {
		try {
			Object2D object2D = getObject((WorldObject) actor);
			actors.remove(object2D);
			if (object2D != null) {
				object2D.delete();
			}
			if (actor instanceof Wall) {
				this.calculateWallSurfaces();
			}
		} catch (NullPointerException | ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes and disposes only tracked Object2D actors; notes, arrows and tools placed directly
	 * on the stage remain.
	 */
	@Override
	public void clear() {
		GroupSelection.getInstance().clearSelection();
		for (Actor actor : actors) {
			if (actor instanceof Object2D) {
				Object2D object2D = (Object2D) actor;
				object2D.remove();
				((Object2D) actor).dispose();
			}

		}
		actors.clear();
		criticalPoints.clear();
		selectedActor = null;
		quotations.clear();
		selectedSurface = null;
		edges.clear();
		criticalPoints.clear();
		wallsSurfaces.clear();
		marbleExtrusions.clear();
	}

	public boolean isHandle() {
		return handle;
	}

	public void setHandle(boolean handle) {
		this.handle = handle;
	}

	@Override
	public void reloadActor(WorldObject... worldObject) {
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	public OrthographicCamera getStageCamera() {
		return stageCamera;
	}

	public void setStageCamera(OrthographicCamera stageCamera) {
		this.stageCamera = stageCamera;
	}

	public StageSelector getStageSelector() {
		return stageSelector;
	}

	public void setStageSelector(StageSelector stageSelector) {
		this.stageSelector = stageSelector;
	}

	public TopViewUiStage getUiStageManager() {
		return uiStageManager;
	}

	@Override
	public void resetCamera() {
		stageCamera.zoom = 100;
		stageCamera.position.set(0, 0, 0);
		stageCamera.update();

	}

	/**
	 * Without data, the paste point is the current mouse location with y flipped, mapped to stage
	 * coordinates, and the object is the first clipboard entry; any failure leaves a value null
	 * and nothing is pasted. With data, "position" is already in stage coordinates. A copy of the
	 * object is dropped, so the source object is not moved.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void paste(Map<String, Object> copyData) {

		Vector3 stageCoords = null;
		WorldObject worldObject = null;

		if (copyData == null) {
			try {
				Vector2 screenCoords = ScreenUtilities.getMouseLocation();
				screenCoords.y = Gdx.graphics.getHeight() - screenCoords.y;
				stageCoords = new Vector3(stage.screenToStageCoordinates(screenCoords), 0);
				worldObject = (WorldObject) ZaldaLixClipBoard.getContent().get(0);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			stageCoords = (Vector3) copyData.get("position");
			worldObject = (WorldObject) copyData.get("element");
		}

		if (worldObject != null && stageCoords != null) {
			dropActor(worldObject.copy(), stageCoords.x, stageCoords.y);
		}
	}

}
