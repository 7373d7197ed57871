/*
 * Keeps process-wide registries, mostly in static fields, for the design model: the ModelRoot
 * loaded through ResourceManagers, loaded ModeledObject designs, 3D object models, PBR tiles,
 * buffered images and scene textures. Lookups over these registries are linear searches. Designs
 * are filtered by their "category" and "class" properties or by their model's category, and
 * mechanic designs and type definitions are read from the ModelRoot tree of design classes and
 * groups. Material textures are resolved to a file path, regenerated from the dressing textures
 * folder when needed, registered through addTexture and cached per Material. Several lookups read
 * the modelroot field directly, so getModelroot or setModelroot must have run first.
 */
package dressing.model;

import com.ibm.icu.text.UTF16;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.mathutils.MathUtilities;
import dressing.model.types.PortType;
import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.ImageLoaderCache;

import melrorio.object3d.ModeledObject;
import melrorio.object3d.ObjectModel;
import melrorio.object3d.WorldObject;
import melrorio.shaders.PbrMaterial;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.graphics.Image;

import param.DesignClasse;
import param.Material;
import param.MaterialType;
import param.MaterialTypeInstance;
import param.MechanicDesign;
import param.MechanicDesignGroup;
import param.ModelRoot;
import param.TypeDef;

public class ModelProvider {
	private static ModelProvider instance;
	private static ModelRoot modelroot;

	/**
	 * @return Model provider instance
	 */
	public static synchronized ModelProvider getIntance() {
		// Lazily creates the single instance; the method is synchronized so concurrent first calls
		// still build only one.
		if (instance == null) {
			instance = new ModelProvider();
		}
		return instance;
	}

	/**
	 * Builds a new raw list holding every PortType constant in declaration order on each call.
	 */
	public List getTypePortelist() {
		ArrayList l = new ArrayList();
		for (PortType val : PortType.values()) {
			l.add(val);
		}
		return l;
	}

	public static ModelRoot getModelroot() {
		// Loads from ResourceManagers only while the field is null, so after setModelroot(null)
		// the next call reloads it.
		if(modelroot ==null) {
			modelroot = ResourceManagers.getIntance().getModelroot();
		}
		return modelroot;
	}

	public static void setModelroot(ModelRoot modelroot) {
		ModelProvider.modelroot = modelroot;
	}

	public static List<ModeledObject> getDesignObjects() {
		return designObjects;
	}

	public static void setDesignObjects(List<ModeledObject> designObjects) {
		ModelProvider.designObjects = designObjects;
	}
	/*
	 * this method returns the objects matching the category and the class; if there
	 * are no design objects, the design objects list itself is returned
	 */

	public static List<ModeledObject> getDesignObjects(String categorie, String classe) {
		final List<ModeledObject> designs = new ArrayList<ModeledObject>();
		// An object is kept only when both its "category" and "class" properties are present and
		// match exactly, case included; the result keeps the shared list's order.
		if (designObjects != null && !designObjects.isEmpty()) {
			for (final ModeledObject object : designObjects) {
				final String cat = object.getProperties().getProperty("category");
				final String clss = object.getProperties().getProperty("class");
				if (cat != null && cat.contentEquals(categorie)) {
					if (clss != null && clss.contentEquals(classe)) {
						designs.add(object);
					}
				}

			}
		} else {
			// return default Designs
			return designObjects;
		}
		return designs;
	}
	public static List<ModeledObject> getDesignObjects(String classe) {
		final List<ModeledObject> designs = new ArrayList<ModeledObject>();
		// Matches on the "class" property alone; as in the two-argument variant, a null or empty
		// shared list is handed back itself.
		if (designObjects != null && !designObjects.isEmpty()) {
			for (final ModeledObject object : designObjects) {
				final String clss = object.getProperties().getProperty("class");
				if (clss != null && clss.contentEquals(classe)) {
					designs.add(object);
				}

			}
		} else {
			// return default Designs
			return designObjects;
		}
		return designs;
	}
	public static List<ModeledObject> getDesignObjectsByCategory(String category) {
		final List<ModeledObject> designs = new ArrayList<ModeledObject>();
		if (designObjects != null && !designObjects.isEmpty()) {
			for (final ModeledObject object : designObjects) {
				// Unlike the property-based filters, this compares the name of the enum category
				// in the object's model info.
				final String clss = object.getModel().getInfo().getCategory().name();

				if (clss != null && clss.contentEquals(category))
					designs.add(object);
			}
		} else {
			// return default Designs
			return designObjects;
		}
		return designs;
	}

