/*
 * Writes a libGDX Model out as a Wavefront OBJ file, a matching MTL material file and copies of
 * its texture images, plus a text file of a global matrix when one is set. Each export runs in a
 * fixed order: mesh vertices are copied into per-vertex rows, nodes are walked so each part's
 * vertices are transformed in NodePartData, encode turns all parts into text with global 1-based
 * indices, and the .obj and .mtl strings are built and written. clear() resets the per-model
 * buffers after each export. The texture registry and the transform stay until clearRessources()
 * or setTransform() change them. Further entry points export a kitchen element with its sketch and
 * grouped addons, or write only a JSON file holding a path and the transform.
 */
package melrorio.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import dressing.io.IOUtilities;
import dressing.model.ModelProvider;
import dressing.ui.ProgressBarMonitor;
import dressing.ui.ZaldaLixMessageDialog;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.ModelInfo;
import melrorio.object3d.Object3D;
import melrorio.object3d.Object3DFactory;
import melrorio.object3d.WorldObject;
import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONObject;

/**
 * Every export writes into the instance fields below, so one exporter must run only one export at
 * a time.
 */
public class ModelExporter {

	private Model model;
	private Matrix4 transform;
	public static final String header = "# Zaldalix Wavefront OBJ Exporter v1.0 - (c)2020 Example";

	/**
	 * One row per vertex for each mesh, keyed by the Mesh object; each row holds that vertex's
	 * floats.
	 */
	private HashMap<Mesh, float[][]> meshsData;
	/**
	 * Parts in the order processNode reaches them; this order fixes the global vertex numbering
	 * used by encode.
	 */
	private ArrayList<NodePartData> nodesData;
	private ArrayList<String> materialDeclarations;

	// Variables necessary to put together our .OBJ file
	private final StringBuilder strPosition = new StringBuilder();
	private final StringBuilder strNormal = new StringBuilder();
	private final StringBuilder strTexture = new StringBuilder();
	private final StringBuilder strIndices = new StringBuilder();

	private String dotObj = "";
	private String dotMtl = "";
	private String transformString = "";
	/**
	 * Maps each source texture file to its alias such as texture0.png. clear() leaves it alone, so
	 * aliases keep counting up and saveFiles copies every registered texture again on each export
	 * until clearRessources() is called.
	 */
	private Map<File, String> textures = new HashMap<File, String>();
	private String directory;
	private String textureDirectory;
	private String objectName;

	public void exportModelInstance(Model model, String directory, String modelName, String textureDirectory) {

		this.model = model;
		this.directory = directory;
		this.objectName = modelName;
		this.textureDirectory = textureDirectory;
		// Getting the mesh infos

		try {
			// for every mesh, fetch a copy of its vertex data to be processed
			meshsData = new HashMap<Mesh, float[][]>();
			for (Mesh mesh : model.meshes) {
				// getVertexSize() is in bytes and every attribute here is read as floats, so
				// dividing by 4 gives floats per vertex; position, normal and uv give 32 bytes, so
				// 8 floats.
				int vertexSize = mesh.getVertexSize() / 4;
				int verticesCount = mesh.getNumVertices();
				float[] vertexData = new float[vertexSize * verticesCount];
				mesh.getVertices(vertexData);
				float[][] verticesData = new float[verticesCount][vertexSize];
				for (int i = 0; i < verticesCount; i++) {
					for (int j = 0; j < vertexSize; j++) {
						verticesData[i][j] = vertexData[vertexSize * i + j];
					}
				}
				meshsData.put(mesh, verticesData);
			}

			// for every node, apply local transformations to vertices
			nodesData = new ArrayList<NodePartData>();
			for (Node node : model.nodes) {
				// Root nodes with this id, and everything under them, are left out of the export.
				if (node.id.equals("croquis"))
					continue;
				// Roots start from identity, so a root's own parts get no transform; only children
				// get their parent's global transform times their own local one.
				processNode(node, new Matrix4());
			}

			// The order matters: encode needs nodesData filled, and createDotObjContent reads the
			// buffers that encode fills.
			encode();
			createDotObjContent(modelName);
			createDotMTLContent();
			createTransformContent();
			saveFiles();

			// Progress widgets belong to the SWT UI thread, so the update runs there, and syncExec
			// blocks until it is done.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ProgressBarMonitor.advance(1);
					ProgressBarMonitor.labelTask("exporting object: " + modelName);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a failure, so a half-built model never leaks its vertices or text
			// into the next export.
			clear();
			System.gc();
		}
	}

