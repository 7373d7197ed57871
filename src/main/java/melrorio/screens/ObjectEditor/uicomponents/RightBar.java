package melrorio.screens.ObjectEditor.uicomponents;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.TargetCamera.SIDE;

/**
 * The object editor's view bar: one button per side the camera can look at the object from.
 */
public class RightBar extends Table {
	private static final String[] NAMES = { "Face", "Arrière", "Dessus", "Dessous", "Gauche", "Droite" };

	public RightBar() {
		top();
		for (SIDE side : SIDE.values()) {
			add(TopBar.button(NAMES[side.ordinal()], SceneEvent.SIDE_PROJECTION, side)).fillX().pad(5).row();
		}
	}
}
