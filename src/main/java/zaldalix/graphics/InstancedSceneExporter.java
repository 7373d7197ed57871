/*
 * Writes a scene folder with a scene.json descriptor plus the .obj files and a maps folder it
 * needs. groupByModel first buckets every scene object's world transform under its shared Model
 * and notes existing .obj paths from modeled world objects. exportScene then exports the models
 * that have no path, and lists each model path with its serialized transforms under "objects".
 * exportEnvironment adds the lights under "env". Progress updates run on the SWT display thread
 * through syncExec. The maps are fields, so each export reuses and overwrites state from the
 * previous call.
 */
package zaldalix.graphics;

import api.graphics.lights.AreaLight;
import api.graphics.lights.DirectionalLight;
import api.graphics.lights.Light;
import api.graphics.lights.SpotLight;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.io.IOUtilities;
import dressing.model.Piece2D;
import dressing.model.types.PieceType;
import dressing.ui.ProgressBarMonitor;

import melrorio.assets.ModelExporter;
import melrorio.fabs3d.Planche;
import melrorio.fabs3d.WoodCovering;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.Led;
import melrorio.object3d.ModelInfo;
import melrorio.object3d.Object3D;
import melrorio.object3d.RotatedBoundingBox;
import melrorio.object3d.WorldObject;
import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**This class maps the elements and resources required to build a scene descriptor<br>
 *<br>
 * Exported elements:<br>
 * 	MODELS	TRANSFORMS	ENVIRONMENT<br>
 * <br>
 * MODELS <br>
 * Scene objects are grouped by their model.
 * Each model is either referenced by its existing .obj path or exported to a .obj file.
 * <br>TRANSFORMS<br>
 * Each instance of a model is exported as a serialized transform.<br>
 * <br>ENVIRONMENT<br>
 * Collects all the scene's light sources.
 */
public class InstancedSceneExporter {

	/**
	 * Set by exportScene before any other step; extractLightSrc streams over it directly, so it
	 * must be non-null by then.
	 */
	private List<Object3D> sceneObjects;
	private ArrayList<Mesh> meshes = new ArrayList<Mesh>();
	private ArrayList<PbrMaterial> materials = new ArrayList<PbrMaterial>();
	/**
	 * One entry per distinct Model, holding the world transforms of every object that uses it; the
	 * two loops in exportScene read its keySet in the same order because the map is not changed
	 * between them.
	 */
	private HashMap<Model,List<Matrix4>> instances = new HashMap<>();