	/**
	 * Same pipeline as exportModelInstance, except that createTransformContent is not called, so
	 * transformString keeps the empty value that the last clear() gave it.
	 */
	public void exportModelXX(Model model, String directory, String modelName, String textureDirectory) {

		this.model = model;
		this.directory = directory;
		this.objectName = modelName;
		this.textureDirectory = textureDirectory;
		// Getting the mesh infos

		try {
			// for every mesh, fetch a copy of its vertex data to be processed
			meshsData = new HashMap<Mesh, float[][]>();
			for (Mesh mesh : model.meshes) {
				int vertexSize = mesh.getVertexSize() / 4;
				int verticesCount = mesh.getNumVertices();
				float[] vertexData = new float[vertexSize * verticesCount];
				mesh.getVertices(vertexData);
				float[][] verticesData = new float[verticesCount][vertexSize];
				for (int i = 0; i < verticesCount; i++) {
					for (int j = 0; j < vertexSize; j++) {
						verticesData[i][j] = vertexData[vertexSize * i + j];
					}
				}
				meshsData.put(mesh, verticesData);
			}

			// for every node, apply local transformations to vertices
			nodesData = new ArrayList<NodePartData>();
			for (Node node : model.nodes) {
				if (node.id.equals("croquis"))
					continue;
				processNode(node, new Matrix4());
			}

			encode();
			createDotObjContent(modelName);
			createDotMTLContent();

			saveFiles();

			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ProgressBarMonitor.advance(1);
					ProgressBarMonitor.labelTask("exporting object: " + modelName);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clear();
			System.gc();
		}
	}

