package melrorio.screens.room3d;

import com.badlogic.gdx.math.Vector3;

import dressing.config.WorkspaceConfiguration;
import dressing.model.ModelProvider;

import melrorio.object3d.KitchenElement;
import melrorio.object3d.ModeledObject;
import melrorio.object3d.ObjectModel;
import melrorio.object3d.WorldObject;
import melrorio.object3d.WorldObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import utils.EmfUtils;

/**
 * puts the library model a cabinet contains (oven, sink, hob...) inside it: the rules, read from
 * data/containment.properties, give for a cabinet type (CAISSON_TYPE) the uuid of the model to show in it
 */
public class ContainmentManager {

	public static final String RULES_FILE = WorkspaceConfiguration.DATA + File.separator + "containment.properties";

	private static ContainmentManager manager;
	private final Properties rules = new Properties();

	public static synchronized ContainmentManager getManager() {
		if (manager == null)
			manager = new ContainmentManager();
		return manager;
	}

	public void init() throws IOException {
		rules.clear();
		File file = new File(RULES_FILE);
		if (!file.exists())
			return;
		try (InputStream in = new FileInputStream(file)) {
			rules.load(in);
		}
	}

	/** the contained objects of the given objects, placed at the center of their container */
	public ArrayList<WorldObject> execute(List<WorldObject> objects) {
		ArrayList<WorldObject> additions = new ArrayList<>();
		for (WorldObject object : objects) {
			if (!(object instanceof KitchenElement element) || element.getDesignObject() == null)
				continue;
			String modelId = rules.getProperty(EmfUtils.getDesignCaissonType(element.getDesignObject()));
			if (modelId == null)
				continue;
			ObjectModel model = ModelProvider.get3DObjectModel(UUID.fromString(modelId.trim()));
			if (model == null)
				continue;
			try {
				ModeledObject content = WorldObjectFactory.getFactory().createObjectFromModel(model.clone());
				Vector3 size = element.getRealWorldDimension().xyz().scl(0.9f);
				content.setRealWorldDimension(size);
				content.setRealWorldPosition(element.getRealWorldPosition().cpy());
				content.setRotation(element.getRotation());
				content.setMoveable(false);
				additions.add(content);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return additions;
	}
}
