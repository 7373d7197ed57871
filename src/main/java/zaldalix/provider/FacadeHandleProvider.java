/*
 * Builds one shared catalogue of three door handles and two handle-less profiles in its private
 * constructor, then lets callers list them, take a default handle or find one by model id. The
 * handles get their knob material from the material service, which is looked up once through
 * OSGIUtilities. Profiles are returned where a DoorHandle is expected, so both lists are searched
 * by id. The lists are handed out as they are, so every caller shares and can change the same
 * catalogue.
 */
package zaldalix.provider;

import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.GolaProfile;
import melrorio.object3d.JPullProfile;
import melrorio.object3d.Profile;
import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.util.ArrayList;

import dressing.config.WorkspaceConfiguration;
import dressing.ui.engine3d.SceneTexture;
import java.util.List;
import java.util.UUID;

/** the handles and handle-less profiles the user can put on facades */
public class FacadeHandleProvider {

	private static FacadeHandleProvider instance;

	private final List<DoorHandle> handlers = new ArrayList<>();
	private final List<Profile> profiles = new ArrayList<>();

	/**
	 * Synchronized so that concurrent first calls build only one catalogue; the first call also
	 * runs the service lookup.
	 */
	public static synchronized FacadeHandleProvider getInstance() {
		if (instance == null)
			instance = new FacadeHandleProvider();
		return instance;
	}

	private FacadeHandleProvider() {
		// the handles take the first shipped material for knobs (without one, no handle is built)
		IPbrMaterialService materials = OSGIUtilities.getInstance().getService(IPbrMaterialService.class);
		// knobs stays null when the service is absent or has no KNOBS material, and each handle
		// then carries a null material.
		PbrMaterial knobs = materials == null ? null
				: materials.getMaterialsByCategory(SceneTexture.CATEGORY.KNOBS).stream().findFirst().orElse(null);
		handlers.add(handle("b5a1c6e2-3f38-4a3e-9f0a-1d2c3b4a5e01", "Barre 160", new Vector3(0.16f, 0.012f, 0.03f), 4.5f, knobs));
		handlers.add(handle("b5a1c6e2-3f38-4a3e-9f0a-1d2c3b4a5e02", "Barre 320", new Vector3(0.32f, 0.012f, 0.03f), 7f, knobs));
		handlers.add(handle("b5a1c6e2-3f38-4a3e-9f0a-1d2c3b4a5e03", "Bouton", new Vector3(0.03f, 0.03f, 0.025f), 2.5f, knobs));
		GolaProfile gola = new GolaProfile();
		// The profiles are not built through handle(), so they get no material, size, price or
		// preview here.
		gola.setModelId(UUID.fromString("b5a1c6e2-3f38-4a3e-9f0a-1d2c3b4a5e11"));
		gola.setName("Gola");
		profiles.add(gola);
		JPullProfile jPull = new JPullProfile();
		jPull.setModelId(UUID.fromString("b5a1c6e2-3f38-4a3e-9f0a-1d2c3b4a5e12"));
		jPull.setName("Profilé J");
		profiles.add(jPull);
	}

	private static DoorHandle handle(String id, String name, Vector3 size, float price, PbrMaterial material) {
		DoorHandle handle = new DoorHandle(UUID.fromString(id), name);
		handle.setMaterial(material);
		handle.setDimension(size);
		handle.setPrice(price);
		// Every handle shares the same preview icon from the workspace ICONS folder.
		handle.setPreviewPath(WorkspaceConfiguration.ICONS + File.separator + "poignee.png");
		return handle;
	}

	public List<DoorHandle> getHandlers() {
		return handlers;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public DoorHandle getDefaultHandle() {
		// Never empty after construction, so this is always "Barre 160", the first handle added.
		return handlers.get(0);
	}

	/** the handle or profile of that id, or null */
	public DoorHandle getHandleById(UUID id) {
		// Handles are searched before profiles, and the first model id that is equal wins.
		for (DoorHandle handle : handlers)
			if (handle.getModelId().equals(id))
				return handle;
		for (Profile profile : profiles)
			if (profile.getModelId().equals(id))
				return profile;
		return null;
	}
}
