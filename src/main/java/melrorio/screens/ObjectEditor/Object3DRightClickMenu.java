/*
 * A single context menu for an object of the object editor, with one delete button. Clicking it
 * delivers REMOVE_OBJECT_REQUEST carrying the object last passed to setSubject, if any, and then
 * removes the menu from its stage. Releasing ESCAPE also removes it, but stage key events only
 * reach the actor holding keyboard focus, so makeKeyBoardFocus must run after the menu is added to
 * a stage.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import dressing.events.EventDriver;

import melrorio.assets.AssetsTextures;
import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;

/**
 * The context menu of an object of the object editor; ESCAPE closes it.
 */
public class Object3DRightClickMenu extends Table {
	private static Object3DRightClickMenu instance;
	/**
	 * This stays set after the menu closes, and the delete button sends whatever it holds, so
	 * setSubject should be called each time before the menu is shown.
	 */
	private Object3D subject;

	private Object3DRightClickMenu() {
		TextButton delete = new TextButton("Supprimer", AssetsTextures.getInstance().getSkin());
		delete.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (subject != null) {
					EventDriver.getDriver().deliverEvent(SceneEvent.REMOVE_OBJECT_REQUEST, subject);
				}
				remove();
			}
		});
		add(delete).fillX();
		addListener(new InputListener() {
			@Override
			public boolean keyUp(InputEvent event, int keycode) {
				if (keycode == Keys.ESCAPE) {
					remove();
					return true;
				}
				return false;
			}
		});
		// Sizes the table once, at construction, to its single button's preferred size.
		pack();
	}

	public static synchronized Object3DRightClickMenu getInstance() {
		if (instance == null) {
			instance = new Object3DRightClickMenu();
		}
		return instance;
	}

	public void setSubject(Object3D subject) {
		this.subject = subject;
	}

	public void makeKeyBoardFocus() {
		// Without a stage there is nothing to give focus to, so this does nothing until the menu
		// has been added to a stage.
		if (getStage() != null) {
			getStage().setKeyboardFocus(this);
		}
	}
}