	/**
	 * The model is built on the libGDX render thread through postRunnable, and the caller blocks
	 * on the latch until that work ends. Calling this from the render thread itself would
	 * therefore wait forever.
	 */
	public void exportMechanicKitchenElement(KitchenElement element, String dir, String modelName,
			String textureDir) {

		CountDownLatch latch = new CountDownLatch(1);
		Gdx.app.postRunnable(() -> {
			try {
				Object3D object3D = Object3DFactory.create3DObject(element);

				// Export the main model
				exportModelInstance(object3D.model, dir, modelName, textureDir);

				// Export the sketch
				exportModelInstance(object3D.getSketch().model, dir, (modelName + "_sketch"), textureDir);

				// Addons are grouped by their Model object, so a model used several times is
				// exported once, with one matrix per instance.
				HashMap<Model, ArrayList<Matrix4>> instances = new HashMap<Model, ArrayList<Matrix4>>();
				for (Object3D addon : object3D.getAddons()) {
					ArrayList<Matrix4> list = instances.get(addon.model);

					if (list == null) {
						list = new ArrayList<Matrix4>();
						instances.put(addon.model, list);
					}
					list.add(addon.transform);
				}

				int c = 0;
				for (Model model : instances.keySet()) {
					// Folders are numbered 0, 1, 2 in HashMap key order, not in the order of the
					// addons.
					String folder = dir + File.separator + c++;
					exportModelInstance(model, folder, "model", textureDir);
					String transform = "";
					for (Matrix4 mat4 : instances.get(model)) {
						// One line per instance, holding the 16 matrix values in libGDX
						// column-major order as printed by Arrays.toString.
						transform += Arrays.toString(mat4.getValues()) + System.lineSeparator();
					}
					File file = new File(folder + File.separator + "transforms.txt");
					try {
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(transform.getBytes());
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			catch (Exception e) {
				e.printStackTrace();
				ZaldaLixMessageDialog.openMessage(SWT.ICON_ERROR, "Erreur", "Des erreurs rencontrés lors export");
			} finally {
				// Counting down in finally releases the waiting caller even when the export
				// throws.
				latch.countDown();
			}

		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes only a JSON file at directory/modelName/modelName.json holding the object's
	 * "path_to_HP" property and the transform text. No geometry is exported here.
	 */
	public void exportModel(String directory, String modelName, UUID id) {
		WorldObject object = ModelProvider.getModeledObjectById(id);
		ModelInfo info = object.getModel().getInfo();

		String path = (String) info.getProperties().get("path_to_HP");
		// With no transform set, transformString keeps its current value, which is empty after any
		// clear().
		createTransformContent();

		JSONObject content = new JSONObject();
		content.put("path", path);
		content.put("transform", transformString);
		String out = content.toJSONString();

		String filePath = directory + File.separator + modelName + File.separator + modelName + ".json";
		File file = new File(filePath);
		if (!file.exists())
			file.getParentFile().mkdirs();
		try {
			file.createNewFile();
			FileOutputStream fos = null;

			fos = new FileOutputStream(file);

			fos.write(out.getBytes());
			fos.close();

			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ProgressBarMonitor.advance(1);
					ProgressBarMonitor.labelTask("exporting object: " + modelName);
				}

			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		clear();
	}

	// Clear the memory for the next model
	private void clear() {

		if (meshsData != null)
			meshsData.clear();
		if (nodesData != null)
			nodesData.clear();
		if (materialDeclarations != null)
			materialDeclarations.clear();
		strPosition.setLength(0);
		strIndices.setLength(0);
		strNormal.setLength(0);
		strTexture.setLength(0);

		dotObj = "";
		dotMtl = "";
		transformString = "";
	}

	/**
	 * Call this between batches of exports so that texture aliases start again at texture0 and old
	 * textures are no longer copied.
	 */
	public void clearRessources() {
		if (textures == null)
			textures = new HashMap<File, String>();
		else
			textures.clear();
	}

	private void createTransformContent() {
		if (transform != null) {
			transformString = "";
			for (int i = 0; i < 16; i++) {
				// One value per line in getValues() order, which libGDX stores column-major, so
				// the translation sits at positions 12, 13 and 14.
				transformString += String.valueOf(transform.getValues()[i]) + System.lineSeparator();
			}
		}
	}

	private void saveFiles() throws IOException {

		// create the .obj and .mtl files
		File objFile = new File(directory + File.separator + objectName + ".obj");
		File mtlFile = new File(directory + File.separator + objectName + ".mtl");
		// Missing parent folders are created first; the .obj and .mtl files are then overwritten
		// whole.
		if (!objFile.exists()) {
			objFile.getParentFile().mkdirs();
			objFile.createNewFile();
		}
		if (!mtlFile.exists()) {
			mtlFile.getParentFile().mkdirs();
			mtlFile.createNewFile();
		}

		FileOutputStream fos = null;
		// Write the .obj file
		fos = new FileOutputStream(objFile);
		fos.write(dotObj.getBytes());
		fos.close();

		// Write the accompaning .mtl file
		fos = new FileOutputStream(mtlFile);
		fos.write(dotMtl.getBytes());
		fos.close();

		// save the model's global transform
		if (transform != null) {
			File transformFile = new File(directory + File.separator + objectName + ".txt");
			// A transform file that already exists is left untouched.
			if (!transformFile.exists()) {
				transformFile.getParentFile().mkdirs();
				transformFile.createNewFile();
				fos = new FileOutputStream(transformFile);
				fos.write(transformString.getBytes());
				fos.close();
			}
		}

		if (textures != null) {
			String folder = directory;
			if (textureDirectory != null && !textureDirectory.equals(""))
				folder += File.separator + textureDirectory;
			for (File original : textures.keySet()) {
				File destination = new File(folder + File.separator + textures.get(original));
				IOUtilities.copyFileUsingChannel(original, destination);
			}
		}
	}

	private void processNode(Node node, Matrix4 parentTransform) {
		// Children are handled before the node's own parts, so their vertices come earlier in the
		// OBJ.
		for (Node nodeChild : node.getChildren()) {
			// node.globalTransform is read as the model already holds it; this method does not
			// recompute it.
			processNode(nodeChild, node.globalTransform.cpy().mul(nodeChild.localTransform));
		}
		for (NodePart part : node.parts) {
			processNodePart(part, parentTransform);
		}
	}

	private void processNodePart(NodePart nodePart, Matrix4 localTransform) {

		// For non-indexed meshes the part is the run of size vertices from the offset, capped at
		// the mesh's vertex count.
		int size = Math.min(nodePart.meshPart.size, nodePart.meshPart.mesh.getNumVertices());
		int offset = nodePart.meshPart.offset;
		int vertexOffset = offset;
		boolean indexedMesh = false;

		short[] partIndices = null;

		if (nodePart.meshPart.mesh.getNumIndices() > 0) {
			indexedMesh = true;
			partIndices = new short[nodePart.meshPart.size];
			nodePart.meshPart.mesh.getIndices(offset, nodePart.meshPart.size, partIndices, 0);
			// indices address the whole vertex buffer: copy only the vertices this part uses, rebased to 0
			int first = Integer.MAX_VALUE, last = -1;
			for (short index : partIndices) {
				// The mask reads each short as unsigned, so indices up to 65535 work.
				first = Math.min(first, index & 0xFFFF);
				last = Math.max(last, index & 0xFFFF);
			}
			// Example: indices {10,11,12,12,13,10} give first 10 and last 13, so vertexOffset is
			// 10, size is 4, and the indices become {0,1,2,2,3,0}. With no indices, last stays -1,
			// which gives offset 0 and size 0.
			vertexOffset = last < 0 ? 0 : first;
			size = last - vertexOffset + 1;
			for (int k = 0; k < partIndices.length; k++)
				partIndices[k] = (short) ((partIndices[k] & 0xFFFF) - vertexOffset);
		}

		float[][] mesh = meshsData.get(nodePart.meshPart.mesh);
		float[][] nodeData = new float[size][mesh[0].length];
		for (int i = vertexOffset; i < vertexOffset + size; i++) {
			// Rows are shared with meshsData, not copied. NodePartData only reads them, building
			// new vectors.
			nodeData[i - vertexOffset] = mesh[i];
		}
		NodePartData data = new NodePartData(nodeData, localTransform, nodePart.meshPart.mesh.getVertexAttributes(),
				nodePart.material, nodePart.meshPart.primitiveType, partIndices);

		nodesData.add(data);

		// create position, normals and texture coordinates
		try {
			// A part whose process() fails stays in nodesData with whatever lists it had built
			// before the failure.
			data.process();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void encode() {

		int[] indexes = new int[nodesData.size()];

		indexes[0] = 0;

		for (int i = 1; i < nodesData.size(); i++) {
			// Prefix sums of part sizes: sizes 4, 6, 3 give offsets 0, 4, 10, matching where each
			// part's v lines fall in the concatenated list.
			indexes[i] = nodesData.get(i - 1).size + indexes[i - 1];
		}
		for (int i = 0; i < nodesData.size(); i++) {
			try {
				encodePart(nodesData.get(i), indexes[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every face vertex is written as i/i/i, so the same global number indexes the v, vt and vn
	 * lists.
	 */
	private void encodePart(NodePartData nodePartData, int offset) {

		for (int i = 0; i < nodePartData.size; i++) {
			strPosition.append(encodePosition(nodePartData.getPositions().get(i)));
			if (nodePartData.getNormals() != null)
				strNormal.append(encodeNormal(nodePartData.getNormals().get(i)));
			if (nodePartData.getTextureCoords() != null)
				strTexture.append(encodeTextureCoords(nodePartData.getTextureCoords().get(i)));
		}

		strIndices.append("usemtl " + nodePartData.material.id + System.lineSeparator());

		if (nodePartData.indices != null) {
			for (int i = 0; i < nodePartData.indices.length; i++)
				nodePartData.indices[i] += offset + 1;
			// number of indices per primitive
			int primitiveSize = nodePartData.getPrimitivetype() == GL20.GL_LINES ? 2 : 3;
			for (int j = 0; j < nodePartData.indices.length / primitiveSize; j++) {
				if (nodePartData.getPrimitivetype() == GL20.GL_TRIANGLES) {
					strIndices.append("f  " + nodePartData.indices[3 * j] + "/" + nodePartData.indices[3 * j] + "/"
							+ nodePartData.indices[3 * j] + " " + nodePartData.indices[3 * j + 1] + "/"
							+ nodePartData.indices[3 * j + 1] + "/" + nodePartData.indices[3 * j + 1] + " "
							+ nodePartData.indices[3 * j + 2] + "/" + nodePartData.indices[3 * j + 2] + "/"
							+ nodePartData.indices[3 * j + 2] + "" + System.lineSeparator());
				} else if (nodePartData.getPrimitivetype() == GL20.GL_LINES) {
					strIndices.append("l  " + nodePartData.indices[2 * j] + "/" + nodePartData.indices[2 * j] + "/"
							+ nodePartData.indices[2 * j] + " " + nodePartData.indices[2 * j + 1] + "/"
							+ nodePartData.indices[2 * j + 1] + "/" + nodePartData.indices[2 * j + 1]
							+ System.lineSeparator());
				}
			}

		} else {
			// Without indices, vertices are taken in sequence, three per triangle or two per line.
			int[][] indices = assemblePrimitives(nodePartData, offset);

			if (nodePartData.getPrimitivetype() == GL20.GL_TRIANGLES) {
				for (int j = 0; j < indices.length; j++) {
					strIndices.append("f  " + indices[j][0] + "/" + indices[j][0] + "/" + indices[j][0] + " "
							+ indices[j][1] + "/" + indices[j][1] + "/" + indices[j][1] + " " + indices[j][2] + "/"
							+ indices[j][2] + "/" + indices[j][2] + "" + System.lineSeparator());
				}
			} else if (nodePartData.getPrimitivetype() == GL20.GL_LINES) {
				for (int j = 0; j < indices.length; j++) {
					strIndices.append("l  " + indices[j][0] + "/" + indices[j][0] + "/" + indices[j][0] + " "
							+ indices[j][1] + "/" + indices[j][1] + "/" + indices[j][1] + " " + System.lineSeparator());
				}
			}
		}

	}

	/**
	 * Returns null for primitive types other than triangles and lines; encodePart then writes no
	 * elements.
	 */
	private int[][] assemblePrimitives(NodePartData nodePartData, int offset) {
		int[][] primitives = null;

		if (nodePartData.getPrimitivetype() == GL20.GL_TRIANGLES) {
			primitives = assembleTriangles(offset, offset + nodePartData.getSize());
		} else if (nodePartData.getPrimitivetype() == GL20.GL_LINES) {
			primitives = assembleLines(offset, offset + nodePartData.getSize());
		}
		return primitives;
	}

	private int[][] assembleLines(int offset, int last) {
		int size = (last - offset) / 2;
		// Example: offset 4 and last 8 give lines {5,6} and {7,8}. An odd leftover vertex is
		// dropped by the integer division.
		int[][] lines = new int[(last - offset) / 2][2];
		for (int i = 0; i < size; i++)
			for (int j = 0; j < 2; j++)
				lines[i][j] = offset + 2 * i + j + 1;

		return lines;
	}

	private int[][] assembleTriangles(int offset, int last) {

		// Example: offset 0 and last 7 give triangles {1,2,3} and {4,5,6}; vertex 7 is left
		// unused.
		int trianglesCount = (last - offset) / 3;


		int[][] triangles = new int[trianglesCount][3];
		for (int i = 0; i < trianglesCount; i++)
			for (int j = 0; j < 3; j++)
				triangles[i][j] = offset + 3 * i + j + 1;
		return triangles;
	}


	/**
	 * Each coordinate is rounded to 4 decimals by valueOfFloat.
	 */
	String encodePosition(Vector3 position) {
		return "v  " + valueOfFloat(position.x, 4) + "  " + valueOfFloat(position.y, 4) + "  "
				+ valueOfFloat(position.z, 4) + System.lineSeparator();
	}

	String encodeNormal(Vector3 normal) {
		return "vn  " + valueOfFloat(normal.x, 4) + "  " + valueOfFloat(normal.y, 4) + "  " + valueOfFloat(normal.z, 4)
				+ System.lineSeparator();
	}

	/**
	 * The v value is written as stored, with no flip.
	 */
	String encodeTextureCoords(Vector2 textureCoords) {
		return "vt  " + valueOfFloat(textureCoords.x, 4) + "  " + valueOfFloat(textureCoords.y, 4)
				+ System.lineSeparator();// u then v
	}

	private String encodeMaterial(Material material) throws IOException {
		String code = "newmtl " + material.id + System.lineSeparator();
		// A material that is not a PbrMaterial gets only these two lines.
		code += "	 illum 2" + System.lineSeparator(); // default value...

		if (material instanceof PbrMaterial) {
			PbrMaterial pbrMtl = (PbrMaterial) material;
			PbrMaterial.WRAP_MODE[] wrap = pbrMtl.getWrapMode();
			// "mr" stands for mirrored repeat and "r" for plain repeat; both values go after -wrap
			// on each map line.
			String wrapS = (wrap[0] == PbrMaterial.WRAP_MODE.MIRRORED_REPEAT ? "mr" : "r"),
					wrapT = (wrap[0] == PbrMaterial.WRAP_MODE.MIRRORED_REPEAT ? "mr" : "r");
			String dir = "";
			if (textureDirectory != null && !textureDirectory.trim().equals(""))
				dir = textureDirectory + File.separator;

			if (pbrMtl.getAlbedo() != null)
				code += "	" + String.format("Kd %s %s %s", pbrMtl.getAlbedo().x, pbrMtl.getAlbedo().y,
						pbrMtl.getAlbedo().z) + System.lineSeparator();

			code += "	" + String.format("Pm %s ", pbrMtl.getMetalness()) + System.lineSeparator();
			code += "	" + String.format("Pr %s", pbrMtl.getRoughness()) + System.lineSeparator();
			code += "	" + String.format("Pc %s", pbrMtl.getClearCoat()) + System.lineSeparator();
			code += "	" + String.format("Pcr %s", pbrMtl.getCoatRoughness()) + System.lineSeparator();
			code += "	" + String.format("d %s", pbrMtl.getOpacity()) + System.lineSeparator();

			if (pbrMtl.getAlbedoMapPath() != null) {
				File textureFile = new File(pbrMtl.getAlbedoMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					// The alias joins the registry's size with the text after the last dot of the
					// path, so a third distinct file /a/wood.png becomes texture2.png. A file used
					// by several maps gets one alias and is copied once.
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);

				}
				code += "	" + String.format("map_Kd -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getNormalMapPath() != null) {
				File textureFile = new File(pbrMtl.getNormalMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);

				}
				code += "	" + String.format("map_Kn -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getMetalnessMapPath() != null) {
				File textureFile = new File(pbrMtl.getMetalnessMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);
				}
				code += "	" + String.format("map_Pm -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getRoughnessMapPath() != null) {
				File textureFile = new File(pbrMtl.getRoughnessMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);
				}
				code += "	" + String.format("map_Pr -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getAoMapPath() != null) {
				File textureFile = new File(pbrMtl.getAoMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);
				}
				code += "	" + String.format("map_Ka -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getHeightMapPath() != null) {

				File textureFile = new File(pbrMtl.getHeightMapPath());
				if (!textures.keySet().contains(textureFile)) {
					String[] parts = textureFile.getAbsolutePath().split("\\.");
					String textureAlias = "texture" + textures.size() + "." + parts[parts.length - 1];
					textures.put(textureFile, textureAlias);
				}
				code += "	" + String.format("map_bump -wrap %s %s %s", wrapS, wrapT,
						dir + textures.get(textureFile)) + System.lineSeparator();
			}

			if (pbrMtl.getEmissive() != null)
				code += "	" + String.format("Ke  %s  %s  %s \n", pbrMtl.getEmissive().x, pbrMtl.getEmissive().y,
						pbrMtl.getEmissive().z) + System.lineSeparator();
		}
		return code;
	}

	private void createDotObjContent(String modelName) {
		// Layout: header, mtllib line, all v lines, then all vn, then all vt, then the elements
		// grouped under usemtl. The mtllib name matches the .mtl file saveFiles writes, because
		// both come from the model name.
		dotObj = header + System.lineSeparator();
		dotObj += "mtllib " + modelName + ".mtl" + System.lineSeparator();
		dotObj += strPosition.toString();
		dotObj += strNormal.toString();
		dotObj += strTexture.toString();
		dotObj += strIndices.toString();
	}

	private void createDotMTLContent() {

		if (materialDeclarations == null)
			materialDeclarations = new ArrayList<String>();

		// Only materials with new ids are encoded; the first material with a given id wins.
		materialDeclarations.clear(); // we don't repeat the declarations

		ArrayList<String> materialsUsed = new ArrayList<String>();
		dotMtl = "";
		for (Material material : model.materials) {
			if (!materialsUsed.contains(material.id)) {
				try {
					String code = encodeMaterial(material);
					materialDeclarations.add(code);
					materialsUsed.add(material.id);
					dotMtl += code;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rounds f times 10^precision to a whole number and scales back: 1.23456 at precision 4 gives
	 * round(12345.6) = 12346, so 1.2346. Float.toString shows magnitudes below 0.001 in E
	 * notation, so 0.0001 prints as "1.0E-4".
	 */
	static String valueOfFloat(float f, int precision) {

		float value = (float) (Math.round(f * Math.pow(10, precision)) * Math.pow(10, -precision));
		return String.valueOf(value);
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * Kept across exports, since clear() does not reset it; it feeds both the .txt file and the
	 * JSON written by exportModel.
	 */
	public void setTransform(Matrix4 transform) {
		this.transform = transform;
	}

	/**
	 * Holds one node part: vertex rows, the part's transform, attributes, material, primitive type
	 * and rebased indices. size is the number of vertex rows.
	 */
	class NodePartData {
		float[][] vertices;
		ArrayList<Vector3> positions;
		ArrayList<Vector3> normals;
		ArrayList<Vector2> textureCoords;

		VertexAttributes attributes;
		Matrix4 localtransform;
		Material material;
		int primitivetype;
		short[] indices;
		int size;

		public NodePartData() {
		}

		public NodePartData(float[][] vertices, Matrix4 transform, VertexAttributes attributes, Material material,
				int primtive, short[] indices) {
			super();
			this.vertices = vertices;
			this.localtransform = transform;
			this.attributes = attributes;
			this.material = material;
			this.size = vertices.length;
			this.primitivetype = primtive;
			this.indices = indices;
		}

		public void process() throws Exception {

			positions = new ArrayList<Vector3>();

			// The row layout is taken to be position, then an optional normal, then an optional
			// uv. Any other attribute, such as a colour, changes the float count and fails the
			// check below.
			boolean hasNormal = attributes.findByUsage(VertexAttributes.Usage.Normal) != null;
			boolean hasTextureCoords = attributes.findByUsage(VertexAttributes.Usage.TextureCoordinates) != null;
			// The inverse transpose of the upper 3x3 keeps normals perpendicular to surfaces under
			// non-uniform scale. The normals are not renormalized afterwards.
			Matrix3 normalMatrix = new Matrix3().set(localtransform).inv().transpose();

			int vertexSize = 3;
			if (hasNormal) {
				vertexSize += 3;
				normals = new ArrayList<Vector3>();
			}
			if (hasTextureCoords) {
				vertexSize += 2;
				textureCoords = new ArrayList<Vector2>();
			}

			// Example: position and uv give 5 floats, so a row of 8 floats throws here before any
			// vertex is converted.
			if (this.vertices[0].length != vertexSize) {
				throw new Exception("wrong format of vertex data ");
			}

			Vector3 position;
			for (int i = 0; i < this.vertices.length; i++) {
				position = new Vector3(this.vertices[i][0], this.vertices[i][1], this.vertices[i][2]);
				// apply the node's transform
				positions.add(position.mul(this.localtransform));
				if (hasNormal) {
					Vector3 normal = new Vector3(this.vertices[i][3], this.vertices[i][4], this.vertices[i][5]);
					normals.add(normal.mul(normalMatrix));
				}
				if (hasTextureCoords) {
					// With a normal present the uv sits at floats 6 and 7, otherwise at 3 and 4.
					Vector2 textcoords = new Vector2(this.vertices[i][hasNormal ? 6 : 3],
							this.vertices[i][hasNormal ? 7 : 4]);
					textureCoords.add(textcoords);
				}

			}

		}

		public ArrayList<Vector3> getPositions() {
			return positions;
		}

		/**
		 * Stays null when the mesh has no normal attribute; encodePart checks for that.
		 */
		public ArrayList<Vector3> getNormals() {
			return normals;
		}

		public ArrayList<Vector2> getTextureCoords() {
			return textureCoords;
		}

		public int getSize() {
			return size;
		}

		public int getPrimitivetype() {
			return primitivetype;
		}

		public void setPrimitivetype(int primitivetype) {
			this.primitivetype = primitivetype;
		}

	}

}
