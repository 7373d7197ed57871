package melrorio.screens.ObjectEditor.uicomponents;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import melrorio.assets.AssetsTextures;

/**
 * The object editor's status bar: the messages of the tools.
 */
public class BottomBar extends Table {
	private final Label nameLabel;

	public BottomBar() {
		nameLabel = new Label("", AssetsTextures.getInstance().getSkin());
		add(nameLabel).expandX().left().pad(5);
	}

	public Label getNameLabel() {
		return nameLabel;
	}
}