	public static List<String> getDesignObjectsCategories() {
		final List<String> categories = new ArrayList<String>();
		if (designObjects != null && !designObjects.isEmpty()) {
			// Collects each distinct non-null "category" property once, in first-seen order before
			// the sort.
			for (final WorldObject object : designObjects) {
				final String clss = object.getProperties().getProperty("category");
				if (clss != null) {
					if (!categories.contains(clss)) {
						categories.add(clss);
					}
				}
			}
		}
		// An empty or null design list still yields an empty, sorted list.
		categories.sort(new UTF16.StringComparator());
		 			System.err.println(new Date().toLocaleString());
		return categories;
	}

	/**
	 * Retrieves the mechanic designs of the group with the given name in the
	 * "Cuisine" design class.
	 *
	 * @param grpName The name of the MechanicDesignGroup to find.
	 * @return The mechanic designs of the group if found, null otherwise.
	 */
	public Object getMechanicDesignByGrp(String grpName) {

		// Find the DesignClasse named "Cuisine"
		Optional<DesignClasse> designClass = modelroot.getClasses().getDesignClasse().stream()
				.filter(e -> e.getName().equals("Cuisine")).findFirst();

		// Only the first design class named "Cuisine" is searched, and the modelroot field is read
		// directly, so it must already be set.
		if (designClass.isPresent()) {
			// Find the MechanicDesignGroup with the specified name
			Optional<MechanicDesignGroup> grp = designClass.get().getCategorie().stream()
					.filter(c -> c.getName().equals(grpName)).findAny();

			if (grp.isPresent()) {
				return grp.get().getMechanicdesign();
			}
		}

		return null;
	}

	public static ModeledObject getModeledObjectById(UUID uuid) {

		// Items without a UUID are skipped.
		for (final ModeledObject object : designObjects) {

			if (object.getUuid() != null && object.getUuid().equals(uuid)) {
				// The first match is not returned itself but through its clone() result.
				return object.clone();
			}
		}
		return null;
	}

	public static BufferedImage getBufferedImage(String name) {
		return getBufferedImagesHashMap().get(name);
	}

	/**
	 * Maps a texture path to the SceneTexture registered for it; filled only by addTexture.
	 */
	private static final HashMap<String, SceneTexture> registredTextures = new HashMap<>();

	public static void addTexture(String path, SceneTexture sceneTexture) {
		// The list gets every call while the map keeps the latest texture per path, so registering
		// a path twice leaves both in textures but getSceneTexture returns the second.
		textures.add(sceneTexture);
		registredTextures.put(path, sceneTexture);
	}

	public static SceneTexture getSceneTexture(String path) {
		return registredTextures.get(path);
	}

	public static synchronized ArrayList<SceneTexture> getTextures() {
		return textures;
	}

	public static synchronized ArrayList<SceneTexture> getTextures(SceneTexture.CATEGORY category) {
		return (ArrayList<SceneTexture>) textures.stream().filter(s -> s.getCategory() == category)
				.collect(Collectors.toList());
	}

	private static List<ModeledObject> designObjects = new ArrayList<>();
	public static final ArrayList<ObjectModel> objectModels = new ArrayList<ObjectModel>();
	public static ArrayList<SceneTexture> textures = new ArrayList<SceneTexture>();
	public static final ArrayList<PbrMaterial> tiles = new ArrayList<PbrMaterial>();
	private static final HashMap<String, BufferedImage> bufferedImagesHashMap = new HashMap<>();
	public static HashMap<UUID, DesignObject3D> libraryArticles = new HashMap<>();
	private static final LinkedHashMap<PbrMaterial, SceneTexture> pbrMaterialSceneTextureHashMap = new LinkedHashMap<>();
	private static final LinkedHashMap<Material, SceneTexture> materialSceneTextureHashMap = new LinkedHashMap<>();
	static long callfrequecy =0;

	public static SceneTexture getTexture(String path) {
		return getSceneTexture(path);
	}

