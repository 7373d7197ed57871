package melrorio.screens.room;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dressing.events.Event;
import dressing.mathutils.Edge;
import dressing.mathutils.Surface;

import melrorio.object3d.Wall;
import melrorio.scene2d.FullScreenActor;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.screens.wall.WallFragment;

import geometry.Box;

import java.util.ArrayList;
import java.util.Optional;

/**
 * Singleton full-screen actor. From the walls of a scene it builds four surfaces per wall edge and
 * selects the one facing a click.
 */
public class SurfaceSelector extends FullScreenActor {
	private Surface selection;
	private final ArrayList<Surface> surfaces = new ArrayList<>();
	private static SurfaceSelector instance;
	private SurfaceSelectorInputProcessor inputProcessor;
	private ShapeRenderer shapeRenderer;
	public class SurfaceSelectorInputProcessor extends InputListener {
		final Vector2 location=new Vector2();
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			// Returning true is required to receive touchUp. The selection uses this press
			// position, not the release position.
			location.set(localToStageCoordinates(new Vector2(x, y)));
			return true;
		}

		@Override
		public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			selection=selectSurface(location);
		}
	}

	private Scene scene;

	private SurfaceSelector (){
		super();
		
		setTouchable(Touchable.enabled); 
		 inputProcessor = new SurfaceSelectorInputProcessor();
		this.addListener(inputProcessor);
		setColor(new Color(0, 0.5f, 0.5f, 0.3f));
		this.subscribe(SceneEvent.COMPUTE_SURFACES.name());
	}

	public static SurfaceSelector getInstance() {
		if (instance != null) return instance;
		instance = new SurfaceSelector();
		return instance;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		
		// Created on first draw so the GL context already exists.
		if (shapeRenderer==null) {shapeRenderer = new ShapeRenderer();}
		// The batch must be ended before the ShapeRenderer begins and restarted afterwards. Two
		// active renderers would conflict.
		batch.end();

		// Applique la transformation world -> ecran		
		shapeRenderer.setProjectionMatrix(getCamera().combined);
		shapeRenderer.setColor(getColor());

		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// dessine la surface selectionnee
		if (this.selection != null) {
			// Surface ends are in world coordinates and are brought into scene coordinates. The
			// highlight stays 10 pixels wide at any zoom.
			Vector3 v0=selection.getStart().cpy().mul(RoomController.getInstance().getWorldToSceneTransform());
			Vector3 v1=selection.getEnd().cpy().mul(RoomController.getInstance().getWorldToSceneTransform());
			shapeRenderer.rectLine(v0.x,v0.y,
					v1.x,v1.y,
					10*getPixelWidth());
		}
		shapeRenderer.end();

		batch.begin();
		
	}

	/**
	 * Rebuilds the whole surface list. The list is cleared before the null check, so a null scene
	 * leaves it empty and throws.
	 */
	public void begin(Scene scene) {
		surfaces.clear();
		if (scene==null) throw new RuntimeException("scene is null!");
		this.scene=scene;
		ArrayList<Wall> walls = scene.getWalls(); // mur du niveau en cours d'edition
		for (Wall wall : walls) { // pour chaque mur on calcule les surfaces
			ArrayList<Edge> edges = new ArrayList<Edge>(); 

			// edges = arretes du périmètre du mur en coordonnees 2D dans le repère de la scene
			Matrix4 localTransform = RoomController.getInstance().getWorldToSceneTransform().cpy().mul(wall.getPerimeter().getWorldTransform());
			wall.getPerimeter().getEdges().forEach(e-> {
				Edge edge = e.cpy();	 // copie de l'arrete dans le repère local du mur
				edge.transform(localTransform); // on transforme les arretes dans le repère de la scene
				edges.add(edge); // on ajoute l'arrete a la liste des arretes du mur
			});
			
			for (Edge edge : edges) { // pour chaque arrete du mur 
				Edge inversedEdge = new Edge(edge.getV1(),edge.getV0()); // on regarde de l'autre coté
				float height=wall.getHeight();
				float thickness=wall.getThickness();
				
				// A matching fragment overrides the wall's height and thickness for this edge
				// only.
				Optional<WallFragment> fragment =  scene.findFragment(edge);

				if (fragment.isPresent()) {
					height=fragment.get().getHeight(); // on reecrit la variable height
					thickness=fragment.get().getThickness(); // on reecrit la variable thickness
				}
				// calcul du centre de la surface en coordonees 3D monde
				Vector3 start = new Vector3(inversedEdge.getV0(),0).mul(RoomController.getInstance().getSceneToWorldTransform());
				Vector3 end = new Vector3(inversedEdge.getV1(),0).mul(RoomController.getInstance().getSceneToWorldTransform());
				
				// Edge direction scaled to the thickness and turned 90° about Y, giving the offset
				// across the wall.
				Vector3 n =end.cpy().sub(start).nor().scl(thickness);
				
				Quaternion q=new Quaternion(Vector3.Y.cpy(),90);		
				n.mul(q);
				
				// v is the corner diagonally opposite start, so center is the box middle. Example:
				// edge 4, height 2.5, thickness 0.2 gives a box 4 × 2.5 × 0.2.
				Vector3 v=end.cpy().add(Vector3.Y.cpy().scl(height)).add(n);
				Vector3 center = start.cpy().add(v).scl(0.5f);
				
				Vector3 dims = new Vector3(end.cpy().sub(start).len(),height,thickness);
				
				Box box = new Box(center,dims);
				//ajout de la rotation du mur au box
				box.setRotation(new Quaternion(Vector3.Y.cpy(), inversedEdge.getRotation()).nor());
				
				Surface left = new Surface (box.getCorner000(),box.getCorner001(),box.getCorner011(),box.getCorner010());
				left.setWall(wall);
							
				Surface right = new Surface (box.getCorner100(),box.getCorner110(),box.getCorner111(),box.getCorner101());
				right.setWall(wall);
				
				Surface front = new Surface (box.getCorner001(),box.getCorner101(),box.getCorner111(),box.getCorner011());
				front.setWall(wall);
				
				// The back surface is built from two opposite corners only.
				Surface back = new Surface (box.getCorner000(),box.getCorner110());
				back.setWall(wall);
				
				surfaces.add(left); 
				surfaces.add(right);
				surfaces.add(front);
				surfaces.add(back);
			}
		};
	}

	public Surface selectSurface(Vector2 location) {
		Surface closest=null;
		
		if (surfaces.isEmpty()) return closest;
		// The click point is placed at z = 1 in scene space before going to world space.
		Vector3 mouse = new Vector3(location,1).mul(RoomController.getInstance().getSceneToWorldTransform());
		float closestDistance=Float.POSITIVE_INFINITY;
		for (int i = 0; i < surfaces.size(); i++) {
			Surface surface = surfaces.get(i);
			// Keeps surfaces where the point lies in front (z >= 0) and within 0..length along the
			// surface, then picks the smallest z. Returns null if none qualify.
			Vector3 p=mouse.cpy().mul(surface.getWorldToSurfaceTransform()); // coordonnes de la surface
			if (p.z <0) continue; // point derriere la surface, on élimine
			if (p.x >surface.getLength()) continue; // point au-delà de la fin de la surface
			if (p.x <0) continue; // point avant le début de la surface
			float distance= p.z;
			if (distance<closestDistance) {
				closest=surface;
				closestDistance=distance;
			}

		}
		return closest;
	}

	@Override
	public void handle(Event event) {
		// This event only clears the selection. The surfaces are rebuilt by begin.
		if (event.getTopic().equals(SceneEvent.COMPUTE_SURFACES.name())) {
			setSelection(null);
			return;
		}
		super.handle(event);
	}

	public Surface getSelection() {
		return selection;
	}

	public void setSelection(Surface selection) {
		this.selection = selection;
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}
}
