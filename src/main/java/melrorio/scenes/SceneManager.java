package melrorio.scenes;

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

	public synchronized void addSceneInstance(Scene scene) {
		if (!scenes.contains(scene))
			scenes.add(scene);
	}

	/** forgets the scenes of the closed project */
	public synchronized void clean() {
		for (Scene scene : scenes) {
			try {
				scene.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		scenes.clear();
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