	public static HashMap<String, BufferedImage> getBufferedImagesHashMap() {
		return bufferedImagesHashMap;
	}

	public static List<MechanicDesign> getMechanicDesigns() {
		final List<MechanicDesign> designs = new ArrayList<MechanicDesign>();
		// Flattens every mechanic design of every group in every design class, in model order,
		// into a new list.
		for (final DesignClasse designClass : modelroot.getClasses().getDesignClasse()) {
			for (MechanicDesignGroup mdGroup : designClass.getCategorie()) {
				for (MechanicDesign md : mdGroup.getMechanicdesign()) {
					designs.add(md);
				}
			}
		}
		return designs;
	}

	public static MechanicDesign getMechanicDesignById(UUID uuid) {
		MechanicDesign mechanicDesign = null;
		for (final DesignClasse designClass : modelroot.getClasses().getDesignClasse()) {

			// The label lets a match stop both the group and design loops; later design classes
			// stop at their first group, so the first design whose model id equals the UUID is
			// returned, or null.
			LOOP: for (MechanicDesignGroup mdGroup : designClass.getCategorie()) {
				if (mechanicDesign != null) {
					break LOOP;
				} else {
					for (MechanicDesign md : mdGroup.getMechanicdesign()) {
						if (mechanicDesign != null) {
							break LOOP;
						}
						if (md.getModelId().equals(uuid)) {
							mechanicDesign = md;
						}
					}
				}
			}
		}
		return mechanicDesign;
	}

	public static MechanicDesign getMechanicDesignByName(String name) {
		MechanicDesign mechanicDesign = null;
		for (final DesignClasse designClass : modelroot.getClasses().getDesignClasse()) {
			// The break leaves only the innermost loop, so a later group with a matching name
			// replaces an earlier match: the result is the first match within the last group that
			// has one.
			for (MechanicDesignGroup mdGroup : designClass.getCategorie()) {
				for (MechanicDesign md : mdGroup.getMechanicdesign()) {
					if (md.getName().equals(name)) {
						mechanicDesign = md;
						break;
					}
				}

			}
		}
		return mechanicDesign;
	}

	public static MaterialType getMaterialTypeByName(String name) {
		MaterialType mtl = null;
		for (MaterialType material : ResourceManagers.getIntance().getMaterialTypesGroup()
				.getMaterialTypes()) {
			if (material.getName().contentEquals(name)) {
				mtl = material;
				break;
			}
		}
		return mtl;
	}

	public PbrMaterial getTile(String name) {
		PbrMaterial tile = null;
		// The first tile with an exactly matching name wins; null when none.
		for (PbrMaterial mtl : tiles) {
			if (mtl.getName().contentEquals(name)) {
				tile = mtl;
				break;
			}
		}
		return tile;
	}

	public static ArrayList<PbrMaterial> getTiles() {
		return tiles;
	}

	public static ObjectModel get3DObjectModel(UUID uuid) {
		ObjectModel model = null;
		for (ObjectModel modelX : objectModels) {
			// Every registered model needs info with a non-null UUID here; the first equal UUID
			// wins.
			if (modelX.getInfo().getUuid().equals(uuid)) {
				model = modelX;
				break;
			}
		}
		return model;
	}

	public static void addModelObject(ObjectModel model) {
		objectModels.add(model);
	}

	public static TypeDef getTypeDef(String key) {
		// Reads modelroot directly and returns the first TypeDef whose key matches, or null.
		EList<TypeDef> types = modelroot.getCategorie().getTypedef();
		for (TypeDef type : types) {
			if (type.getKey().contentEquals(key)) {
				return type;
			}
		}
		return null;
	}

	public static SceneTexture getMaterialSceneTexture(Material material) {
		return getMaterialSceneTexture(material, true);
	}

