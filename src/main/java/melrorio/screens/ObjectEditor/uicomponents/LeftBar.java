package melrorio.screens.ObjectEditor.uicomponents;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

import melrorio.scenes.SceneEvent;

/**
 * The object editor's tool bar: selection and move in layout mode, selection and box building in modeling mode.
 */
public class LeftBar extends Table {

	public LeftBar() {
		top();
		setForLayout();
	}

	public void setForLayout() {
		clearChildren();
		add(TopBar.button("Sélection", SceneEvent.SELECT_OBJECT)).fillX().pad(5).row();
		add(TopBar.button("Déplacer", SceneEvent.MOVE_BTN_PRESSED)).fillX().pad(5).row();
	}

	public void setForModeling() {
		clearChildren();
		add(TopBar.button("Sélection", SceneEvent.SELECT_OBJECT)).fillX().pad(5).row();
		add(TopBar.button("Cube", SceneEvent.BUILD_CUBE)).fillX().pad(5).row();
	}
}
