/*
 * Keeps the user's properties file and, in the same folder, a scene.xml with the scene
 * preferences; both are read when the single instance is built and written together by save. The
 * three default materials are resolved lazily: the first getter call reads the saved model id,
 * looks it up in the material library and falls back to the library's first material. The setters
 * only change the cached field, which save turns back into ids. Until a getter or setter has
 * filled a material, save leaves its stored id untouched.
 */
package dressing.config;

import javax.xml.stream.XMLStreamException;

import java.io.IOException;

import dressing.config.persistence.ResourceManagers;
import dressing.model.persistence.mappers.MapperProvider;

import melrorio.scenes.ScenePreferences;

import java.io.File;
import java.util.UUID;

import param.Material;

/**
 * The user's choices kept between sessions: free properties (site, commercial...), the default materials of a new
 * project (saved by their id), the number of project backups kept, and the scene preferences of the last project
 * (config/scene.xml).
 */
public class UserPreference extends PropertiesPreferences {
	private static final String PRIMARY_MATERIAL = "primaryMaterial";
	private static final String FACE_MATERIAL = "faceMaterial";
	private static final String BACK_MATERIAL = "backMaterial";
	private static final String MAX_PROJECT_BACKUPS = "maxProjectBackUps";

	private static UserPreference instance;

	private final File sceneFile;
	private ScenePreferences scenePreferences;
	private Material primaryMaterial;
	private Material faceMaterial;
	private Material backMaterial;

	UserPreference(String path) {
		super(path);
		// scene.xml sits beside the properties file, for example config/scene.xml for
		// config/user.properties.
		sceneFile = new File(new File(path).getAbsoluteFile().getParentFile(), "scene.xml");
		if (sceneFile.isFile()) {
			try {
				scenePreferences = MapperProvider.getXmlMapper().fromXml(sceneFile, ScenePreferences.class);
			} catch (Exception e) {
				System.err.println("Scene preferences not readable: " + sceneFile);
				e.printStackTrace();
			}
		}
		// When scene.xml is missing or unreadable a fresh ScenePreferences is used, so
		// getScenePreferences returns null only if a caller has set null.
		if (scenePreferences == null) {
			scenePreferences = new ScenePreferences();
		}
	}

	/**
	 * Synchronized so that only one instance is built even when several threads ask at the same
	 * time.
	 */
	public static synchronized UserPreference getInstance() {
		if (instance == null) {
			instance = new UserPreference(WorkspaceConfiguration.USER_PREFERENCE);
		}
		return instance;
	}

	public static UserPreference getPreference() {
		return getInstance();
	}

	public void save() throws IOException, XMLStreamException {
		// A material that was never read or set keeps its previously stored id.
		if (primaryMaterial != null) {
			properties.setProperty(PRIMARY_MATERIAL, primaryMaterial.getModelId().toString());
		}
		if (faceMaterial != null) {
			properties.setProperty(FACE_MATERIAL, faceMaterial.getModelId().toString());
		}
		if (backMaterial != null) {
			properties.setProperty(BACK_MATERIAL, backMaterial.getModelId().toString());
		}
		// The properties are written before the scene file; if that first write throws, scene.xml
		// is not written.
		saveProperties();
		MapperProvider.getXmlMapper().write(scenePreferences, sceneFile);
	}

	/** the material saved under the key, or the first material of the library */
	private Material material(String key) {
		ResourceManagers resources = ResourceManagers.getIntance();
		String id = properties.getProperty(key);
		Material material = null;
		if (id != null) {
			try {
				// A malformed id makes UUID.fromString throw IllegalArgumentException, which is
				// reported; if the lookup gives null, the fallback below applies.
				material = resources.getMaterial(UUID.fromString(id.trim()));
			} catch (IllegalArgumentException e) {
				System.err.println("Preference " + key + " is not a material id: " + id);
			}
		}
		// With an empty library the result is null, and the getter tries again on its next call
		// because its field stays null.
		if (material == null && !resources.getMaterials().isEmpty()) {
			material = resources.getMaterials().get(0);
		}
		return material;
	}

	public Material getPrimaryMaterial() {
		if (primaryMaterial == null) {
			primaryMaterial = material(PRIMARY_MATERIAL);
		}
		return primaryMaterial;
	}

	public void setPrimaryMaterial(Material primaryMaterial) {
		this.primaryMaterial = primaryMaterial;
	}

	public Material getFaceMaterial() {
		if (faceMaterial == null) {
			faceMaterial = material(FACE_MATERIAL);
		}
		return faceMaterial;
	}

	public void setFaceMaterial(Material faceMaterial) {
		this.faceMaterial = faceMaterial;
	}

	public Material getBackMaterial() {
		if (backMaterial == null) {
			backMaterial = material(BACK_MATERIAL);
		}
		return backMaterial;
	}

	public void setBackMaterial(Material backMaterial) {
		this.backMaterial = backMaterial;
	}

	public int getMaxProjectBackUps() {
		// Gives 10 when the key is missing, blank or not a number; "4.5" gives 4.
		return getProperty(MAX_PROJECT_BACKUPS, 10);
	}

	public ScenePreferences getScenePreferences() {
		return scenePreferences;
	}

	public void setScenePreferences(ScenePreferences scenePreferences) {
		this.scenePreferences = scenePreferences;
	}
}
