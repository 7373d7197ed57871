package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;

/** J pull profile set on the top edge of each facade (unit length along x) */
public class JPullProfile extends Profile {

	@Override
	protected Model buildModel() {
		return createBox(new Vector3(1f, 0.025f, 0.03f));
	}

	@Override
	public JPullProfile cpy() {
		JPullProfile copy = new JPullProfile();
		copyTo(copy);
		return copy;
	}
}
