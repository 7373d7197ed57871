package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Disposable;

/** a libGDX model with the description (name, uuid, properties) it was loaded with */
public class ObjectModel implements Disposable {

	private Model model;
	private ModelInfo info;

	public ObjectModel(Model model, ModelInfo info) {
		this.model = model;
		this.info = info;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public ModelInfo getInfo() {
		return info;
	}

	/** the mesh data is shared, the description is copied */
	@Override
	public ObjectModel clone() {
		return new ObjectModel(model, info == null ? null : info.cpy());
	}

	@Override
	public void dispose() {
		if (model != null)
			model.dispose();
	}
}
