package melrorio.scenes;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.model.persistence.mappers.MapperProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/** keeps the scenes of the open kitchens, writes a scene to its scene.xml (as its SceneDPO) and reads it back */
public class SceneManager {

	public static SceneManager instance = new SceneManager();

	private final List<Scene> scenes = new ArrayList<>();
	private IProjectService projectService;

	public synchronized void addSceneInstance(Scene scene) {
		if (!scenes.contains(scene))
			scenes.add(scene);
	}

	/** forgets the scenes of the closed project: all but those of the project now current */
	public synchronized void clean() {
		if (projectService == null)
			OSGIUtilities.getInstance().injetcService(this, "projectService");
		List<Scene> kept = new ArrayList<>();
		if (projectService != null)
			projectService.getCurrentProject().ifPresent(p -> p.getKitchens().forEach(k -> kept.add(k.getScene())));
		for (Scene scene : scenes) {
			if (kept.contains(scene))
				continue;
			try {
				scene.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		scenes.retainAll(kept);
	}

	public void saveScene(Scene scene, String path) throws IOException, XMLStreamException {
		MapperProvider.getXmlMapper().write(scene, new File(path));
	}

	/** the scene of a scene.xml; a new empty scene when the kitchen has none yet */
	public Scene loadScene(String path) throws IOException {
		File file = new File(path);
		Scene scene = file.exists() && file.length() > 0 ? MapperProvider.getXmlMapper().fromXml(file, Scene.class)
				: new Scene();
		scene.initAfterRead();
		return scene;
	}
}
