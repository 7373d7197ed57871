/*
 * Lays a profile along the top edge of a facade's front face and stretches it in x to the facade's
 * width. The size comes from the cabinet's profile when one is set. Otherwise it keeps the last
 * size used, or the default that init restores.
 */
package melrorio.object3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import dressing.model.Piece2D;

/** places a J pull profile along the top edge of a facade, in the cabinet's frame */
public class ProfilePositioner {

	private Vector3 profileSize = new Vector3(1, 0.025f, 0.03f);

	public void init() {
		profileSize.set(1, 0.025f, 0.03f);
	}

	public Matrix4 calculateProfileTransform(Piece2D facade, KitchenElement element) {
		Profile profile = element.getProfile();
		if (profile != null) {
			profile.getModel();
			profileSize = profile.getDimension().cpy();
		}
		Vector3 size = facade.getSize().cpy().scl(0.001f);
		Vector3 center = facade.getCenter().scl(0.001f);
		// A zero length counts as 1 to avoid dividing by zero. A 600 mm facade with a unit profile
		// gives an x scale of 0.6.
		float length = profileSize.x == 0 ? 1 : profileSize.x;
		return new Matrix4().setToTranslation(center.x, center.y + size.y / 2 - profileSize.y / 2,
				center.z + size.z / 2 + profileSize.z / 2).scale(size.x / length, 1, 1);
	}
}
