package melrorio.Commun;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Input listener of a tool actor: the actor takes the keyboard focus while the pointer is over it, so that its
 * keys (ESCAPE...) reach it, and gives it back when the pointer leaves.
 */
public class ActorInputListener extends InputListener {

	@Override
	public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
		Actor actor = event.getListenerActor();
		if (pointer == -1 && actor != null && actor.getStage() != null) {
			actor.getStage().setKeyboardFocus(actor);
		}
	}

	@Override
	public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
		Actor actor = event.getListenerActor();
		if (pointer == -1 && actor != null && actor.getStage() != null && actor.getStage().getKeyboardFocus() == actor
				&& (toActor == null || !toActor.isDescendantOf(actor))) {
			actor.getStage().setKeyboardFocus(null);
		}
	}
}
