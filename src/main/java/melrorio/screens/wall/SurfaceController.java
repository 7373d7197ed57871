/*
 * Shows one wall Surface as an editable 2D view: scene objects that lie against the surface become
 * Object2D actors on a libGDX Stage, and moves or resizes made there are written back to world
 * positions and design parameters. setSurface rebuilds the stage and background for a new surface.
 * reloadActors pulls objects from the project's current scene and keeps those whose projected box
 * passes its depth and extent tests. updateWorldObject turns an actor's stage centre back into a
 * world position through the surface transform. Input reaches the UI stage, shortcuts, camera,
 * world stage and WallActionController in that order, and scene events are acted on only while
 * handleEvent is set. The fitToPlace, findPlaceByPush and getClosest helpers move or resize an
 * actor against neighbours that share its vertical span (brothers) or lie in other rows (cousins).
 */
package melrorio.screens.wall;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.gardaria.zaldalix.input.KeyboardShortcutHandler;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.mathutils.Surface;
import dressing.model.Intervale;
import dressing.model.Space3DFree;
import dressing.ui.ChangeCommandController;

import melrorio.Commun.Fleche;
import melrorio.Commun.GroupSelection;
import melrorio.Commun.MeasuresTaker;
import melrorio.Commun.ScreenController;
import melrorio.assets.AssetFont;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Mold;
import melrorio.object3d.Object2D;
import melrorio.object3d.RotatedBoundingBox;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.room.CameraController;
import melrorio.ui.ActionItem;
import melrorio.ui.Note;
import melrorio.ui.ObjectMenuList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import param.MechanicPublicParam;

import utils.EmfUtils;

public class SurfaceController implements ScreenController<Object2D>, EventHandler {

	/**
	 * Surface being edited; its transforms and scale drive every stage-to-world conversion here,
	 * and it stays null until setSurface is called.
	 */
	private Surface surface;

	/**
	 * Actors currently shown for this surface; membership is tested by identity, and snapping,
	 * measuring and event updates only look at this list.
	 */
	private Array<Object2D> attachedActors = new Array<>();

	/**
	 * World stage drawn through stageCamera; it is emptied and refilled whenever the surface
	 * changes.
	 */
	private Stage stage;
	/**
	 * Separate screen-space stage for menus and grid labels, placed first in the input chain so
	 * menus see clicks before the world.
	 */
	private Stage uiStage;
	private InputMultiplexer inputMultiplexer;


	/**
	 * Last processor in the input chain, so it only receives input that no earlier processor
	 * consumed.
	 */
	private WallActionController wallActionController;

	/**
	 * Replaced with a fresh manager bound to this controller on each surface change; dropped
	 * actors are added to it and removed actors are taken out.
	 */
	private SurfaceManager wallSpaceManager;


	/**
	 * When set, the fit-by-cousin methods use this actor as the bounding cousin instead of
	 * searching, unless the actor being fitted is the reference itself.
	 */
	private Object2D reference = null;

	/**
	 * Gate checked at the top of handle; it starts false, so subscribed events are ignored until
	 * setHandleEvent(true).
	 */
	private boolean handleEvent;


	private ChangeCommandController changeCommandController = new ChangeCommandController();

	// Wall materials
	private Image backGroundImg;

	/**
	 * Pans and zooms stageCamera; it is rebuilt with each createStage call.
	 */
	private CameraController cameraController;

	private ShapeRenderer shapeRenderer;

	/**
	 * Orthographic camera of the world stage, with y pointing up after setToOrtho(false); drawGrid
	 * and resetCamera read and change it.
	 */
	private OrthographicCamera stageCamera;


	// Measurements
	private ArrayList<Vector2> referencePoints = new ArrayList<>();


