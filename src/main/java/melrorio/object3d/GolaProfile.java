package melrorio.object3d;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;

/** Gola profile: the groove between the worktop and the facades (unit length along x) */
public class GolaProfile extends Profile {

	@Override
	protected Model buildModel() {
		return createBox(new Vector3(1f, 0.06f, 0.025f));
	}

	@Override
	public GolaProfile cpy() {
		GolaProfile copy = new GolaProfile();
		copyTo(copy);
		return copy;
	}
}