	private HashMap<Model, String> modelsPath = new HashMap<>();
	/**
	 * Filled by groupByModel from the "path_to_HP" property; a model with an entry here is
	 * referenced rather than exported.
	 */
	private HashMap<Model, String> dotObjModels = new HashMap<>();
	private List<Light> sceneLights = new ArrayList<>();
	
/**Export a scene in a folder containing a scene description file named scene.json<br>
 * 
 * @param sceneObjects objects of the scene
 * @param folder destination folder
 * @return path of the scene.json file, or null on failure
 */
	public String exportScene(List<Object3D> sceneObjects, String folder) {
		// groupByModel reads this field, so the assignment must come first.
		this.sceneObjects = sceneObjects;
		// 1.extract info of/from each model, and
		// 2.group by instanciated model
		groupByModel();

		// path setting
		Path rootFolder = Paths.get(folder);
		File file;
		// Clearing the old folder also lets Files.createFile succeed later, because it throws if
		// scene.json already exists.
		if ((file = rootFolder.toFile()).exists()) {
			IOUtilities.deleteFolder(file);
		}
		String mapsFolder = "maps";

		try {
			Files.createDirectories(rootFolder);
			Files.createDirectories(rootFolder.resolve(mapsFolder));
		} catch (IOException e) {
			e.printStackTrace();
		}

		int size = 0;
		for (Map.Entry<Model, List<Matrix4>> entry : instances.entrySet()) {
			size = size + entry.getValue().size();
		}

		// Initiate and export each models
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// One task per distinct model, matching the single advance(1) per model in the
				// transforms loop.
				ProgressBarMonitor.setTasks(instances.keySet().size());
			}
		});
		int i = 0;
		String modelName;
		ModelExporter modelExporter = new ModelExporter();

		for (Model model : instances.keySet()) {
			// Names follow iteration order: the first model is object0, the next object1, and so
			// on.
			modelName = "object"+i++;
			String path = dotObjModels.get(model);
			// A null path means the model had no modeled world object, came from a WoodCovering,
			// or lacked the property, so it is exported to rootFolder/objectN.obj with textures
			// under maps.
			if (path == null) {
				modelExporter.exportModelXX(model, rootFolder.toString(), modelName, mapsFolder.toString());
				path = rootFolder.resolve(modelName + ".obj").toString();
			}
			modelsPath.put(model, path);
		}

		// exporting transforms for each models
		JSONObject root = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		for (Model model : instances.keySet()) {
			String path = modelsPath.get(model);

			// Each instance becomes one string of 16 comma-separated floats.
			List<String> transforms = instances.get(model).stream()
					.map((mat4) -> serializeTransform(mat4)).toList();

			JSONObject modelJSON = new JSONObject();
			modelJSON.put("model", path);
			modelJSON.put("instances", transforms);

			jsonArray.add(modelJSON);
		
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					ProgressBarMonitor.advance(1);
				}
			});
			
		}
		root.put("objects", jsonArray);

		// exporting light srcs
		root.put("env", exportEnvironment());

		// building descriptor file
		Path output = rootFolder.resolve("scene.json");
		try {
			Files.createFile(output);
			Files.writeString(output, root.toString());
			return output.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// The finally block runs even after the return above, so exporter resources are
			// released on success and on failure.
			modelExporter.clearRessources();
			modelExporter = null;
		}
		// Reached only when creating or writing scene.json threw.
		return null;
	}

	/**
	 * Group object3D instance by model and process them
	 */
	private void groupByModel() {
		if (sceneObjects == null)
			return;

		instances.clear();
		sceneObjects.forEach(obj -> {
			// Objects sharing a Model share one bucket, and the first object to use the model
			// creates it.
			List<Matrix4> bucket = instances.get(obj.model);
			if (bucket == null) {
				bucket = new ArrayList<Matrix4>();
				instances.put(obj.model, bucket);
			}
			Node node = obj.nodes.get(0);
			// World transform = object transform × global transform of the first node only; any
			// other nodes are not included.
			Matrix4 transform = obj.transform.cpy().mul(node.globalTransform);
			bucket.add(transform);

			WorldObject worldObject = obj.getWorldObject();
			if (worldObject != null
					&& worldObject.getType() == WorldObject.ObjectType.MODELED) {
				// A wood covering still contributes its transform but records no path, so its
				// model is exported instead.
				if (worldObject instanceof WoodCovering) {
					return;
				}
				ModelInfo info = obj.getWorldObject().getModel().getInfo();
				String path = (String) info.getProperties().get("path_to_HP");
				dotObjModels.put(obj.model, path);
			}
		});

	}

	void processModel(Model model) {

		model.nodes.forEach((node) -> processNode(node));
	}

	void processNode(Node node) {

		node.parts.forEach((part) -> processNodePart(part));
	}

	void processNodePart(NodePart part) {

		Mesh mesh = part.meshPart.mesh;
		if (!meshes.contains(mesh)) {
			meshes.add(mesh);
		}
		meshes.indexOf(mesh);

		PbrMaterial material = (PbrMaterial) part.material;
		if (!materials.contains(material)) {
			materials.add(material);
		}
		meshes.add(mesh);
	}

	/**
	 * Joins the 16 values in Matrix4.getValues order with ", " and cuts the trailing separator;
	 * the identity gives "1.0, 0.0, 0.0, 0.0, 0.0, 1.0, …".
	 */
	public static String serializeTransform(Matrix4 matrix) {
		String serialized = "";
		for (int i = 0; i < 16; i++)
			serialized += matrix.getValues()[i] + ", ";
		return serialized.substring(0, serialized.length() - 2);
	}

	
	/**
	 * Appends to sceneLights without clearing it; exportEnvironment clears the list before calling
	 * this.
	 */
	public void extractLightSrc() {
	
		
		// Spot lights
		List<WorldObject> lightSources = (List<WorldObject>) sceneObjects.stream()
				.filter(o -> o.getWorldObject() != null? o.getWorldObject().isLightSource(): false)
				.map(o-> o.getWorldObject()).toList();

		for (WorldObject lightSrc : lightSources) {
			Vector3 size = lightSrc.getRealWorldDimension().xyz();
			// Subtracts half the size from the real-world position, then lowers it by 0.02.
			Vector3 position = lightSrc.getRealWorldPosition().cpy().sub(size.cpy().scl(0.5f));
			position.add(0, -0.02f, 0);
			// A fixed warm colour scaled by 1/4, giving (60.5, 49.25, 29.75).
			Vector3f intensity= new Vector3f(242f, 197f, 119f).mul(1/4f);
			
			
			SpotLight spot = new SpotLight(intensity,
					new Vector3f(position.x, position.y, position.z), new Vector3f(0f, -1f, 0f),120);
			sceneLights.add(spot);
		}

		// Kitchen elements and furniture
		List<KitchenElement> kitchenElements = (List<KitchenElement>) sceneObjects.stream()
				.filter(o -> o.getWorldObject() != null && o.getWorldObject() instanceof KitchenElement)
				.map(o -> ((KitchenElement) o.getWorldObject())).toList();

		for (KitchenElement element : kitchenElements) {
			List<Piece2D> leds = element.getDesignObject().getListPieces().stream()
					.filter(p -> p.getPiecetype() == PieceType.LED).toList();

			Vector3 elementSize = element.getRealWorldDimension().xyz();
			Vector3 elementPosition = element.getRealWorldPosition().cpy();

			for (Piece2D led : leds) {
				Planche planche = new Planche(led, element);
				Vector3 emissive = planche.getMaterial().getEmissive();

				// Shifting by half the element size expresses the LED centre relative to the
				// element's centre, which the rotation below pivots around.
				Vector3 translationToCenter = elementSize.cpy().scl(-0.5f);
				Vector3 center = planche.getCenter().cpy().add(translationToCenter);

				Vector3 size = planche.getHalfExtents().cpy().scl(2f);
	
				Vector3f intensity = new Vector3f(emissive.x, emissive.y, emissive.z);
				// LED panels get five times their material's emissive colour.
				intensity.mul(5f);
				float rotation = (float) Math.toRadians(element.getRotation());

				Matrix4f scaling =  new Matrix4f().scale(new Vector3f(size.x,size.y,size.z));
				Matrix4f rot       =  new Matrix4f().rotateY(rotation);
				Matrix4f pivot    =  new Matrix4f().translate(new Vector3f(center.x,center.y,center.z));
				Matrix4f translation =  new Matrix4f().translate(new Vector3f(elementPosition.x, elementPosition.y,elementPosition.z));
				// Applied to points from right to left: scale to panel size, move to the offset
				// centre, rotate about Y by the element angle, then move to the element position.
				Matrix4f transform =  translation.mul(rot).mul(pivot).mul(scaling);
				
				AreaLight light = new AreaLight(intensity, true, transform);
				sceneLights.add(light);
			}
		}

		// Leds as light Source
		List<Led> leds = (List<Led>) sceneObjects.stream()
				.filter(o -> o.getWorldObject() != null && o.getWorldObject() instanceof Led)
				.map(o -> (Led)o.getWorldObject()).toList();

		for (Led led : leds) {
			Matrix4f transform = new Matrix4f();
			Vector3 emission = led.getGeometry().getBorder().getMaterial().getEmissive();
			// Falls back to white when the border material has no emissive, and copies otherwise,
			// so scaling by 8 leaves the material's vector unchanged.
			emission = (emission == null) ? new Vector3(1, 1, 1) : emission.cpy();
			emission.scl(8f);
			for (RotatedBoundingBox frag : led.getLedFragment()) {
				// Loads each fragment's matrix values into the transform, so every fragment of an
				// Led yields its own area light with the same emission.
				transform.set(frag.getTransform().getValues());
				AreaLight light = new AreaLight(new Vector3f(emission.x, emission.y, emission.z), true,
						transform);
				sceneLights.add(light);
			}

		}

		

		// Directionals lights constant
		Vector3f intensity = new Vector3f(253f, 251f, 211f).mul( 1/256f); 
		DirectionalLight dirLight1 = new DirectionalLight(intensity, new Vector3f(-1f, -1f, -1f));
		// Two lights from opposite directions, added for every scene regardless of its objects.
		DirectionalLight dirLight2 = new DirectionalLight(intensity, new Vector3f(1f, 1f, 1f));
		sceneLights.add(dirLight1);
		sceneLights.add(dirLight2);
	
	}

	/**
	 * Export environment settings of the scene (light sources and default
	 * lighting) in a JSON format
	 * @return json object holding the lights
	 */
	public JSONObject exportEnvironment() {
		// Without this clear, repeated exports would accumulate duplicate lights.
		sceneLights.clear();
		this.extractLightSrc();
		JSONArray lightsArray = new JSONArray();
		for (Light light : sceneLights) {
			// Each light serializes itself through its own toMap.
			JSONObject lightJSON = new JSONObject(light.toMap());
			lightsArray.add(lightJSON);
		}
		JSONObject lights = new JSONObject();
		lights.put("lights", lightsArray);
		return lights;
	}

}