	/**
	 * Half-transparent white tint applied to the wall background image.
	 */
	private com.badlogic.gdx.graphics.Color tintColor = new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, .5f);

    /**
     * Filled by OSGIUtilities by field name in the constructor, before createStage adds it to the
     * input multiplexer.
     */
    private KeyboardShortcutHandler shortcutHandler;


    /**
     * Supplies the current scene for reloadActors and the wall material in createWallImage.
     */
    private IProjectService projectService;


	/**
	 * Cached by reloadActors; dropActor and rectifyPosition dereference it, so reloadActors must
	 * have run with a current scene first.
	 */
	private Scene scene;

	/**
	 * Order matters: services are injected, and the action controller and multiplexer are created,
	 * before createStage, because setUpInputMultiplexer clears the multiplexer and registers
	 * shortcutHandler and wallActionController. The surface is still null afterwards.
	 */
	public SurfaceController() {
        // The string must match a field name of this class for the injection to land.
        OSGIUtilities.getInstance().injetcService(this, "shortcutHandler");
        OSGIUtilities.getInstance().injetcService(this, "projectService");

        // Every topic handled in handle is listed here; handle parses the topic back with
        // SceneEvent.valueOf, so the topic strings are the enum constant names.
        subscribe(SceneEvent.DELETE_OBJECT.name(),
				SceneEvent.OBJECT_SELECTED.name(),
				SceneEvent.OBJECT_CHANGED.name(),
				SceneEvent.DISPLAY_ACTIONS_MENU.name(),
				SceneEvent.OBJECT_DROP.name(),
				SceneEvent.SHOW_OBJECT.name(),
				SceneEvent.VOID_CLICK.name(),
				SceneEvent.INVOKE_MEASURER.name(),
				SceneEvent.RESET_CAMERA.name(),
                SceneEvent.PASTE.name());

		// Must exist before createStage, which adds it to the input chain.
		wallActionController = new WallActionController(this);

		wallSpaceManager = new SurfaceManager();

		// Created before createStage, which clears and fills it.
		inputMultiplexer = new InputMultiplexer();

		createStage();

	}

	/**
	 * Chains to the no-argument constructor so the stages exist before setSurface clears them and
	 * builds the background.
	 */
	SurfaceController(Surface surface) {
		this();

		setSurface(surface);
	}

	/**
	 * Rebuilds state only when a different surface instance is passed; passing the same one again
	 * keeps current actors. The surface must be non-null, because clearObjects builds the wall
	 * image from it.
	 */
	public void setSurface(Surface surface) {
		if (surface != this.surface) {
			this.surface = surface;

			// Drops all actors and stage contents before the new manager is built, so nothing from
			// the previous wall stays attached.
			clearObjects();

			wallSpaceManager = new SurfaceManager(this);
			wallSpaceManager.update(this);
		}
	}


	/**
	 * Actors are only removed from the list and the stage here; delete() is not called on them.
	 */
	private void clearObjects() {

		attachedActors.clear();
		// Stage.clear also removes the shared positioner and the old background, which is why both
		// are added back below.
		stage.clear();


        createWallImage();

        stage.addActor(OnSurfacePositioner.getPositioner());
	}


	/**
	 * Builds both stages, the camera controller and the shape renderer, and installs the input
	 * chain as the global Gdx input processor.
	 */
	public void createStage() {

		stage = new Stage(new ScreenViewport());

		stageCamera = (OrthographicCamera) stage.getCamera();
		// y-up projection: stage y grows upward, which the grid labels and the y flip in
		// objectDropped rely on.
		stageCamera.setToOrtho(false);
		cameraController = new CameraController(stageCamera);

		uiStage = new Stage(new ScreenViewport());

        stage.addActor(OnSurfacePositioner.getPositioner());

        // Must follow creation of uiStage and cameraController, both of which go into the
        // multiplexer.
        setUpInputMultiplexer();

		shapeRenderer = new ShapeRenderer();
	}


	/**
	 * Draws red axes through the origin, grey major lines and bluish minor lines across the
	 * visible area, then value labels, with line widths given in pixels and converted to world
	 * units so they stay the same on screen at any zoom.
	 */
	public void drawGrid() {
		// Calculate pixel size in world units
		float pixelSize = stageCamera.unproject(new Vector3(1, 0, 0))
				.sub(stageCamera.unproject(new Vector3(0, 0, 0))).len();

		// Major grid step: a power of ten derived from the pixel size
		float magnitude = (float) Math.floor(Math.log10(pixelSize));
		// Example: pixelSize 0.37 gives log10 -0.43, floor -1, so major lines sit 100 world units
		// apart (about 270 px) with minor lines every 10; crossing a power of ten in zoom makes
		// the step jump tenfold.
		float majorGridSize = (float) Math.pow(10, magnitude + 3);
		// Draw the axes as filled rectangles
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setProjectionMatrix(stageCamera.combined);
		// Blending is needed for the 0.2 alpha used by the axes and grid lines.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		Vector3 mainGridColor = new Vector3(0.5f, 0.5f, 0.5f);
		Vector3 subGridColor = new Vector3(0.5f, 0.5f, 0.9f);


		Vector3 topRight = stageCamera.unproject(new Vector3(Gdx.graphics.getWidth(), 0, 0));
		Vector3 bottomleft = stageCamera.unproject(new Vector3(0, Gdx.graphics.getHeight(), 0));

		float cursor = 0f;

		// Axes are drawn 100000 units out in each direction, regardless of what is visible.
		float halfaxe=100000f;

		float lineWidth = 4f;
		shapeRenderer.setColor(1f, 0f, 0f, 0.2f);
		shapeRenderer.rectLine(new Vector2(0, -halfaxe), new Vector2(0, halfaxe), lineWidth * pixelSize);

		shapeRenderer.rectLine(new Vector2(-halfaxe, 0), new Vector2(halfaxe, 0), lineWidth * pixelSize);

		// Lines are mirrored at +cursor and -cursor until cursor passes the larger absolute
		// visible x, so both sides of the origin are covered whatever the pan.
		while (cursor < Math.max(Math.abs(topRight.x), Math.abs(bottomleft.x))) {

			shapeRenderer.setColor(mainGridColor.x, mainGridColor.y, mainGridColor.z, 0.2f);
			shapeRenderer.rectLine(new Vector2(cursor, bottomleft.y), new Vector2(cursor, topRight.y), 2 * pixelSize);
			shapeRenderer.rectLine(new Vector2(-cursor, bottomleft.y), new Vector2(-cursor, topRight.y), 2 * pixelSize);

			// Nine minor positions are walked between each pair of major lines, stepping by a
			// tenth of the major size.
			float subGridSize = cursor + (majorGridSize / 10f);

			shapeRenderer.setColor(subGridColor.x, subGridColor.y, subGridColor.z, 0.2f);

			while (subGridSize < cursor + majorGridSize) {

				shapeRenderer.rectLine(new Vector2(subGridSize, bottomleft.y), new Vector2(subGridSize, topRight.y), pixelSize);
				shapeRenderer.rectLine(new Vector2(-subGridSize, bottomleft.y), new Vector2(-subGridSize, topRight.y), pixelSize);
				subGridSize += majorGridSize / 10;
			}

			cursor += majorGridSize;

		}

		cursor = 0f;

		while (cursor < Math.max(Math.abs(topRight.y), Math.abs(bottomleft.y))) {

			shapeRenderer.setColor(mainGridColor.x, mainGridColor.y, mainGridColor.z, 0.2f);
			shapeRenderer.rectLine(new Vector2(bottomleft.x, cursor), new Vector2(topRight.x, cursor), 2 * pixelSize);
			shapeRenderer.rectLine(new Vector2(bottomleft.x, -cursor), new Vector2(topRight.x, -cursor), 2 * pixelSize);

			float subGridSize = cursor + (majorGridSize / 10f);

			shapeRenderer.setColor(subGridColor.x, subGridColor.y, subGridColor.z, 0.2f);

			while (subGridSize < cursor + majorGridSize) {

				shapeRenderer.rectLine(new Vector2(bottomleft.x, subGridSize), new Vector2(topRight.x, subGridSize), pixelSize);
				shapeRenderer.rectLine(new Vector2(bottomleft.x, -subGridSize), new Vector2(topRight.x, -subGridSize), pixelSize);
				subGridSize += majorGridSize / 10;
			}
			cursor += majorGridSize;

		}
		shapeRenderer.end();

		// Labels start one major step out, so the origin itself is unlabeled; the value shown is
		// cursor*1000/scale, so with scale 100 the line at 100 reads 1000.
		cursor = majorGridSize;
		 uiStage.getBatch().begin();
		while (cursor < Math.max(Math.abs(topRight.x), Math.abs(bottomleft.x))) {
			// Draw labels for vertical lines
			Vector2 screenPos = new Vector2(cursor, 0);
			Vector2 screenPosNeg = new Vector2(-cursor, 0);
			// The size argument is scaled by pixelSize in the same way as the line widths.
			AssetFont.getInstance().getSmallFont().drawTransformed(uiStage.getBatch(),
					String.format("%.0f", (cursor * 1000) / getScale()), screenPos.x, screenPos.y,
					28*pixelSize, 0f, 0, -1, Color.GRAY);
			AssetFont.getInstance().getSmallFont().drawTransformed(uiStage.getBatch(),
					String.format("%.0f", (-cursor * 1000) / getScale()), screenPosNeg.x, screenPosNeg.y,
					28*pixelSize, 0f, 0, -1, Color.GRAY);
			cursor += majorGridSize;
		}
		cursor = majorGridSize;
		while (cursor < Math.max(Math.abs(topRight.y), Math.abs(bottomleft.y))) {
			// Draw labels for horizontal lines
			Vector2 screenPos = new Vector2(0, cursor);
			Vector2 screenPosNeg = new Vector2(0, -cursor);
			AssetFont.getInstance().getSmallFont().drawTransformed(uiStage.getBatch(),
					String.format("%.0f ", (cursor * 1000) / getScale()), screenPos.x, screenPos.y,
					28*pixelSize, 0f, 1, 0, Color.GRAY);
			AssetFont.getInstance().getSmallFont().drawTransformed(uiStage.getBatch(),
					String.format("%.0f ", (-cursor * 1000) / getScale()), screenPosNeg.x, screenPosNeg.y,
					28*pixelSize,  0f, 1, 0, Color.GRAY);
			cursor += majorGridSize;
		}
		 uiStage.getBatch().end();
	}

	/**
	 * InputMultiplexer offers each event to its processors in order and stops at the first that
	 * returns true, so menus on uiStage win over shortcuts, camera moves, stage actors and finally
	 * the wall action controller.
	 */
	void setUpInputMultiplexer() {
		inputMultiplexer.clear();
        // Clearing first lets this run again without registering processors twice.
        inputMultiplexer.addProcessor(uiStage);
		inputMultiplexer.addProcessor(shortcutHandler);
		inputMultiplexer.addProcessor(cameraController);
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(wallActionController);

		// Replaces whatever input processor was installed globally before.
		Gdx.input.setInputProcessor(inputMultiplexer);
	}

	/**
	 * Recreates the background image at the stage origin sized to the surface length and height,
	 * textured with the albedo map of the surface's wall material.
	 */
	public void createWallImage() {

		// Optional.get throws NoSuchElementException when there is no current scene, so this needs
		// a loaded scene.
		projectService.getCurrentScene().get().getPreferences().getWallMtl().prepare();

		// The old image is removed first so repeated calls do not stack backgrounds.
		if(backGroundImg != null)
			backGroundImg.remove();

		backGroundImg = new Image(surface.getWall().getMaterial().getAlbedoMap());
		backGroundImg.setSize(surface.getLength(), surface.getHeight());
		backGroundImg.setZIndex(0);
		backGroundImg.setDebug(true);
		backGroundImg.setColor(tintColor);
		stage.addActor(backGroundImg);
	}

	/**
	 * Turns a dropped world object into an attached actor whose lower-left corner lands at (x, y)
	 * in stage coordinates, writes the resulting world position, snaps it to neighbours, turns it
	 * to face the surface and adds it to the scene. The scene field must already be set by
	 * reloadActors.
	 */
	@Override
	public void dropActor(WorldObject actor, float x, float y) {

		// The world object needs the scene before create2DObject and the later scene.addActor
		// call.
		actor.setScene(scene);

		Object2D article = actor.create2DObject();

		fitToStage(article);
		attachActor(article);

		stage.addActor(article);


		setStageDimension(article);
		// Depth offset is half the object's depth, in front of the surface, or behind it for
		// constraint objects: a depth of 0.6 gives z 0.3 or -0.3.
		float z = article.getWorldObject().getRealWorldDimension().z * .5f;
		if (article.getWorldObject().isConstraint())
			z *= -1;
		article.setZ(z);
		// The drop point becomes the lower-left corner, since updateWorldObject adds half the size
		// to find the centre.
		article.setPosition(x, y);
		updateWorldObject(article);

		wallSpaceManager.addActor(article);
		// Snapping runs after the manager knows the actor and after the first world write, and it
		// writes the world position again if it moves the actor.
		surfaceAssist(article);


		// Rotation is changed after the position is written, so the second fitToStage recomputes
		// the projected size for the new orientation and recentres the actor on its world
		// position.
		actor.setRotation(surface.getyRotation());
		fitToStage(article);
		scene.addActor(actor, false);
	}

	/**
	 * Sizes the actor to the width and height of its rotated box as seen on the surface; position
	 * is untouched.
	 */
	private void setStageDimension(Object2D actor) {
		Vector3 stageSize = getSurfaceDimension(actor);

		actor.setSize(stageSize.x, stageSize.y);

	}

	/**
	 * Gives the lower-left corner of the actor in surface coordinates: the world centre mapped
	 * onto the surface minus half the projected size, with z as the centre's depth from the
	 * surface. A centre at (150, 80) with size (60, 70) gives (120, 45).
	 */
	private Vector3 getSurfacePosition(Object2D object2d) {
		Vector3 stageSize = getSurfaceDimension(object2d);

		Vector3 position = surface.toSurfaceCoords(
				object2d.getWorldObject().getRealWorldPosition().cpy());
		position.x -= (stageSize.x / 2f);
		position.y -= (stageSize.y / 2f);

		return position;
	}

	/**
	 * Inverse of getSurfacePosition for every attached actor: the stage centre with the actor's z
	 * goes back to world coordinates. The active-width flag is also cleared on each world object.
	 */
	public void setActorsRealWorldPosition() {

		for (Object2D actor : attachedActors) {
			float x = actor.getX() + actor.getWidth() / 2f;
			float y = actor.getY() + actor.getHeight() / 2f;
			Vector3 realPosition = surface.toWorldCoords(new Vector3(x, y, actor.getZ()));

			actor.getWorldObject().setRealWorldPosition(realPosition);
			actor.getWorldObject().setActiveWidth(false);
		}

	}

	/**
	 * Resyncs an actor from its world object: size, corner position and depth, front view,
	 * textures, and a draw order derived from depth.
	 */
	private void fitToStage(Object2D object2d) {

		setStageDimension(object2d);
		Vector3 positionSurface = getSurfacePosition(object2d);
		object2d.setPosition(positionSurface.x, positionSurface.y, positionSurface.z);
		object2d.setTopView(false);
		object2d.adjustTextureAndColors();
		// Draw order is round(z + depth), at least 1: z 0.3 with depth 0.6 rounds to 1, and a
		// negative sum is also raised to 1.
		object2d.setZIndex(Math.max(1,
				Math.round(positionSurface.z
						+ object2d.getWorldObject().getRealWorldDimension().z)));
	}

	// Portion of an object's dimension that is in contact with the stage
	private Vector3 getSurfaceDimension(Object2D object2d) {
		// Builds a box centred on the origin from half the real-world dimension, turns it by the
		// object's Y rotation, maps it through the world-to-surface transform, and returns
		// absolute extents as (width along the surface, height, depth from the surface). The
		// object's position plays no part; only its size and orientation do.
		WorldObject worldObject = object2d.getWorldObject();
		Vector3 halfSize = worldObject.getRealWorldDimension().xyz().scl(.5f);
		float rotation = worldObject.getRotation();

		RotatedBoundingBox boundingBox = new RotatedBoundingBox();
		// A dimension of (0.6, 0.9, 0.5) gives corners (-0.3, -0.45, -0.25) and (0.3, 0.45, 0.25).
		boundingBox.set(halfSize.cpy().scl(-1f), halfSize);

		boundingBox.normalize();
		Matrix4 rotTransform = new Matrix4().setToRotation(Vector3.Y, rotation);

		// The surface transform is applied last, so extents are measured in surface units.
		boundingBox.setTransform(surface.getWorldToSurfaceTransform()
				.mul(rotTransform.mul(boundingBox.getTransform())));

		Vector3 size = new Vector3();
		boundingBox.getDimensions(size);

		// Absolute values keep the extents positive whatever direction the transform flips an axis
		// to.
		float height = Math.abs(size.y);
		float width = Math.abs(size.x);
		float depth = Math.abs(size.z);

		return new Vector3(width, height, depth);
	}

	/**
	 * Recomputes only sizes, for example after rotations change; positions stay as they are.
	 */
	public void resize() {
		for (Object2D actor : attachedActors) {
			setStageDimension(actor);
		}
	}

	/**
	 * Returns the first attached actor whose world object is selected, or null when none is.
	 */
	Object2D getSelectedActor() {
		for (Object2D actor : attachedActors) {
			if (actor.getWorldObject().isSelected())
				return actor;
		}

		return null;
	}

	/**
	 * Stage lengths are divided by this to get world lengths and world lengths multiplied by it to
	 * get stage lengths throughout this class.
	 */
	float getScale() {
		return surface.getScale();
	}

	/**
	 * Rebuilds the actor list from the current scene: walls, molds and POLY objects are skipped,
	 * each remaining object gets its existing or a new actor, and only those passing the depth and
	 * extent tests stay attached; the rest are deleted. Notes and arrows tied to this surface are
	 * added, and the positioner is brought to front last.
	 */
	@Override
	public void reloadActors() {

        Optional<Scene> currentScene = projectService.getCurrentScene();
        // Without a current scene nothing changes, including the cached scene.
        if(currentScene.isEmpty()) {
            return;
        }
        scene = currentScene.get();
        OnSurfacePositioner.getPositioner().setController(this);
        for(WorldObject wObject : scene.getSceneObjects()) {



            // These kinds are never shown as actors on the surface.
            if (wObject instanceof Wall || wObject instanceof Mold || wObject.getType().equals(WorldObject.ObjectType.POLY))
                continue;

            // Reuses the actor already attached for this object, so reloads keep existing actors
            // instead of creating duplicates.
            Object2D object2D = getObject(wObject);
            if (object2D == null) {
                object2D = wObject.create2DObject();
            }

            float rot = wObject.getRotation();

            float depth = 0;

            // True when the object's rotation differs from the surface's by 90 degrees modulo 180,
            // within one degree: rot 90 or 270 against surface 0 gives 0, while rot 180 gives 90
            // and fails. updateworldObject reads this flag to pick which design parameter a width
            // change sets.
            if (Math.abs((Math.abs(rot - surface.getyRotation()) - 90f) % 180f) < 1f) {
                wObject.setActiveWidth(true);
                depth = wObject.getRealWorldDimension().x;
            } else {
                wObject.setActiveWidth(false);
                depth = Math.max(wObject.getRealWorldDimension().z, wObject.getRealWorldDimension().w);
            }
            Vector3 dimension = getSurfaceDimension(object2D);
            Vector3 position = getSurfacePosition(object2D);

            // The depth extent around the centre must reach above -0.01 and begin below 0.2: z 0.3
            // with depth 0.6 spans 0 to 0.6 and passes, while z 1.0 spans 0.7 to 1.3 and fails.
            boolean zTest = (position.z + dimension.z / 2f + .01f > 0 &&
                    position.z - dimension.z / 2f < .2f);

            if (zTest) {

                // Uses the corner from getSurfacePosition plus or minus half the projected size
                // against the surface length times scale; a corner at -20 with width 60 gives 10 >
                // 0 and passes the first half.
                boolean xTest = position.x + dimension.x / 2f > 0 &&
                        position.x - dimension.x / 2f < surface.getLength() * getScale();

                boolean yTest = position.y + dimension.y / 2f > 0 &&
                        position.y - dimension.y / 2f < surface.getHeight() * getScale();

                if (xTest && yTest) {


                    fitToStage(object2D);
                    attachActor(object2D);
                    continue;
                }
            }

            // Reached when a test fails, including for an actor created just above, which is
            // deleted without ever being attached.
            detachActor(object2D);
        }

        // Group.addActor takes an actor out of its previous parent first, so re-adding notes and
        // arrows on each reload does not duplicate them.
        for(Note note : scene.getNotes()) {
            if(note.getContext() != null && note.getContext().equals(surface)) {
               stage.addActor(note);
            }
        }

        for(Fleche fleche : scene.getFleches()) {
            if(fleche.getContext() != null && fleche.getContext().equals(surface)) {
                stage.addActor(fleche.getFlecheSegment());
            }
        }


        // Runs after all other actors are added so toFront leaves the positioner above them.
        OnSurfacePositioner.getPositioner().begin();
        OnSurfacePositioner.getPositioner().toFront();
	}

	public Array<Object2D> getAttachedActors() {
		return attachedActors;
	}

	/**
	 * Adding the same actor twice has no effect, since the identity check stops duplicates in both
	 * the list and the stage.
	 */
	public void attachActor(Object2D object) {

		if (!attachedActors.contains(object, true)) {

			attachedActors.add(object);
			stage.addActor(object);
		}
	}

	// When an object is left the stage, it must get back to the stage before being
	// drop else, it will be delete from the scene.
	public void detachActor(Object2D object) {

		// Removal uses identity; unlike removeActor, wallSpaceManager is not told.
		attachedActors.removeValue(object, true);
		object.delete();
	}

	/**
	 * Writes the actor's stage centre, with its z, back to world coordinates through the surface,
	 * fires position and dimension change notices on the world object, then refreshes its look in
	 * front view.
	 */
	@Override
	public void updateWorldObject(Object2D object2d) {

		// Stage position is the lower-left corner, so half the size is added to reach the centre
		// the world position describes.
		float x = object2d.getX() + object2d.getWidth() / 2f;
		float y = object2d.getY() + object2d.getHeight() / 2f;
		float z = object2d.getZ();

		Vector3 realPosition = surface.toWorldCoords(new Vector3(x, y, z));

		object2d.getWorldObject().setRealWorldPosition(realPosition);
		object2d.getWorldObject().firePropertyChange("position", null, 5);
		object2d.getWorldObject().firePropertyChange("dimension", null, 5);

		object2d.adjustTextureAndColors();
		object2d.setTopView(false);
	}

	/**
	 * Converts stage width and height to real-world x and y by dividing by scale, so width 120 at
	 * scale 200 becomes 0.6; depth and position are left as they are.
	 */
	public void updateWorldObjectDimention(Object2D object2d) {

		float x = object2d.getWidth() / getScale();
		float y = object2d.getHeight() / getScale();

		object2d.getWorldObject().getRealWorldDimension().x = x;
		object2d.getWorldObject().getRealWorldDimension().y = y;


	}

	/**
	 * Refits only actors in the list; this check uses equals rather than identity.
	 */
	public void updateObject2D(Object2D object2D) {


		if(attachedActors != null && attachedActors.contains(object2D, false))
            fitToStage(object2D);

	}

	/**
	 * Only acts on objects that already have an attached actor; re-adding it to the stage moves it
	 * to the top of the draw order.
	 */
	public void showElement(WorldObject object) {
		Object2D object2D = getObject(object);

		if (object2D != null) {
			fitToStage(object2D);
			stage.addActor(object2D);
		}
	}

	/**
	 * Looks up the attached actor by identity and refits it from its world object; objects without
	 * an actor are ignored.
	 */
	@Override
	public void updateObject(WorldObject object) {
		Object2D object2D = null;
		for (Object2D objectX : attachedActors)
			if (objectX.getWorldObject() == object) {
				object2D = objectX;
				break;
			}
		if (object2D != null)
			updateObject2D(object2D);
	}

	/**
	 * Snaps an actor to the nearest corner of any other attached actor: the shortest vector from
	 * any own corner to any other corner is found; beyond five centimetres only its shorter axis
	 * component is kept, so the actor aligns on one axis only. With no other actors nothing moves.
	 */
	public void surfaceAssist(Object2D object2D) {
		ArrayList<Vector2> criticalPoints = new ArrayList<>();
		ArrayList<Vector2> corners = object2D.getRotatedVertices();
		for (Object2D other : attachedActors) {
			if (other == object2D)
				continue;

			criticalPoints.addAll(other.getRotatedVertices());
		}

		Vector2 translation = null;

		for (Vector2 corner : corners) {
			for (Vector2 otherCorner : criticalPoints) {
				Vector2 tmp = otherCorner.cpy().sub(corner);
				// The squared length is compared, which orders candidates the same as true
				// distance without a square root.
				if (translation == null || tmp.len2() < translation.len2()) {
					translation = tmp;
				}
			}
		}

		if (translation != null) {
			// Example with scale 100: fiveCm is 5; a translation (3, 40) has len2 1609 > 25, so
			// only (3, 0) is kept because 9 < 1600.
			float fiveCm = .05f * getScale();
			if (translation.len2() > fiveCm * fiveCm) {
				Vector2 transX = translation.cpy().scl(1f, 0f);
				Vector2 transY = translation.cpy().scl(0f, 1f);
				translation.set(transX.len2() < transY.len2() ? transX : transY);
			}

			// Moves are skipped when the snap would be 1000 stage units or longer.
			if (translation.len2() < 1e6f) {
				object2D.setPosition(
						object2D.getX() + translation.x,
						object2D.getY() + translation.y);

				updateWorldObject(object2D);
			}
		}
	}

	/**
	 * Fills the gap between the nearest same-row neighbours on the left and right, using 0 and the
	 * stage width where a side has none. The gap is turned into a world width rounded to three
	 * decimals and applied only when it is between 0.017 and 1.5.
	 */
	public void fitToPlacebySides(Object2D object2D, Array<Object2D> brothers) {
		if (object2D == null || brothers == null || brothers.isEmpty())
			return;
		Object2D leftbrother = getClosestBySides(object2D, brothers, true);
		Object2D rightbrother = getClosestBySides(object2D, brothers, false);

		// Example: left neighbour ends at 100 and right starts at 220 with scale 200, so the gap
		// is 120 and the width is 0.6.
		float start = leftbrother != null ? leftbrother.getX() + leftbrother.getWidth() : 0;

		float end = rightbrother != null ? rightbrother.getX() : stage.getWidth();

		float width = Math.round(((end - start) / getScale()) * 1000) / 1000f;
		// Stage width changes only if the model accepted the new width, but x moves to the gap
		// start whenever the width is in range.
		if (width > 0.017 && width < 1.5) {
			if (updateworldObject(object2D, width)) {
				object2D.setWidth(end - start);
			}
			object2D.setX(start);
		}
		// The world position is written even when the width was out of range and nothing moved.
		updateWorldObject(object2D);

		return;

	}

	/**
	 * Bounds the actor by a same-row neighbour on one side and a cousin from another row (or the
	 * reference actor) on the other. isleft picks the left brother and right cousin, otherwise the
	 * mirror. This method does not call updateWorldObject, so the caller must write the world
	 * position.
	 */
	public void fitToPlacebySidesCousins(Object2D object2D, Array<Object2D> brothers, boolean isleft, boolean updateWidth) {
		float start = 0;
		float end = stage.getWidth();
		if (isleft) {
			Object2D leftbrother = getClosestBySides(object2D, brothers, true);
			Object2D rightcousin = null;
			// The reference actor replaces the searched cousin whenever it is set and is not the
			// actor being fitted.
			if (getReference() != null && object2D != getReference())
				rightcousin = getReference();
			else
				rightcousin = getClosestCousinBySides(object2D, brothers, false);

			start = leftbrother != null ? leftbrother.getX() + leftbrother.getWidth() : 0;
			end = rightcousin != null ? rightcousin.getX() : stage.getWidth();
		} else {
			Object2D leftcousin = null;
			if (getReference() != null && object2D != getReference())
				leftcousin = getReference();
			else
				leftcousin = getClosestCousinBySides(object2D, brothers, true);


			Object2D rightbrother = getClosestBySides(object2D, brothers, false);
			start = leftcousin != null ? leftcousin.getX() + leftcousin.getWidth() : 0;
			end = rightbrother != null ? rightbrother.getX() : stage.getWidth();

		}
		float width = Math.round(((end - start) / getScale()) * 1000) / 1000f;
		// Resizing also needs updateWidth; otherwise the actor only slides flush against the bound
		// on its brother's side.
		if (width > 0.017 && width < 1.5 && updateWidth) {
			if (updateworldObject(object2D, width)) {
				object2D.setWidth(end - start);
			}
			object2D.setX(start);
		} else {
			if (!isleft) {
				object2D.setX(start);
			} else
				object2D.setX(end - object2D.getWidth());
		}

		return;

	}

	/**
	 * Gives the actor the horizontal span of a cousin (the reference or the nearest actor in
	 * another row), or the whole stage width when there is none, within the same 0.017 to 1.5
	 * width range.
	 */
	public void fitToPlacebyCousin(Object2D object2D, Array<Object2D> brothers) {
		float start = 0;
		float end = stage.getWidth();
		Object2D cousin = null;

		if (getReference() != null && object2D != getReference())
			cousin = getReference();
		else
			cousin = getClosestCousin(object2D, brothers);

		start = cousin != null ? cousin.getX() : 0;
		end = cousin != null ? cousin.getX() + cousin.getWidth() : stage.getWidth();
		// With a cousin the width is copied from its real-world x dimension without rounding;
		// without one, the stage width is converted and rounded to three decimals.
		float width = cousin != null ? cousin.getWorldObject().getRealWorldDimension().x : Math.round(((end - start) / getScale()) * 1000) / 1000f;
		if (width > 0.017 && width < 1.5) {
			if (updateworldObject(object2D, width)) {
				object2D.setWidth(end - start);
			}
			object2D.setX(start);
		}
		updateWorldObject(object2D);

		return;

	}

	/**
	 * Trims the actor against the first brother it overlaps in both directions, then clamps it
	 * inside the stage and writes its world position. Example: actor 100..250 and brother 50..150
	 * overlap by 50, so the width becomes 100 and x moves to 150, leaving 150..250.
	 */
	public void fitToPlace(Object2D object2D, Array<Object2D> brothers) {

		for (Object2D objectX : brothers) {


			if (objectX.equals(object2D))
				continue;

			float xStart = object2D.getX();
			float xEnd = object2D.getX() + object2D.getWidth();

			float yStart = object2D.getY();
			float yEnd = object2D.getY() + object2D.getHeight();

			float xObjstart = objectX.getX();
			float xObjend = objectX.getX() + objectX.getWidth();

			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();

			Intervale yint = new Intervale(yStart, true, yEnd, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale Yintersection = yint.getintersection(yintObj);

			// Rows touching at a single point or not at all are not treated as overlapping.
			if (Yintersection == null || Yintersection.isPoint()) {
				continue;
			}

			Intervale xint = new Intervale(xStart, true, xEnd, true);
			Intervale xintObj = new Intervale(xObjstart, true, xObjend, true);

			Intervale Xintersection = xint.getintersection(xintObj);

			if (Xintersection != null && !Xintersection.isPoint()) {

				// Shrinking is by the overlap length, turned into a world width rounded to three
				// decimals.
				float width = Math.round((float) (object2D.getWidth() - Xintersection.getlong()) / getScale() * 1000) / 1000f;
				if (updateworldObject(object2D, width)) {
					object2D.setWidth((float) (object2D.getWidth() - Xintersection.getlong()));
				}

				// The overlap begins at the actor's left edge only when the brother covers that
				// side, so the actor moves to the brother's right end; otherwise x stays and the
				// right side is trimmed.
				if (xStart == Xintersection.getMininter())
					object2D.setX(xObjend);

				break;
			}
		}


		// Clamp to the stage: a right edge past the stage width is trimmed, and a negative x trims
		// the hidden part and moves x to 0.
		if (object2D.getX() + object2D.getWidth() > stage.getWidth()) {
			float width = Math.round(((stage.getWidth() - object2D.getX()) / getScale()) * 1000) / 1000f;
			if (updateworldObject(object2D, width)) {
				object2D.setWidth(stage.getWidth() - object2D.getX());
			}
		}
		if (object2D.getX() < 0) {
			float width = Math.round(((object2D.getWidth() + object2D.getX()) / getScale()) * 1000) / 1000f;
			if (updateworldObject(object2D, width)) {
				object2D.setWidth(object2D.getWidth() + object2D.getX());
			}
			object2D.setX(0);
		}
		updateWorldObject(object2D);

	}

	/**
	 * Pushes a new world width into the object and returns whether it was accepted. Widths below
	 * 0.005 are rejected. DEFINED objects get the width as a design parameter in whole
	 * thousandths, so 0.6 becomes "600" and 0.6009 also becomes "600" by int truncation. Other
	 * types just get their real-world x set.
	 */
	public boolean updateworldObject(Object2D object2D, float width) {
		if (width < 0.005)
			return false;
		if (object2D.getWorldObject().getType().equals(WorldObject.ObjectType.DEFINED)) {

			KitchenElement element = ((KitchenElement) object2D.getWorldObject());

			try {

				MechanicPublicParam paramL = element.getMechanicDesign().getPublicParam("global.l");
				// activeWidth is set by reloadActors for objects perpendicular to the surface;
				// then a different parameter carries the width, chosen by the caisson type.
				if (object2D.getWorldObject().activeWidth) {

					String caissonType = EmfUtils.getDesignCaissonType(element.getDesignObject());
					if (caissonType.contentEquals("BAS_COINS_L") ||
							caissonType.contentEquals("HAUT_COINS_L"))

						paramL = element.getMechanicDesign().getPublicParam("global.largeur");
					else
						paramL = element.getMechanicDesign().getPublicParam("global.p");
				}
				if (paramL == null)
					return false;
				// A missing parameter returns false above, and any exception while updating the
				// design is printed and also returns false.
				paramL.setDefaultvalue(String.valueOf((int) (width * 1000)));

				Space3DFree space = (Space3DFree) element.getDesignObject();
				space.update();
				element.setRequireRefrech(true);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		} else
			object2D.getWorldObject().getRealWorldDimension().x = width;
		return true;

	}

	/**
	 * Slides the actor right past each overlapping brother until a full pass finds no overlap. If
	 * that runs past the stage's right edge, it turns to sliding left of brothers from the right
	 * edge. Reaching x below 0 clamps to 0 and stops the search. The final position is written to
	 * the world object.
	 */
	public void findPlaceByPushSelfX(Object2D object2D, Array<Object2D> brothers) {
		boolean valid = false;
		boolean isleft = true;
		// The label lets the clamp at x 0 leave both the scan and the retry loop at once.
		search:
		while (!valid) {
			valid = true;
			for (Object2D objectX : brothers) {
				if (objectX.equals(object2D))
					continue;

				float xStart = object2D.getX();
				float xEnd = object2D.getX() + object2D.getWidth();

				float yStart = object2D.getY();
				float yEnd = object2D.getY() + object2D.getHeight();

				float xObjstart = objectX.getX();
				float xObjend = objectX.getX() + objectX.getWidth();

				float yObjstart = objectX.getY();
				float yObjend = objectX.getY() + objectX.getHeight();

				Intervale yint = new Intervale(yStart, true, yEnd, true);
				Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

				Intervale Yintersection = yint.getintersection(yintObj);

				if (Yintersection == null || Yintersection.isPoint()) {
					continue;
				}

				Intervale xint = new Intervale(xStart, true, xEnd, true);
				Intervale xintObj = new Intervale(xObjstart, true, xObjend, true);

				Intervale Xintersection = xint.getintersection(xintObj);

				if (Xintersection != null && !Xintersection.isPoint()) {
					valid = false;
					// The direction flag only changes from left to right once, on the first
					// overflow of the stage's right edge.
					if (isleft)
						object2D.setX(xObjend);
					else
						object2D.setX(xObjstart - object2D.getWidth());

					if (object2D.getX() + object2D.getWidth() > stage.getWidth()) {
						isleft = false;
						object2D.setX(stage.getWidth() - object2D.getWidth());
						valid = false;

					}
					if (object2D.getX() < 0) {
						valid = false;
						object2D.setX(0);

						// No room on either side: stop searching
						break search;
					}

				}
			}
		}
		updateWorldObject(object2D);
	}

	/**
	 * Moves overlapping brothers out of the actor's way instead of moving the actor: a brother
	 * covering its left edge is placed flush on the left, any other flush on the right, and each
	 * moved brother is resolved recursively against the same list. Moved brothers do not get their
	 * world positions written here.
	 */
	public void findPlaceByPushBrothers(Object2D object2D, Array<Object2D> brothers) {

		for (int i = 0; i < brothers.size; i++) {
			Object2D objectX = brothers.get(i);
			if (objectX.equals(object2D))
				continue;

			float xStart = object2D.getX();
			float xEnd = object2D.getX() + object2D.getWidth();

			float yStart = object2D.getY();
			float yEnd = object2D.getY() + object2D.getHeight();

			float xObjstart = objectX.getX();
			float xObjend = objectX.getX() + objectX.getWidth();

			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();

			Intervale yint = new Intervale(yStart, true, yEnd, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale Yintersection = yint.getintersection(yintObj);

			if (Yintersection == null || Yintersection.isPoint()) {
				continue;
			}

			Intervale xint = new Intervale(xStart, true, xEnd, true);
			Intervale xintObj = new Intervale(xObjstart, true, xObjend, true);

			Intervale Xintersection = xint.getintersection(xintObj);

			if (Xintersection != null && !Xintersection.isPoint()) {

				// The overlap starts at the actor's left edge only when the brother reaches past
				// it from the left.
				if (Xintersection.getMininter() == xStart)
					objectX.setX(xStart - objectX.getWidth());
				else
					objectX.setX(xEnd);
				// Exceptions from the recursive push are printed and the scan goes on with the
				// next brother.
				try {
					findPlaceByPushBrothers(objectX, brothers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// After pushing, the actor itself is clamped inside the stage and refitted between its
		// side neighbours.
		if (object2D.getX() + object2D.getWidth() > stage.getWidth()) {
			object2D.setX(stage.getWidth() - object2D.getWidth());
			fitToPlacebySides(object2D, brothers);
		}
		if (object2D.getX() < 0) {
			object2D.setX(0);
			fitToPlacebySides(object2D, brothers);
		}

	}

	/**
	 * Picks a same-row neighbour. Until some brother overlaps horizontally, the nearest by centre
	 * distance or by edge gap wins; once one overlaps, the largest horizontal overlap wins and the
	 * distance rules stop applying. Returns null for a null actor or an empty list, or when no
	 * brother shares the row.
	 */
	public Object2D getClosest(Object2D object2D, Array<Object2D> brothers) {
		if (object2D == null || brothers == null || brothers.size < 1)
			return null;

		float xstart = object2D.getX();
		float xend = object2D.getX() + object2D.getWidth();
		float ystart = object2D.getY();
		float yend = object2D.getY() + object2D.getHeight();


		float xOrigin = object2D.getX() + object2D.getWidth() / 2;
		float YOrigin = object2D.getY() + object2D.getHeight() / 2;
		Object2D closest = null;

		float distance = 10000000;
		double longXinter = 0;
		double longYinter = 0;
		for (Object2D objectX : brothers) {



			if (objectX.equals(object2D))
				continue;

			float xObjstart = objectX.getX();
			float xObjend = objectX.getX() + objectX.getWidth();
			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();
			float xObjOrigin = objectX.getX() + objectX.getWidth() / 2;
			float YObjOrigin = objectX.getY() + objectX.getHeight() / 2;


			Intervale yint = new Intervale(ystart, true, yend, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale intersection = yint.getintersection(yintObj);

			if (intersection != null && !intersection.isPoint()) {
				Intervale xint = new Intervale(xstart, true, xend, true);
				Intervale xintObj = new Intervale(xObjstart, true, xObjend, true);

				Intervale xIntersection = xint.getintersection(xintObj);

				double longXinterx = xIntersection == null ? 0 : xIntersection.getlong();

				float a = xstart - xObjend;
				float b = ystart - yObjstart;
				float c = xend - xObjstart;
				float d = ystart - yObjstart;
				float e = xOrigin - xObjOrigin;
				float f = YOrigin - YObjOrigin;
				float g = xstart - xObjstart;

				double distbyOrigin = Math.sqrt((e * e) + (f * f));

				// longXinter stays 0 until a horizontal overlap is found, which turns off the
				// distance rules for every later brother.
				if ((distbyOrigin <= distance && longXinter == 0)) {
					closest = objectX;
					distance = (float) distbyOrigin;
				}

				// Edge gap from centres: centres 100 apart with widths 60 and 80 give |100 - 30 -
				// 40| = 30.
				float distbyX = Math.abs(Math.abs(e) - object2D.getWidth() / 2 - objectX.getWidth() / 2);

				if ((distbyX < distance && longXinter == 0)) {
					closest = objectX;
					distance = distbyX;
				}


				// Overlap length also becomes the distance, so the closest actor follows the
				// largest overlap from here on.
				if (longXinterx > longXinter) {
					closest = objectX;

					longXinter = longXinterx;
					distance = (float) longXinterx;
				}


			}
		}


		return closest;
	}

	/**
	 * Nearest actor by centre distance among those in other rows, sharing no vertical span or only
	 * a point; ties go to the later one because of <=.
	 */
	public Object2D getClosestCousin(Object2D object2D, Array<Object2D> brothers) {
		if (object2D == null || brothers == null || brothers.size < 1)
			return null;


		float ystart = object2D.getY();
		float yend = object2D.getY() + object2D.getHeight();


		float xOrigin = object2D.getX() + object2D.getWidth() / 2;
		float YOrigin = object2D.getY() + object2D.getHeight() / 2;
		Object2D closest = null;

		float distance = 10000000;
		for (Object2D objectX : brothers) {

			if (objectX.equals(object2D))
				continue;


			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();
			float xObjOrigin = objectX.getX() + objectX.getWidth() / 2;
			float YObjOrigin = objectX.getY() + objectX.getHeight() / 2;


			Intervale yint = new Intervale(ystart, true, yend, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale intersection = yint.getintersection(yintObj);

			// The opposite row filter from getClosestBySides: same-row brothers are skipped here.
			if (intersection != null && !intersection.isPoint())
				continue;
			float e = xOrigin - xObjOrigin;
			float f = YOrigin - YObjOrigin;

			double distbyOrigin = Math.sqrt((e * e) + (f * f));

			if ((distbyOrigin <= distance)) {
				closest = objectX;
				distance = (float) distbyOrigin;
			}


		}


		return closest;
	}


	/**
	 * Nearest same-row brother by centre distance on one side: left means its centre is strictly
	 * less than the actor's, right strictly greater. Returns null when that side has none.
	 */
	public Object2D getClosestBySides(Object2D object2D, Array<Object2D> brothers, boolean isleft) {
		if (object2D == null || brothers == null || brothers.size < 1)
			return null;


		float ystart = object2D.getY();
		float yend = object2D.getY() + object2D.getHeight();

		float xstart = object2D.getX();
		float xend = object2D.getX() + object2D.getWidth();


		float xOrigin = object2D.getX() + object2D.getWidth() / 2;
		float YOrigin = object2D.getY() + object2D.getHeight() / 2;
		Object2D closest = null;

		float distance = 10000000;
		for (Object2D objectX : brothers) {

			if (objectX.equals(object2D))
				continue;


			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();

			float xObjstart = objectX.getX();
			float xObjend = objectX.getX() + objectX.getWidth();

			float xObjOrigin = objectX.getX() + objectX.getWidth() / 2;
			float YObjOrigin = objectX.getY() + objectX.getHeight() / 2;


			Intervale yint = new Intervale(ystart, true, yend, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale intersection = yint.getintersection(yintObj);

			if (intersection == null || intersection.isPoint())
				continue;


			float e = xOrigin - xObjOrigin;
			float f = YOrigin - YObjOrigin;

			double distbyOrigin = Math.sqrt((e * e) + (f * f));

			// Strict comparison, so a brother centred exactly on the actor counts on neither side.
			if (isleft && xOrigin > xObjOrigin || !isleft && xOrigin < xObjOrigin) {
				if ((distbyOrigin <= distance)) {
					closest = objectX;
					distance = (float) distbyOrigin;
				}
			}

		}


		return closest;
	}

	/**
	 * Like getClosestBySides but among actors in other rows, for example cabinets above or below.
	 */
	public Object2D getClosestCousinBySides(Object2D object2D, Array<Object2D> brothers, boolean isleft) {
		if (object2D == null || brothers == null || brothers.size < 1)
			return null;


		float ystart = object2D.getY();
		float yend = object2D.getY() + object2D.getHeight();

		float xstart = object2D.getX();
		float xend = object2D.getX() + object2D.getWidth();


		float xOrigin = object2D.getX() + object2D.getWidth() / 2;
		float YOrigin = object2D.getY() + object2D.getHeight() / 2;
		Object2D closest = null;

		float distance = 10000000;
		for (Object2D objectX : brothers) {

			if (objectX.equals(object2D))
				continue;


			float yObjstart = objectX.getY();
			float yObjend = objectX.getY() + objectX.getHeight();

			float xObjstart = objectX.getX();
			float xObjend = objectX.getX() + objectX.getWidth();

			float xObjOrigin = objectX.getX() + objectX.getWidth() / 2;
			float YObjOrigin = objectX.getY() + objectX.getHeight() / 2;


			Intervale yint = new Intervale(ystart, true, yend, true);
			Intervale yintObj = new Intervale(yObjstart, true, yObjend, true);

			Intervale intersection = yint.getintersection(yintObj);

			if (intersection != null && !intersection.isPoint())
				continue;


			float e = xOrigin - xObjOrigin;
			float f = YOrigin - YObjOrigin;

			double distbyOrigin = Math.sqrt((e * e) + (f * f));

			// Non-strict comparison, so a cousin centred exactly above or below qualifies on both
			// sides.
			if (isleft && xOrigin >= xObjOrigin || !isleft && xOrigin <= xObjOrigin) {
				if ((distbyOrigin <= distance)) {
					closest = objectX;
					distance = (float) distbyOrigin;
				}
			}

		}


		return closest;
	}

	public ChangeCommandController getChangeCommandController() {
		return changeCommandController;
	}

	public void setChangeCommandController(ChangeCommandController changeCommandController) {
		this.changeCommandController = changeCommandController;
	}

	public Surface getSurface() {
		return surface;
	}

	@Override
	public Object2D getObject(WorldObject worldObject) {
		Object2D object2D = null;
		for (Object2D actor : attachedActors)
			if (actor.getWorldObject() == worldObject) {
				object2D = actor;
				break;
			}

		return object2D;
	}

	@Override
	public Stage getUIStage() {
		return uiStage;
	}

	/**
	 * Stage-to-world factors for each axis; scale 200 gives 0.005 for both.
	 */
	@Override
	public float[] getScales() {
		return new float[]{1/getScale(), 1/getScale()};
	}


	public InputMultiplexer getInputMultiplexer() {
		return inputMultiplexer;
	}

	public void setInputMultiplexer(InputMultiplexer inputMultiplexer) {
		this.inputMultiplexer = inputMultiplexer;
	}


	/**
	 * Constraint objects are registered on the scene at their centre mapped by the
	 * surface-to-world transform with z 0, as a door when their model's role property is "door"
	 * and as a generic constraint otherwise; all other objects are only snapped with
	 * surfaceAssist.
	 */
	@Override
	public void rectifyPosition(Object2D object2D) {
		if (object2D.getWorldObject().isConstraint()) {
			String role = object2D.getWorldObject().getModel().getInfo().getProperties().getProperty("role", "");
			Vector3 center = new Vector3(object2D.getAbsoluteOrigin(), 0).mul(surface.getSurfaceToWorldTransform());

			if (role.equals("door"))
				scene.addDoor(object2D.getWorldObject(), center);
			else
			  scene.addConstraint(object2D.getWorldObject(), center);
		}else
			surfaceAssist(object2D);
	}

	/**
	 * Clears only the UI stage; the world stage and attached actors stay.
	 */
	@Override
	public void clear() {
		getUIStage().clear();
	}

	@Override
	public void addActor(Object actor) {

	}

	/**
	 * Only WorldObject arguments with an attached actor are handled; the actor leaves the list and
	 * the manager, then is deleted.
	 */
	@Override
	public void removeActor(Object actor) {
		if(actor instanceof WorldObject) {
			Object2D object2D = getObject((WorldObject) actor);
			if (object2D != null) {
				attachedActors.removeValue(object2D, true);
				wallSpaceManager.removeActor(object2D);
				object2D.delete();
			}
		}
	}

	/**
	 * Routes subscribed scene events to the matching methods, but only while handleEvent is true.
	 */
	@Override
	public void handle(Event event) {
		if(!isHandleEvent())
			return;

		// valueOf throws IllegalArgumentException for a topic that is not a SceneEvent name.
		SceneEvent sceneEvent = SceneEvent.valueOf(event.getTopic());

		switch (sceneEvent){
			case DISPLAY_ACTIONS_MENU:
				displayRightClickMenu(event.getData());
				break;
			// No break here: a click on empty space clears the group selection and then also
			// removes the actions menu, as OBJECT_SELECTED does.
			case VOID_CLICK:
				GroupSelection.getInstance().clearSelection();
            case OBJECT_SELECTED:
                ObjectMenuList.getInstance(null).remove();
                break;
			case SHOW_OBJECT:
				showElement((WorldObject) event.getData());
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

			case PASTE:
                paste((Map<String, Object>) event.getData());
                break;

			default:
				break;
		}
	}

	/**
	 * Shows the actions menu at a world-stage location by going stage to screen to UI-stage
	 * coordinates. The data must be a HashMap holding an "actions" list and optionally a
	 * "location" Vector3, defaulting to the origin.
	 */
	private void displayRightClickMenu(Object data) {
		HashMap<String, Object> map = (HashMap<String, Object>) data;
		List<ActionItem> actions = (List<ActionItem>) map.get("actions");
		Vector3 stageLocation = (Vector3) map.getOrDefault("location", new Vector3());

		Vector2 screenCoords = stage.stageToScreenCoordinates(new Vector2(stageLocation.x, stageLocation.y));
		Vector2 uiStageLocation = uiStage.screenToStageCoordinates(screenCoords);
		ObjectMenuList menu = ObjectMenuList.getInstance(actions);
		// The menu hangs below the click, unless its bottom would go under 0; then it is placed
		// with its bottom at the click.
		float y = uiStageLocation.y - menu.getHeight();
		y = (y < 0 ? y + menu.getHeight() : y);
		// Menus that would overflow the right edge move left by their width: with UI width 800, x
		// 700 and menu width 200, 900 > 800 so x becomes 500.
		uiStageLocation.x += uiStageLocation.x + menu.getWidth() >  uiStage.getWidth() ? -menu.getWidth() : 0;
		menu.setPosition(uiStageLocation.x, y);
		menu.setZIndex(Integer.MAX_VALUE);
		uiStage.addActor(menu);
		uiStage.setKeyboardFocus(menu);
		uiStage.setScrollFocus(menu);
	}

    /**
     * Converts a drop location to stage coordinates and drops the object there. The location
     * defaults to (600, 600) and is changed in place, so the Vector2 stored in the caller's map is
     * modified.
     */
    public void objectDropped(Map<String, Object> data) {
        WorldObject object = (WorldObject) data.get("object");
        Vector2 location = (Vector2) data.getOrDefault("location", new Vector2(600, 600));
        // Flips a bottom-up y into the top-down screen y that Stage.screenToStageCoordinates
        // expects, so the incoming location is measured from the bottom of the window.
        location.y = Gdx.graphics.getHeight() - location.y;
        getStage().screenToStageCoordinates(location);
        dropActor(object, location.x, location.y);
    }

    /**
     * Adds the shared measurer to the stage once, refreshes its reference points from the attached
     * actors' corners, and starts it.
     */
    private void invokeMeasurer() {
		if (!stage.getActors().contains(MeasuresTaker.getInstance(), true)) {
			stage.addActor(MeasuresTaker.getInstance());
		}
		calculateCriticalPoints();
		MeasuresTaker.getInstance().setReferencePoints(referencePoints);
		MeasuresTaker.getInstance().begin();

	}

	/**
	 * Refills the same list instance each time, which is then handed to MeasuresTaker, with the
	 * rotated corners of every attached actor.
	 */
	private void calculateCriticalPoints() {
		referencePoints.clear();
		for (Object2D other : attachedActors) {
			referencePoints.addAll(other.getRotatedVertices());
		}
	}

	/**
	 * Clears the actor list and disposes the world stage.
	 */
	public void dispose() {
		attachedActors.clear();
		stage.dispose();
	}

	public Object2D getReference() {
		return reference;
	}

	public void setReference(Object2D reference) {
		this.reference = reference;
	}

	public boolean isHandleEvent() {
		return handleEvent;
	}

	public void setHandleEvent(boolean handleEvent) {
		this.handleEvent = handleEvent;
	}

	@Override
	public void reloadActor(WorldObject... worldObject) {

	}

	@Override
	public Stage getStage() {
		return stage;
	}

	/**
	 * Centres the camera on the midpoint of the surface's start and end mapped into surface
	 * coordinates, then zooms so the surface length and height, each with padding, fit the
	 * viewport.
	 */
	@Override
	public void resetCamera() {
		Vector3 position = surface.getStart().cpy().add(surface.getEnd()).scl(.5f)
				.mul(surface.getWorldToSurfaceTransform());

		stageCamera.position.set(position);
		stageCamera.update();

		// Padding is 0.4 world units in stage units, so scale 200 gives 80.
		float padding = getScale() * .4f;

		// The larger ratio wins so both directions fit: length 800, height 500, padding 80 on a
		// 1280 by 720 viewport gives 880/1280 = 0.69 and 580/720 = 0.81, so zoom is 0.81.
		stageCamera.zoom = Math.max(
				(surface.getLength() + padding) / stageCamera.viewportWidth,
				(surface.getHeight() + padding) / stageCamera.viewportHeight);

		stageCamera.update();
	}
}
