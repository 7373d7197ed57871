package dressing.io;

import dressing.model.ModelProvider;
import dressing.ui.engine3d.SceneTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes, in the background, the small copies of the textures (labels and previews) that the lists show.
 */
public class ImageLabelLoader implements Runnable {

	@Override
	public void run() {
		List<SceneTexture> textures = new ArrayList<>(ModelProvider.getTextures());
		for (SceneTexture texture : textures) {
			if (texture.getPath() == null) {
				continue;
			}
			IOUtilities.createCachedImage(texture.getPath(), texture.getLabelPath(), 128, 32);
			IOUtilities.createCachedImage(texture.getPath(), texture.getMinifiedPath(), 256, 256);
		}
	}
}
