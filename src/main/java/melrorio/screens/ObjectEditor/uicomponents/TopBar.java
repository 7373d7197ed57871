/*
 * Two buttons that switch the object editor's mode, each delivering its SceneEvent with no data
 * through the shared event driver. The package-private button factories below also build the
 * buttons of LeftBar and RightBar.
 */
package melrorio.screens.ObjectEditor.uicomponents;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import dressing.events.EventDriver;

import melrorio.assets.AssetsTextures;
import melrorio.scenes.SceneEvent;

/**
 * The object editor's top bar: switches between the layout and the modeling modes.
 */
public class TopBar extends Table {

	public TopBar() {
		add(button("Disposition", SceneEvent.LAYOUT_BTN_PRESSED)).pad(5);
		add(button("Modélisation", SceneEvent.MODELING_BTN_PRESSED)).pad(5);
	}

	/** a button delivering the event when clicked */
	static TextButton button(String text, SceneEvent event, Object data) {
		TextButton button = new TextButton(text, AssetsTextures.getInstance().getSkin());
		button.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent changeEvent, Actor actor) {
				// The data is captured when the button is built, so every click delivers the same
				// object; with the two-argument form it is null.
				EventDriver.getDriver().deliverEvent(event, data);
			}
		});
		return button;
	}

	static TextButton button(String text, SceneEvent event) {
		return button(text, event, null);
	}
}