	public static SceneTexture getMaterialSceneTexture(Material material, boolean isUseCash) {
		// A cached texture is returned only when isUseCash is true; with false the lookup below
		// rebuilds the entry, yet if the material has no image the cached value still reaches the
		// final return.
		SceneTexture texture = materialSceneTextureHashMap.get(material);
		if (texture != null && isUseCash)
			return texture;
		if ((material != null && material.getImage() != null && !material.getImage().isEmpty())) {
			String imagePath = material.getImage();
			// A path not valid as given is taken as a file name under the textures folder; for
			// example "oak.jpg" becomes TEXTURES_FOLDER, a separator, then "oak.jpg".
			if (!ImageLoaderCache.isValidImagePath(imagePath)) { 
				imagePath = WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + material.getImage();
			}
			// When that file is still invalid, or the path lies in the dressing textures folder,
			// the image is read from the dressing textures folder, resized, written to imagePath
			// and registered under it, so the getTexture lookup below can find it.
			if (!ImageLoaderCache.isValidImagePath(imagePath) || imagePath.contains(WorkspaceConfiguration.DRESSING_TEXTURES_FOLDER)) {
				String imageOriginalPath = WorkspaceConfiguration.DRESSING_TEXTURES_FOLDER + File.separator
						+ material.getImage();
				if (ImageLoaderCache.isValidImagePath(imageOriginalPath)) {
					Image img = ImageLoaderCache.createImageFromPathOrUrl(imageOriginalPath);
					String imgName = ImageLoaderCache.getImageNameFromURL(imageOriginalPath);
					resizeAndSaveImage(imagePath, img);
					createAndAddElementTexture(imagePath, imgName);
				}
			}
			if ((imagePath != null && !imagePath.isEmpty())) {
				try {
					SceneTexture sceneTexture = getTexture(imagePath);
					
					// Only a non-null texture is cached, so a failed lookup is retried on the next
					// call.
					if (sceneTexture != null)
						materialSceneTextureHashMap.put(material, sceneTexture);
					return sceneTexture;
				} catch (Exception e) {
					System.err.println("failed to get image label " + imagePath);
					e.printStackTrace();
					return null;
				}
			}
		}
		return texture;
	}

	public static SceneTexture getMaterialSceneTexture(MaterialTypeInstance material) {
		SceneTexture texture = null;
		// Same path resolution as the Material overload, but without the cache.
		if ((material != null && material.getTexture() != null && !material.getTexture().isEmpty())) {
			String imagePath = material.getTexture();
			if (!ImageLoaderCache.isValidImagePath(imagePath)) {
				imagePath = WorkspaceConfiguration.TEXTURES_FOLDER + File.separator + material.getTexture();
			}
			if (!ImageLoaderCache.isValidImagePath(imagePath) || imagePath.contains(WorkspaceConfiguration.DRESSING_TEXTURES_FOLDER)) {
				String imageOriginalPath = WorkspaceConfiguration.DRESSING_TEXTURES_FOLDER + File.separator
						+ material.getTexture();
				if (ImageLoaderCache.isValidImagePath(imageOriginalPath)) {
					Image img = ImageLoaderCache.createImageFromPathOrUrl(imageOriginalPath);
					String imgName = ImageLoaderCache.getImageNameFromURL(imageOriginalPath);
					resizeAndSaveImage(imagePath, img);
					createAndAddElementTexture(imagePath, imgName);
				}
			}
			// Unlike the Material overload, the final path must also be valid before the lookup.
			if ((imagePath != null && !imagePath.isEmpty()) && ImageLoaderCache.isValidImagePath(imagePath)) {
				try {
					SceneTexture sceneTexture = getTexture(imagePath);
					return sceneTexture;
				} catch (Exception e) {
					System.err.println("failed to get image label " + imagePath);
					e.printStackTrace();
					return null;
				}
			}
		}
		return texture;
	}

	public static void resizeAndSaveImage(String imagePath, Image img) {
		int width = img.getImageData().width;
		// Height is ignored: the image becomes a square whose side is the width rounded by
		// closestPowerOfTwo, so a non-square image is stretched.
		width = MathUtilities.closestPowerOfTwo(width);
		img = ImageLoaderCache.getInstance().resizeImage(img, width, width);
		ImageLoaderCache.getInstance().saveImageToFile(img, imagePath);
		// img now refers to the value returned by resizeImage, so dispose acts on that and not on
		// the image passed in.
		img.dispose();
	}

	public static void createAndAddElementTexture(String imagePath, String imgName) {
		SceneTexture result = new SceneTexture(imgName,
				imagePath);
		// Textures made here are tagged ELEMENT, so getTextures(ELEMENT) includes them.
		result.setCategory(SceneTexture.CATEGORY.ELEMENT);
		addTexture(imagePath,result);
	}
}
